/*
 * Builds a record from one JSON object and, in the same constructor, loads its attached documents,
 * first from a local Cache and otherwise through WS.getDocument. The constructor parses the date,
 * turns line breaks in the fact description into HTML breaks, and copies the scalar fields, the
 * intervener names and the place. It then resolves each document id in array order. The document
 * request passes this record's id, so id must be assigned before the document loop runs. Setters
 * let callers replace any field afterwards, and compareTo puts the newest records first.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MC implements Comparable<MC> {

	private Date date;
	private String exposeFaits;
	private String responsable;
	private String identifiant;
	private Localisation localisation;
	private List<Document> documents;
	private int nbInterpelations;
	private String origine;
	private String[] intervenants;
	private String registre;
	private String observations;
	private String natureFait;
	private String id;
	private Adresse adresse;

	public MC(JSONObject json) {
		// A private clone keeps this parse from sharing state with other users of the constant
		// format.
		SimpleDateFormat sdfMC = (SimpleDateFormat) Constants.DATE_TIME_FORMAT_API.clone();
		try {
			date = sdfMC.parse(json.optString("date"));
		} catch (NumberFormatException | ParseException e) {
			// A missing or unparsable date falls back to the epoch instead of null. compareTo
			// therefore still sees a date, and such records sort last.
			date = new Date(0);
			e.printStackTrace();
		}
		exposeFaits = json.optString("exposeFaits");
		// Only "\n" is replaced: "a\nb" becomes "a<br />b", while "\r\n" keeps its carriage return
		// just before the inserted break.
		if (exposeFaits != null && !exposeFaits.trim().equals("")) {
			exposeFaits = exposeFaits.replace("\n", "<br />");
		}
		responsable = json.optString("responsable");
		identifiant = json.optString("identifiant");
		if (json.has("localisation")) {
			localisation = new Localisation(json.optJSONObject("localisation"), "lattitude", "longitude");
		}
		nbInterpelations = json.optInt("nbInterpelations");
		origine = json.optString("origine");
		JSONArray jIntervenants = json.optJSONArray("intervenants");
		// intervenants stays null when the array is absent. Otherwise it holds one entry per array
		// element, in the same order.
		if (jIntervenants != null) {
			intervenants = new String[jIntervenants.length()];
			for (int i = 0; i < jIntervenants.length(); i++) {
				intervenants[i] = jIntervenants.optString(i);
			}
		}
		registre = json.optString("registre");
		observations = json.optString("observations");
		natureFait = json.optString("natureFait");
		this.id = json.optString("id");
		adresse = new Adresse(json.optJSONObject("lieu"));
		JSONArray jDocs = json.optJSONArray("documents");
		// documents stays null, not an empty list, when the array is missing or empty.
		if (jDocs != null && jDocs.length() > 0) {
			documents = new ArrayList<Document>();

			for (int i = 0; i < jDocs.length(); i++) {
				//On check d'abord le cache
				String idDoc = jDocs.getString(i);

				Cache cache = new Cache();
				Document document = new Document(idDoc);

				boolean docOk = false;
				// A cache hit skips the request, and the placeholder Document built above is
				// discarded.
				if (cache.isDocumentExist(idDoc)) {
					document = cache.getDocument(idDoc);
					docOk = true;
				}
				if (!docOk) {
					JSONObject jRetour;
					try {
						jRetour = WS.getDocument(Constants.CODE_CLIENT, Constants.TOKEN, id, jDocs.getString(i));
						// A reply counts only when it has a "document" object and no "errors" key.
						// Otherwise, or after a JSONException or CommandeException, the id is
						// dropped and the loop moves on.
						if (!jRetour.has("errors") && jRetour.has("document")) {
							document = new Document(jRetour.getJSONObject("document"), true);
							docOk = true;
						}
					} catch (JSONException | CommandeException e) {
						e.printStackTrace();
					}
				}

				if (docOk) documents.add(document);
			}
		}
	}

	@Override
	public int compareTo(MC mc) {
		if (getDate() != null && mc.getDate() != null) {
			// The arguments are reversed to give descending order, so the latest record comes
			// first.
			return mc.getDate().compareTo(getDate());
		}
		else {
			return 0;
		}
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getExposeFaits() {
		return exposeFaits;
	}

	public void setExposeFaits(String exposeFaits) {
		this.exposeFaits = exposeFaits;
	}

	public String getResponsable() {
		return responsable;
	}

	public void setResponsable(String responsable) {
		this.responsable = responsable;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}

	public String getIdentifiant() {
		return identifiant;
	}

	public void setIdentifiant(String identifiant) {
		this.identifiant = identifiant;
	}

	public Localisation getLocalisation() {
		return localisation;
	}

	public void setLocalisation(Localisation localisation) {
		this.localisation = localisation;
	}

	public int getNbInterpelations() {
		return nbInterpelations;
	}

	public void setNbInterpelations(int nbInterpelations) {
		this.nbInterpelations = nbInterpelations;
	}

	public String getOrigine() {
		return origine;
	}

	public void setOrigine(String origine) {
		this.origine = origine;
	}

	public String[] getIntervenants() {
		return intervenants;
	}

	public void setIntervenants(String[] intervenants) {
		this.intervenants = intervenants;
	}

	public String getRegistre() {
		return registre;
	}

	public void setRegistre(String registre) {
		this.registre = registre;
	}

	public String getObservations() {
		return observations;
	}

	public void setObservations(String observations) {
		this.observations = observations;
	}

	public String getNatureFait() {
		return natureFait;
	}

	public void setNatureFait(String natureFait) {
		this.natureFait = natureFait;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Adresse getAdresse() {
		return adresse;
	}

	public void setAdresse(Adresse adresse) {
		this.adresse = adresse;
	}

}
