package com.telroren.logipolVision.objets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page d'affichage composée de GridItems
 */
public class Page {

    /** id unique de la page */
    private long id = Math.round( Math.random() * 100000 );
    /** Durée d'affichage de la page */
    private int delaiAffichage;
    /** Nombre de colonnes de la Page */
    private int nbColonnes;
    /** Nombre de lignes dans la page */
    private int nbLignes;
    /** Chaque GridItem */
    private List<GridItem> listeGridItems = new ArrayList<GridItem>();

    /**
     * Constructeur d'une page
     */
    public Page(JSONObject jPage) {

        this.delaiAffichage = jPage.optInt("delaiAffichage", 60);
        this.nbColonnes = jPage.optInt("nbColonnes", 1);
        this.nbLignes = jPage.optInt("nbLignes", 1);

        // parcours des gridItems
        if (jPage.has("gridItems")) {
            JSONArray jGridItems = jPage.getJSONArray("gridItems");
            for (int i = 0; i < jGridItems.length(); i++) {
                listeGridItems.add(new GridItem(jGridItems.getJSONObject(i)));
            }
        }

    }

    /**
     * Génère le HTML de la page courante
     */
    public String getPageHtml() {

        StringBuffer sb = new StringBuffer();

        sb.append( "<div" );
        sb.append( " class=\"divItems\"" );
        sb.append( " id=\"page_logipol_" + getId() + "\"" );
        sb.append( ">\n" );

        // on rajoute la structure HTML de chaque item
        for (GridItem gridItem : listeGridItems) {
            sb.append( gridItem.genereItemHtml() );
        }

        sb.append( "</div>\n" );

        return sb.toString();
    }

    public long getId() {
        return id;
    }

    public int getDelaiAffichage() {
        return delaiAffichage;
    }

    public int getNbColonnes() {
        return nbColonnes;
    }

    public int getNbLignes() {
        return nbLignes;
    }

    public List<GridItem> getListeGridItems() {
        return listeGridItems;
    }

}
