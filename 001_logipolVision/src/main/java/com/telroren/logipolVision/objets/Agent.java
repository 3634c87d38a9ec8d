/*
 * Builds a name and matricule pair from a JSON object, exposing each through a read-only getter.
 */
package com.telroren.logipolVision.objets;

import org.json.JSONObject;

/**
 * Intervenant d'une activité
 */
public class Agent {

	private String nom;

	private String matricule;

	/**
	 * Missing keys yield empty strings rather than null, since optString falls back to a default.
	 */
	public Agent(JSONObject json) {
		this.nom = json.optString("nom");
		this.matricule = json.optString("matricule");
	}

	public String getNom() {
		return nom;
	}

	public String getMatricule() {
		return matricule;
	}

}
