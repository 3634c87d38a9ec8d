/*
 * Embeds the configured "url" as a full-size, borderless, non-scrolling iframe.
 */
package com.telroren.logipolVision.objets;

import org.json.JSONObject;

/**
 * Contenu de type URL
 */
public class ContenuURL implements Contenu {

    /** Url du contenu associé */
    private String url;

    public ContenuURL( JSONObject jContenu ) {

        // A missing "url" key gives an empty string, so the iframe is rendered with an empty src.
        this.url = jContenu.optString( "url" );

    }

    @Override
    public String getHtml() {

        StringBuffer sb = new StringBuffer();

        sb.append( "<iframe" );
        sb.append( " height=\"100%\"" );
        sb.append( " width=\"100%\"" );
        sb.append( " scrolling=\"no\"" );
        sb.append( " frameBorder=\"0\"" );
        sb.append( " src=\"" + this.url + "\"" );
        sb.append( ">" );
        sb.append( "</iframe>\n" );

        return sb.toString();
    }

}
