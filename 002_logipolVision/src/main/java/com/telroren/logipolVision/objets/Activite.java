/*
 * Builds an activity record from one JSON object, where missing keys become empty strings, zeros
 * or null. The constructor also builds the Localisation, the Adresse taken from the "lieu" object
 * and the list of participating Agent objects. Records are ordered newest first, so
 * Collections.sort on a list of them gives reverse chronological order. getIntervenantsHtml turns
 * the participants into an escaped HTML bullet list for display templates.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activite implements Comparable<Activite> {
    private Date date;
    private String exposeFaits;
    private int nbIntervenants;
    private String responsable;
    private String identifiant;
    private Localisation localisation;
    private String type;
    private List<Agent> listeIntervenants;
    private int volume;
    private String registre;
    private int duree; // En minutes
    private String id;
    private Adresse adresse;

    public Activite(JSONObject json) {
	try {
	    // An absent "date" key gives an empty string, which fails to parse. Any parse failure
	    // leaves the date at the epoch (Date(0)) rather than null.
	    date = Constants.DATE_TIME_FORMAT_API.parse(json.optString("date"));
	} catch (NumberFormatException | ParseException e) {
	    date = new Date(0);
	    e.printStackTrace();
	}
	exposeFaits = json.optString("exposeFaits");
	// The JSON key is "nbIntervenant", in the singular. A missing or non-numeric value reads as 0.
	nbIntervenants = json.optInt("nbIntervenant");
	responsable = json.optString("responsable");
	identifiant = json.optString("identifiant");
	// Localisation and Adresse are built even when their JSON object is absent, so both fields are
	// set once the constructor returns.
	localisation = new Localisation(json.optJSONObject("localisation"));
	type = json.optString("type");
	JSONArray jIntervenants = json.optJSONArray("intervenants");
	// The participant list stays null when the array is missing or empty. getIntervenantsHtml
	// reports that case as "Aucun intervenant".
	if (jIntervenants != null && jIntervenants.length() > 0) {
	    listeIntervenants = new ArrayList<Agent>();
	    for (int i = 0; i < jIntervenants.length(); i++) {
		listeIntervenants.add(new Agent(jIntervenants.optJSONObject(i)));
	    }
	}
	volume = json.optInt("volume");
	registre = json.optString("registre");
	duree = json.optInt("duree");
	id = json.optString("id");
	adresse = new Adresse(json.optJSONObject("lieu"));
    }

    /**
     * Compares the other date to this one, which reverses natural order, so an activity dated
     * later sorts before an earlier one. A null date on either side counts as equal.
     */
    public int compareTo(Activite activite) {
	int retour = 0;
	if (this.getDate() != null && activite.getDate() != null) {
	    retour = activite.getDate().compareTo(this.getDate());
	}
	return retour;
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

    public String getRegistre() {
	return registre;
    }

    public void setRegistre(String registre) {
	this.registre = registre;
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

    public int getNbIntervenants() {
	return nbIntervenants;
    }

    public void setNbIntervenants(int nbIntervenants) {
	this.nbIntervenants = nbIntervenants;
    }

    public String getType() {
	return type;
    }

    public void setType(String type) {
	this.type = type;
    }

    public List<Agent> getListeIntervenants() {
	return listeIntervenants;
    }

    /**
     * Each participant becomes one escaped list item, "name (matricule)", and String.valueOf turns
     * a null value into the text "null". For example, name "A&B" with matricule 12 gives
     * <li>A&amp;B (12)</li>.
     */
    public String getIntervenantsHtml() {
	String retour = "";
	if (listeIntervenants != null && listeIntervenants.size() > 0) {
	    retour += "<ul>";
	    for (Agent agent : listeIntervenants) {
		retour += "<li>" + echapperHtml(String.valueOf(agent.getNom()))
			+ " ("
			+ echapperHtml(String.valueOf(agent.getMatricule()))
			+ ")</li>";
	    }
	    retour += "</ul>";
	} else {
	    retour = "Aucun intervenant";
	}
	return retour;
    }

    /**
     * Replaces "&" first so the entities added by the later replacements are not escaped twice;
     * "<a&b>" becomes "&lt;a&amp;b&gt;". Null passes through as null.
     */
    private static String echapperHtml(String texte) {
	if (texte == null) {
	    return null;
	}
	return texte.replace("&", "&amp;").replace("<", "&lt;")
		.replace(">", "&gt;").replace("\"", "&quot;")
		.replace("'", "&#39;");
    }

    public void setListeIntervenants(List<Agent> listeIntervenants) {
	this.listeIntervenants = listeIntervenants;
    }

    public int getVolume() {
	return volume;
    }

    public void setVolume(int volume) {
	this.volume = volume;
    }

    public int getDuree() {
	return duree;
    }

    public void setDuree(int duree) {
	this.duree = duree;
    }

}
