/*
 * Maps one electronic fine record from the web-service JSON into fields that are read through
 * getters. ContenuPV builds these from its "liste" array, sorts them and fills its HTML template
 * with their values. Absent string keys become empty strings through optString, and PVs order by
 * verbalisation date, most recent first.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Procès verbal électronique
 * 
 */
public class PV implements Comparable<PV> {

    /** L'identifiant unique du PV */
    private String id;
    /** L'identifiant du PV */
    private String identifiant;
    /** Code NATINF */
    private String natinf;
    /** L'agent */
    private String agent;
    /** Numéro du terminal de verbalisation */
    private String terminal;
    /** Adresse */
    private Adresse adresse;
    /** Geoloc du PV */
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
     * @param jPV
     *            un JSONObject
     */
    public PV(JSONObject jPV) {

        this.id = jPV.optString("id");
        this.identifiant = jPV.optString("identifiant");
        this.natinf = jPV.optString("natinf");
        this.agent = jPV.optString("agent");
        this.terminal = jPV.optString("terminal");
        try {
            // The date is parsed with DATE_TIME_FORMAT_API_1, not the format OTV uses. A missing
            // key or a parse failure leaves it null, which ContenuPV displays as "N/A".
            if (jPV.has("dateVerbalisation")) {
                this.date = Constants.DATE_TIME_FORMAT_API_1.parse(jPV.optString("dateVerbalisation"));
            }
        }
        catch (NumberFormatException | ParseException e) {
            this.date = null;
            e.printStackTrace();
        }
        // Adresse and Localisation are built even when their keys are missing, and then receive
        // null. getAdresse therefore never returns null for a PV, so its toString call in
        // ContenuPV has an object to run on.
        this.adresse = new Adresse(jPV.optJSONObject("adresse"));
        this.localisation = new Localisation(jPV.optJSONObject("localisation"));
        this.immatriculation = jPV.optString("immatriculation");
        this.marque = jPV.optString("marque");

    }

    @Override
    public int compareTo(PV pv) {
        if (getDate() != null && pv.getDate() != null) {
            // The comparison is reversed, so a PV dated 11:00 orders before one dated 10:00 on the
            // same day. If either date is null, the result is 0.
            return pv.getDate().compareTo(getDate());
        }
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public String getNatinf() {
        return natinf;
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
