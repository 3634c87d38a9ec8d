/*
 * Builds an activity record from one JSON object, turning date, text, location, participants and
 * address fields into typed values, and orders activities newest first. Everything is filled in
 * the constructor. The other members are accessors, plus an HTML rendering of the participant
 * list. The fact text is stored with newlines already turned into <br /> tags.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.traitement.TimersManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activite implements Comparable<Activite> {

	private Date date;

	private String exposeFaits;

	private String responsable;

	private String identifiant;

	private Localisation localisation;
	
	private String type;
	
	private List<Agent> listeIntervenants;

	private int nbIntervenants;
	
	private int volume;
	
	private String registre;
	
	private int duree;
	
	private String id;
	
	private Adresse adresse;

	public Activite(JSONObject json) {

    	// The shared format is cloned because SimpleDateFormat keeps mutable parse state, so each
    	// construction gets its own copy.
    	SimpleDateFormat sdfActivites = (SimpleDateFormat) Constants.DATE_TIME_FORMAT_API.clone();
    	
		try {
			// A missing "date" gives an empty string, which fails to parse and falls to the catch.
			this.date = sdfActivites.parse(json.optString("date"));
		} catch (NumberFormatException | ParseException e) {
			// Falling back to the epoch keeps date non-null, so such activities sort after all
			// dated ones.
			this.date = new Date(0);
			e.printStackTrace();
		}

		// Formatage de l'exposé des faits
		this.exposeFaits = json.optString("exposeFaits");
		if (this.exposeFaits!=null && !this.exposeFaits.trim().equals("")){
			// Only non-blank text is converted, so line breaks render when the text is inserted
			// into HTML.
			this.exposeFaits = this.exposeFaits.replace("\n", "<br />");
		}
		
		this.nbIntervenants = json.optInt("nbIntervenant");

		this.responsable = json.optString("responsable");
		this.identifiant = json.optString("identifiant");
		
		// Without this key, localisation stays null. The two strings are the coordinate field
		// names read from the nested object.
		if(json.has("localisation")){
			this.localisation = new Localisation(json.optJSONObject("localisation"), "lattitude", "longitude");
		}
		
		this.type = json.optString("type");
		
		JSONArray jIntervenants = json.optJSONArray("intervenants");
		
		// A missing or empty array leaves listeIntervenants null, which getIntervenantsHtml treats
		// as "no participants".
		if(jIntervenants != null && jIntervenants.length() > 0){
			listeIntervenants = new ArrayList<Agent>();
			for(int i = 0 ; i < jIntervenants.length() ; i++)
				listeIntervenants.add(new Agent(jIntervenants.optJSONObject(i)));
		}
		
		this.volume = json.optInt("volume");
		this.registre = json.optString("registre");
		this.duree = json.optInt("duree");
		this.id = json.optString("id");
		
		// An Adresse is always created, even when "lieu" is absent and optJSONObject passes null.
		this.adresse = new Adresse(json.optJSONObject("lieu"));
	}

	/**
	 * Descending by date: if this is dated 2 Jan and the other 1 Jan, the result is negative, so
	 * this comes first. A null date, possible through setDate, compares equal to anything.
	 */
	@Override
	public int compareTo(Activite activite) {
		// sort en ordre decroissant.
		if(this.getDate() == null || activite.getDate() == null)
			return 0;
		
		return activite.getDate().compareTo(this.getDate());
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
	 * Returns "<ul><li>name (matricule)</li>…</ul>" with both values escaped by
	 * TimersManager.echappeHtml, or plain "Aucun intervenant" when the list is null or empty.
	 */
	public String getIntervenantsHtml(){
		String retour = "";
		
		if(listeIntervenants != null && listeIntervenants.size() > 0){
			retour += "<ul>";
			
			for(Agent agent : listeIntervenants){
				retour += "<li>"+TimersManager.echappeHtml(agent.getNom())+" ("+TimersManager.echappeHtml(agent.getMatricule())+")</li>";
			}
			
			retour += "</ul>";
		}
		else {
			retour = "Aucun intervenant";
		}
		
		return retour;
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
