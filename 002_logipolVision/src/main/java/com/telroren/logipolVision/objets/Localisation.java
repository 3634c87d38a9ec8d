package com.telroren.logipolVision.objets;

import org.json.JSONObject;

/**
 * Coordonnées géographiques
 */
public class Localisation {

    /** Coordonnée de latitude */
    private double latitude;
    /** Coordonnée de longitude */
    private double longitude;

    /**
     * Constructeur
     * 
     * @param latitude
     *            la coordonnée de latitude
     * @param longitude
     *            la coordonnée de longitude
     */
    public Localisation( double latitude, double longitude ) {
        // Values are stored as given, with no range check on latitude or longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Constructeur
     * 
     * @param jLocalisation
     *            une Localisation en JsonObject
     */
    public Localisation( JSONObject jLocalisation ) {

        // Objet sans localisation : coordonnées non renseignées (NaN)
        if (jLocalisation == null) jLocalisation = new JSONObject();

        // Missing coordinates come out as NaN. Since NaN never equals itself, test them with
        // Double.isNaN, not ==.
        this.latitude = jLocalisation.optDouble( "latitude" );
        this.longitude = jLocalisation.optDouble( "longitude" );

    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
