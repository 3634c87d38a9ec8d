/*
 * Builds a read-only record from a flat JSON object. It holds identifiers, natinf, agent,
 * terminal, the vehicle's registration and make, an address, optional coordinates, and a timestamp
 * read from "dateVerbalisation". compareTo orders records by that timestamp, latest first.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PV implements Comparable<PV> {

	private String id;

	private String identifiant;

	private String natinf;

	private String agent;

	private String terminal;

	private Adresse adresse;

	private Localisation localisation;

	private Date date;

	private String immatriculation;

	private String marque;

	public PV(JSONObject json){
		// Cloned so the parse below works on its own SimpleDateFormat instead of the shared
		// mutable constant.
		SimpleDateFormat sdfPV = (SimpleDateFormat) Constants.DATE_TIME_FORMAT_API_1.clone();
		id=json.optString("id");
		identifiant=json.optString("identifiant");
		natinf=json.optString("natinf");
		agent=json.optString("agent");
		terminal=json.optString("terminal");
		try {
			// date stays null when the key is missing or its text does not parse, and such a
			// record compares as equal to every other record.
			if(json.has("dateVerbalisation")){
				date=sdfPV.parse(json.optString("dateVerbalisation"));
			}
		} catch (NumberFormatException | ParseException e) {
			date=null;
			e.printStackTrace();
		}
		// adresse is always built, receiving null when there is no "adresse" object. localisation
		// is built only when its key exists and otherwise stays null.
		adresse=new Adresse(json.optJSONObject("adresse"));
		if(json.has("localisation")){
			localisation=new Localisation(json.optJSONObject("localisation"),"lattitude","longitude");
		}
		immatriculation=json.optString("immatriculation");
		marque=json.optString("marque");
	}

	@Override
	public int compareTo(PV pv) {
		if(getDate()!=null&&pv.getDate()!=null){
			return pv.getDate().compareTo(getDate());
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
