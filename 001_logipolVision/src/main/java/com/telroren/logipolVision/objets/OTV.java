/*
 * Builds a read-only record from a JSON object. Its identifiant, name, address and coordinates are
 * read only when a non-empty nested "otv" object is present, while id, agent and a passage
 * timestamp always come from the outer object. Records sort by passage time, newest first.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OTV implements Comparable<OTV>{

	private String id;

	private String identifiant;

	private String nom;

	private String agent;

	private Adresse adresse;

	private Localisation localisation;

	private Date datePassage;

	public OTV(JSONObject json) {
		SimpleDateFormat sdfOTV = (SimpleDateFormat) Constants.DATE_TIME_FORMAT_API_2.clone();
		JSONObject jOtv=json.optJSONObject("otv");
		id=json.optString("id");
		// Without a non-empty "otv" object, identifiant, nom, adresse and localisation all stay
		// null, even when the outer object has a "localisation" key.
		if(jOtv!=null&&jOtv.length()>0){
			identifiant=jOtv.optString("identifiant");
			nom=jOtv.optString("nom");
			if(json.has("localisation")){
				localisation=new Localisation(json.optJSONObject("localisation"),"lattitude","longitude");
			}
			adresse=new Adresse(jOtv.optJSONObject("adresse"));
		}
		agent=json.optString("agent");
		try {
			// Uses the second shared format. Absent or unparsable input leaves datePassage null,
			// which makes compareTo return 0.
			if(json.has("datePassage")){
				datePassage=sdfOTV.parse(json.optString("datePassage"));
			}
		} catch (NumberFormatException | ParseException e) {
			datePassage=null;
			e.printStackTrace();
		}
	}

	@Override
	public int compareTo(OTV otv) {
		if(getDatePassage()!=null&&otv.getDatePassage()!=null){
			return otv.getDatePassage().compareTo(getDatePassage());
		}else{
			return 0;
		}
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
