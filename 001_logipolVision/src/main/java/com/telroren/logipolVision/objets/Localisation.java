package com.telroren.logipolVision.objets;

import org.json.JSONObject;

public class Localisation {

	private double latitude;
	private double longitude;

	/**
	 * Constructeur depuis une latitude et une longitude
	 *
	 * @param latitude
	 * @param longitude
	 */
	public Localisation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Constructeur depuis un JSON
	 *
	 * @param jLocalisation le jSon de la localisation
	 * @param nomLatitude le tag contenant la latitude en degrés décimaux
	 * @param nomLongitude le tag contenant la longitude en degrés décimaux
	 */
	public Localisation(JSONObject jLocalisation, String nomLatitude, String nomLongitude) {
		this.latitude = jLocalisation.optDouble(nomLatitude);
		this.longitude = jLocalisation.optDouble(nomLongitude);
	}

	/**
	 * Retourne la latitude en degrés décimaux de l'objet
	 * @return la latitude en degrés décimaux
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Retourne la longitude en degrés décimaux de l'objet
	 *
	 * @return la longitude en degrés décimaux
	 */
	public double getLongitude() {
		return longitude;
	}

}
