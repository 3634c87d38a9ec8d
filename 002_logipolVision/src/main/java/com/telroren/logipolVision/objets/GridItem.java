package com.telroren.logipolVision.objets;

import org.json.JSONObject;

/**
 * Élément de la grille d'une page
 */
public class GridItem {

    /** id unique de la GridItem */
    private long id = Math.round( Math.random() * 100000 );
    /** Titre de la GridItem (facultatif) */
    private String titre;
    /** Url du contenu associé */
    private String url;
    /** La ligne de la GridItem */
    private int ligne;
    /** La colonne de la GridItem */
    private int colonne;
    /** L'index Z de la GridItem */
    private int z = 1;
    /** Le nombre de lignes qu'occupe la GridItem */
    private int hauteur = 1;
    /** Le nombre de colonnes qu'occupe la GridItem */
    private int largeur = 1;
    /** Contenu de la gridItem */
    private Contenu contenu;
    /** Délai de rafraichissement de la GridItem */
    private int delaiRefresh;

    /**
     * Constructeur
     * 
     * @param jGridItem
     *            le JsonObject contenant les informations de la GridItem
     */
    public GridItem( JSONObject jGridItem ) {

        this.titre = jGridItem.optString( "titre", "" );
        this.contenu = ContenuHelper.getContenu( jGridItem.optJSONObject( "contenu" ) );
        this.url = jGridItem.optString( "url" );
        this.delaiRefresh = jGridItem.optInt( "delaiRefresh", 0 );
        this.ligne = jGridItem.optInt( "ligne", 1 );
        this.colonne = jGridItem.optInt( "colonne", 1 );
        this.z = jGridItem.optInt( "z", this.z );
        this.hauteur = jGridItem.optInt( "hauteur", this.hauteur );
        this.largeur = jGridItem.optInt( "largeur", this.largeur );

    }

    /**
     * @return un String contenant la structure HTML du Contenu de la GridItem
     */
    public String genereItemHtml() {

        StringBuffer sb = new StringBuffer();

        sb.append( "<div" );
        sb.append( " class=\"item\"" );
        sb.append( " id=\"item_logipol_" + getId() + "\"" );
        sb.append( ">\n" );
        sb.append( contenu.getHtml() );
        sb.append( "</div>\n" );

        return sb.toString();
    }

    @Override
    public String toString() {
        return String.valueOf( ligne ) + "/" + colonne;
    }

    public long getId() {
        return id;
    }

    public String getTitre() {
        return titre;
    }

    public String getUrl() {
        return url;
    }

    public int getLigne() {
        return ligne;
    }

    public int getColonne() {
        return colonne;
    }

    public int getHauteur() {
        return hauteur;
    }

    public int getLargeur() {
        return largeur;
    }

    public int getDelaiRefresh() {
        return delaiRefresh;
    }

}
