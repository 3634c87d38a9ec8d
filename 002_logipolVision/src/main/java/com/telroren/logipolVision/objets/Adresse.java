/*
 * Holds a street address, filled either from a JSON object or field by field, and formats it as
 * two display lines.
 */
package com.telroren.logipolVision.objets;

import org.json.JSONObject;

public class Adresse {
    private String idRue;
    private String voie;
    private String numero;
    private String commune;
    private String codePostal;

    /**
     * A null JSON object leaves every field null; otherwise missing keys become empty strings.
     */
    public Adresse(JSONObject jAdresse) {
	if (jAdresse != null) {
	    idRue = jAdresse.optString("idRue");
	    voie = jAdresse.optString("voie");
	    numero = jAdresse.optString("numero");
	    commune = jAdresse.optString("commune");
	    codePostal = jAdresse.optString("codePostal");
	}
    }

    public Adresse(String idRue, String voie, String numero, String commune,
	    String codePostal) {
	this.idRue = idRue;
	this.voie = voie;
	this.numero = numero;
	this.commune = commune;
	this.codePostal = codePostal;
    }

    /**
     * Skips each blank or null part together with its separator. For example "12", "rue X",
     * "75001" and "Paris" give "12 rue X\n75001 Paris". A blank street also drops the line break,
     * giving "12 75001 Paris".
     */
    public String toString() {
	String strAdresse = "";

	if (numero != null && !numero.trim().equals("")) {
	    strAdresse += numero + " ";
	}
	if (voie != null && !voie.trim().equals("")) {
	    strAdresse += voie + "\n";
	}
	if (codePostal != null && !codePostal.trim().equals("")) {
	    strAdresse += codePostal + " ";
	}
	if (commune != null && !commune.trim().equals("")) {
	    strAdresse += commune;
	}
	return strAdresse;
    }

    public String getIdRue() {
	return idRue;
    }

    public void setIdRue(String idRue) {
	this.idRue = idRue;
    }

    public String getVoie() {
	return voie;
    }

    public void setVoie(String voie) {
	this.voie = voie;
    }

    public String getNumero() {
	return numero;
    }

    public void setNumero(String numero) {
	this.numero = numero;
    }

    public String getCommune() {
	return commune;
    }

    public void setCommune(String commune) {
	this.commune = commune;
    }

    public String getCodePostal() {
	return codePostal;
    }

    public void setCodePostal(String codePostal) {
	this.codePostal = codePostal;
    }

}
