/*
 * Builds a main courante entry from a JSON object, including the documents attached to it. The
 * constructor parses the date and copies the scalar fields and the list of people involved. It
 * then resolves each document id, first from the local Cache and otherwise through WS.getDocument.
 * Each document fetched that way is written to the cache as it is built. compareTo orders entries
 * so that the most recent date comes first.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main courante
 */
public class MC implements Comparable<MC> {

    /** Date de création */
    private Date date;
    /** Exposé des faits */
    private String exposeFaits;
    /** Identifiant responsable */
    private String responsable;
    /** Liste des documents */
    private List<Document> documents;

    /** L'identifiant unique de la MC */
    private String id;
    /** L'identifiant de la MC */
    private String identifiant;
    /** Lieu */
    private Adresse adresse;
    /** Localisation */
    private Localisation localisation;
    /** Nombre d'interpellations */
    private int nbInterpelations;
    /** Origine */
    private String origine;

    /** Tableau d'intervenants */
    private String[] intervenants;

    /** Registre */
    private String registre;
    /** Observations */
    private String observations;
    /** Nature des faits */
    private String natureFait;

    /**
     * Constructeur
     * 
     * @param jMC
     *            un JSONObject
     */
    public MC(JSONObject jMC) {

        // If the date fails to parse, it falls back to the epoch instead of null. The entry then
        // still takes part in sorting, and lands after every dated entry.
        try {
            this.date = Constants.DATE_TIME_FORMAT_API.parse(jMC.optString("date"));
        }
        catch (NumberFormatException | ParseException e) {
            this.date = new Date(0);
            e.printStackTrace();
        }
        this.exposeFaits = jMC.optString("exposeFaits");
        this.responsable = jMC.optString("responsable");

        this.identifiant = jMC.optString("identifiant");
        // If there is no "localisation" object, the coordinates are NaN rather than zero.
        this.localisation = new Localisation(jMC.optJSONObject("localisation"));
        this.nbInterpelations = jMC.optInt("nbInterpelations");
        this.origine = jMC.optString("origine");
        // Without an "intervenants" array the field stays null, not an empty array.
        JSONArray jIntervenants = jMC.optJSONArray("intervenants");
        if (jIntervenants != null) {
            this.intervenants = new String[jIntervenants.length()];
            for (int i = 0; i < jIntervenants.length(); i++) {
                this.intervenants[i] = jIntervenants.optString(i);
            }
        }

        this.registre = jMC.optString("registre");
        this.observations = jMC.optString("observations");
        this.natureFait = jMC.optString("natureFait");
        // The id must be set before the document loop below, because WS.getDocument is called with
        // this.id.
        this.id = jMC.optString("id");
        // The address is read from the "lieu" key.
        this.adresse = new Adresse(jMC.optJSONObject("lieu"));

        // récupération des documents
        JSONArray jDocs = jMC.optJSONArray("documents");
        // If the "documents" array is missing or empty, documents stays null, so callers of
        // getDocuments must check for null.
        if (jDocs != null && jDocs.length() > 0) {
            this.documents = new ArrayList<Document>();
            for (int i = 0; i < jDocs.length(); i++) {
                // Each array entry is a document id.
                String idDoc = jDocs.getString(i);
                Cache cache = new Cache();
                // This placeholder holding only the id is kept only if one of the two branches
                // below sets docOk.
                Document document = new Document(idDoc);
                JSONObject jRetour;
                boolean docOk = false;

                // on cherche d'abord dans le cache si le document a déjà été récupéré
                if (cache.isDocumentExist(idDoc)) {
                    // On a cache hit, the web service is not called for this id.
                    document = cache.getDocument(idDoc);
                    docOk = true;
                }

                // sinon on interroge le WS
                if (!docOk) {
                    try {
                        // The request passes the client code, the token, this entry's id and the
                        // document id.
                        jRetour = WS.getDocument(Constants.CODE_CLIENT, Constants.TOKEN, this.id, jDocs.getString(i));
                        // The reply is used only if it has no "errors" key and does have a
                        // "document" key. Passing true makes Document store the "contenu" value in
                        // the cache through putDocument.
                        if (!jRetour.has("errors") && jRetour.has("document")) {
                            document = new Document(jRetour.getJSONObject("document"), true);
                            docOk = true;
                        }
                    }
                    catch (JSONException | CommandeException e) {
                        // On a JSON or command error, docOk stays false and this document is
                        // skipped without stopping the loop.
                        e.printStackTrace();
                    }
                }

                // Ids that resolve neither way are left out, so the list can be shorter than the
                // id array.
                if (docOk) {
                    this.documents.add(document);
                }
            }
        }

    }

    @Override
    public int compareTo(MC mc) {
        // The operands are swapped for newest first. If either date is null the result is 0; the
        // constructor never leaves date null, so this only happens after setDate(null).
        if (getDate() != null && mc.getDate() != null) {
            return mc.getDate().compareTo(getDate());
        }
        return 0;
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
