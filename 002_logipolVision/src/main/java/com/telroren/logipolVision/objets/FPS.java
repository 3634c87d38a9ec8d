/*
 * Builds an FPS record from a JSON object and orders FPS records by date. The constructor copies
 * the text fields, parses the verbalisation date when the key is present, and wraps the address
 * and location sub-objects. compareTo sorts the most recent date first and puts records with no
 * date at the end.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

/**
 * FPS
 */
public class FPS implements Comparable<FPS> {

    /** L'identifiant unique du FPS */
    private String id;
    /** L'identifiant du FPS */
    private String identifiant;
    /** L'agent */
    private String agent;
    /** Numéro du terminal de verbalisation */
    private String terminal;
    /** Adresse */
    private Adresse adresse;
    /** Géolocalisation */
    private Localisation localisation;
    /** La date de verbalisation */
    private Date date;
    /** Immatriculation du véhicule */
    private String immatriculation;
    /** Marque du véhicule */
    private String marque;

    /**
     * Constructeur
     * 
     * @param jFPS
     *            un JSONObject
     */
    public FPS(JSONObject jFPS) {

        // optString returns an empty string for a missing key, so these text fields are never null
        // after construction.
        this.id = jFPS.optString("id");
        this.identifiant = jFPS.optString("identifiant");
        this.agent = jFPS.optString("agent");
        this.terminal = jFPS.optString("terminal");
        try {
            // The key is checked first so that a missing date leaves the field null instead of
            // being parsed from an empty string.
            if (jFPS.has("dateVerbalisation")) {
                this.date = Constants.DATE_TIME_FORMAT_API_1.parse(jFPS.optString("dateVerbalisation"));
            }
        }
        catch (NumberFormatException | ParseException e) {
            // A date that cannot be parsed is treated like a missing one, so compareTo also sends
            // this record to the end.
            this.date = null;
            e.printStackTrace();
        }
        // optJSONObject returns null when the key is absent, and Localisation turns null into NaN
        // coordinates.
        this.adresse = new Adresse(jFPS.optJSONObject("adresse"));
        this.localisation = new Localisation(jFPS.optJSONObject("localisation"));
        this.immatriculation = jFPS.optString("immatriculation");
        this.marque = jFPS.optString("marque");

    }

    /**
     * The operands are swapped to get descending order: if this date is later than fps's,
     * fps.getDate().compareTo(getDate()) is negative and this record sorts first. If only one date
     * is set, the dated record comes first, and two undated records compare equal.
     */
    @Override
    public int compareTo(FPS fps) {
        if (getDate() != null && fps.getDate() != null) {
            return fps.getDate().compareTo(getDate());
        }
        // Les forfaits sans date sont placés à la fin
        return getDate() != null ? -1 : (fps.getDate() != null ? 1 : 0);
    }

    public String getId() {
        return id;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public String getAgent() {
        return agent;
    }

    public String getTerminal() {
        return terminal;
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

}
