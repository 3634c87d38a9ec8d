/*
 * Builds one recorded passage at an OTV from a JSON object. The passage id, agent and date are
 * read from the top level, and the OTV's identifiant, nom, localisation and adresse from a nested
 * "otv" object. Passages order by date, newest first, and their values are read only through
 * getters.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Passage enregistré sur un OTV
 */
public class OTV implements Comparable<OTV> {

    /** L'identifiant unique du passage */
    private String id;
    /** L'identifiant de l'OTV */
    private String identifiant;
    /** Nom de l'OTV */
    private String nom;
    /** L'agent */
    private String agent;
    /** Adresse de l'OTV */
    private Adresse adresse;
    /** Localisation */
    private Localisation localisation;
    /** Date du passage */
    private Date datePassage;

    /**
     * Constructeur
     * 
     * @param jOTV
     *            un JSONObject
     */
    public OTV(JSONObject jOTV) {

        JSONObject jOtv = jOTV.optJSONObject("otv");

        this.id = jOTV.optString("id");

        // When "otv" is absent or has no keys, identifiant, nom, localisation and adresse stay
        // null, so callers of those getters must handle null.
        if (jOtv != null && jOtv.length() > 0) {
            this.identifiant = jOtv.optString("identifiant");
            this.nom = jOtv.optString("nom");
            this.localisation = new Localisation(jOtv.optJSONObject("localisation"));
            this.adresse = new Adresse(jOtv.optJSONObject("adresse"));
        }
        this.agent = jOTV.optString("agent");
        try {
            // Without "datePassage" the date stays null. A value that DATE_TIME_FORMAT_API_2
            // cannot parse also leaves it null, after the stack trace is printed.
            if (jOTV.has("datePassage")) {
                this.datePassage = Constants.DATE_TIME_FORMAT_API_2.parse(jOTV.optString("datePassage"));
            }
        }
        catch (NumberFormatException | ParseException e) {
            this.datePassage = null;
            e.printStackTrace();
        }

    }

    @Override
    public int compareTo(OTV otv) {
        if (getDatePassage() != null && otv.getDatePassage() != null) {
            // Compares the other date to this one, which reverses the natural order: a passage at
            // 11:00 sorts before one at 10:00. If either date is null, the result is 0 and the two
            // passages are treated as equal.
            return otv.getDatePassage().compareTo(getDatePassage());
        }
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public String getNom() {
        return nom;
    }

    public String getAgent() {
        return agent;
    }

    public Adresse getAdresse() {
        return adresse;
    }

    public Localisation getLocalisation() {
        return localisation;
    }

    public Date getDatePassage() {
        return datePassage;
    }

}
