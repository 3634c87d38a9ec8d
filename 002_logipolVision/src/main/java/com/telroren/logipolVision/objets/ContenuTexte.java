/*
 * Wraps a configured text, inserted as-is as HTML, in a scrolling container. Its background and
 * text colours come from optional "couleurs" settings and default to black text on white.
 */
package com.telroren.logipolVision.objets;

import org.json.JSONObject;

/**
 * Contenu de type texte
 */
public class ContenuTexte implements Contenu {

    private String texte;

    private String bodyTxtColor = "#000000";
    private String bodyColor = "#FFFFFF";
    
    /**
     * Constructeur
     * 
     * @param jContenu
     *            un JSONObject
     */
    public ContenuTexte( JSONObject jContenu ) {

        // optString returns an empty string when "texte" is missing, so the container is then
        // rendered empty.
        this.texte = jContenu.optString( "texte" );
        
        JSONObject jCouleurs = jContenu.optJSONObject( "couleurs" );
        if ( jCouleurs != null ) {
            bodyTxtColor = jCouleurs.optString( "bodyTxtColor", bodyTxtColor );
            bodyColor = jCouleurs.optString( "bodyColor", bodyColor );
        }

    }

    @Override
    public String getHtml() {

        StringBuffer sb = new StringBuffer();
        // A random numeric suffix from 0 to 100000 scopes the style rule to this block, for
        // example "texte_container_4821".
        String id = "texte_container_" + Math.round( Math.random() * 100000 );

        sb.append( "<style>\n" );
        sb.append( "#" + id + " { \n" );
        sb.append( "background-color : " + bodyColor + ";\n" );
        sb.append( "color : " + bodyTxtColor + ";\n" );
        sb.append( "}\n" );
        sb.append( "</style>\n" );
        
        sb.append( "<div id=\"" + id + "\" class=\"scrollingContainer\">\n" );
        sb.append( "<div class=\"scrollingContent\">\n" );

        sb.append( texte );
        
        sb.append( "</div>\n" );

        sb.append( "</div>\n" );

        return sb.toString();
    }

}
