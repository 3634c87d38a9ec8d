/*
 * Builds a read-only record from one JSON object. It parses an optional timestamp with its own
 * copy of a shared date format. It then reads identifiers and the responsible person, and copies
 * the vehicle details and three flags from a nested "vehicule" object. The control place and the
 * coordinates become Adresse and Localisation objects. No setters follow, so every field is fixed
 * once the constructor returns, and compareTo puts the newest records first.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FicheVehiculeAbusif implements Comparable<FicheVehiculeAbusif> {

	private Date date;
	private String id;
	private String identifiant;
	private String responsable;

	private String immatriculation;
	private String marque;
	private String modele;
	private String genre;
	private String couleur;
	private String pays;

	private boolean signaleVole;
	private boolean foves;
	private boolean schengen;

	private boolean abusif;

	private Adresse adresse;
	private Localisation localisation;

	public FicheVehiculeAbusif(JSONObject json) {
		System.out.println(json.toString(3));
		// Cloning gives this parse its own SimpleDateFormat instead of sharing the mutable,
		// non-thread-safe constant.
		SimpleDateFormat sdfFVA = (SimpleDateFormat) Constants.DATE_TIME_FORMAT_API_1.clone();
		try {
			// The date is parsed only when the key exists. If it is absent or cannot be parsed,
			// date stays null, and compareTo treats null as equal to any record.
			if (json.has("date")) {
				date = sdfFVA.parse(json.optString("date"));
			}
		} catch (NumberFormatException | ParseException e) {
			date = null;
			e.printStackTrace();
		}
		id = json.optString("id");
		identifiant = json.optString("identifiant");

		responsable = json.optString("responsable");

		// Without a "vehicule" object every vehicle string stays null and the three flags stay
		// false.
		JSONObject jVehicule = json.optJSONObject("vehicule");
		if (jVehicule != null) {
			immatriculation = jVehicule.optString("immatriculation");
			marque = jVehicule.optString("marque");
			modele = jVehicule.optString("modele");
			genre = jVehicule.optString("genre");
			couleur = jVehicule.optString("couleur");
			pays = jVehicule.optString("pays");

			signaleVole = jVehicule.optBoolean("signaleVole");
			foves = jVehicule.optBoolean("foves");
			schengen = jVehicule.optBoolean("schengen");
		}

		abusif = json.optBoolean("abusif");

		adresse = new Adresse(json.optJSONObject("lieuControle"));

		if (json.has("localisation")) {
			localisation = new Localisation(json.optJSONObject("localisation"), "lattitude", "longitude");
		}
	}

	@Override
	public int compareTo(FicheVehiculeAbusif fva) {
		if (getDate() != null && fva.getDate() != null) {
			// The arguments are reversed, so a later date sorts first: when this record is later,
			// the other date's compareTo returns a negative value.
			return fva.getDate().compareTo(getDate());
		}
		else {
			return 0;
		}
	}

	public String getId() {
		return id;
	}

	public String getIdentifiant() {
		return identifiant;
	}

	public Adresse getAdresse() {
		return adresse;
	}

	public Localisation getLocalisation() {
		return localisation;
	}

	public Date getDate() {
		return date;
	}

	public String getImmatriculation() {
		return immatriculation;
	}

	public String getMarque() {
		return marque;
	}

	public String getResponsable() {
		return responsable;
	}

	public String getModele() {
		return modele;
	}

	public String getGenre() {
		return genre;
	}

	public String getCouleur() {
		return couleur;
	}

	public String getPays() {
		return pays;
	}

	public boolean isSignaleVole() {
		return signaleVole;
	}

	public boolean isFoves() {
		return foves;
	}

	public boolean isSchengen() {
		return schengen;
	}

	public boolean isAbusif() {
		return abusif;
	}

}
