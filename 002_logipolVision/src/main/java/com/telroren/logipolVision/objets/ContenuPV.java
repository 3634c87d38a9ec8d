/*
 * Builds the HTML block that lists electronic fines (procès verbaux), using optional colours from
 * the content's "couleurs" object. The constructor fetches the list from the web service once and
 * shares it through the static Constants.listePVs, then records any error in erreur. getHtml later
 * reads that shared list. It fills a template file once per PV, or shows a single message row when
 * there is nothing to list or when the fetch failed. TimersManager.refreshPvHtml is called after
 * every fetch attempt and receives the same error pair.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.traitement.TimersManager;
import com.telroren.logipolVision.util.FileUtil;
import com.telroren.logipolVision.util.ListeCodesErreurs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contenu affichant la liste des PVs
 */
public class ContenuPV implements Contenu {

    /**
     * Two-element message (title, detail), set only when the fetch in the constructor fails or
     * hits a listed case. getHtml prints both entries, and the pair is also passed to
     * TimersManager.refreshPvHtml.
     */
    private String[] erreur;

    /**
     * Default colours are kept when "couleurs" or any of its keys is absent, because optString
     * falls back to the current field value.
     */
    private String headerTxtColor = "#000000";
    private String bodyTxtColor = "#000000";
    private String bodyColor = "#FFFFFF";

    /**
     * Constructeur
     * 
     * @param jContenu
     *            le JSONObject contenant les informations du contenu
     */
    public ContenuPV( JSONObject jContenu ) {

        JSONObject jCouleurs = jContenu.optJSONObject( "couleurs" );
        if ( jCouleurs != null ) {
            headerTxtColor = jCouleurs.optString( "headerTxtColor", headerTxtColor );
            bodyTxtColor = jCouleurs.optString( "bodyTxtColor", bodyTxtColor );
            bodyColor = jCouleurs.optString( "bodyColor", bodyColor );
        }

        // The list lives in Constants and is shared, so only an instance built while it is still
        // null calls the web service. Later instances reuse the list and keep erreur null.
        if ( Constants.listePVs == null ) {

            JSONArray jPVs = null;
            try {
                jPVs = WS.getPV( Constants.CODE_CLIENT, Constants.TOKEN ).optJSONArray( "liste" );

                // A missing or empty "liste" leaves Constants.listePVs null. When no error was
                // recorded, getHtml then shows the "nothing to display" row.
                if ( jPVs != null && jPVs.length() > 0 ) {
                    Constants.listePVs = new ArrayList<PV>();
                    for ( int i = 0 ; i < jPVs.length() ; i++ ) {
                        Constants.listePVs.add( new PV( jPVs.optJSONObject( i ) ) );
                    }
                    if ( Constants.listePVs.size() == 0 ) {
                        erreur = new String[] { "La liste des procès verbaux électroniques est vide", "" };
                    }
                    // Ordering comes from PV.compareTo, which puts the most recent verbalisation
                    // date first.
                    Collections.sort( Constants.listePVs );
                }
            }
            catch ( JSONException | CommandeException e ) {
                // The message pair comes from ListeCodesErreurs for the resource-retrieval code.
                // The refresh call below still runs and receives it.
                erreur = ListeCodesErreurs.getErreur( ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE );
                e.printStackTrace();
            }

            // rafraichissement de la liste des PVs
            TimersManager.refreshPvHtml( erreur );

        }

    }

    @Override
    public String getHtml() {

        StringBuffer sb = new StringBuffer();
        // The random suffix ties the style rules to this block only. For example, Math.random()
        // returning 0.123456 gives 12346 and the id "pv_container_12346".
        String id = "pv_container_" + Math.round( Math.random() * 100000 );

        sb.append( "<style>\n" );
        sb.append( "#" + id + " { background-color : " + bodyColor + "; }\n" );
        sb.append( "#" + id + " .vision-table-title { color : " + headerTxtColor + "; }\n" );
        sb.append( "#" + id + " { color : " + bodyTxtColor + "; }\n" );
        sb.append( "</style>\n" );

        sb.append( "<div id=\"" + id + "\" class=\"scrollingContainer\">\n" );
        sb.append( "<div class=\"scrollingContent\">\n" );

        sb.append( "<table class=\"vision-table-data pv_table vision-liste\">\n" );

        if ( Constants.listePVs != null && Constants.listePVs.size() > 0 ) {

            for ( PV pv : Constants.listePVs ) {

                // récupération du template
                String pvTemplate = null;
                try {
                    // The template is read again for every PV, so each row starts from untouched
                    // placeholders. If reading fails, that PV is skipped and only the stack trace
                    // is printed.
                    pvTemplate = FileUtil.getStringFromFile( new File( Constants.DIR_HTML + "/templatePvTableau.html" ) );
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                }

                if ( pvTemplate != null ) {

                    // cache les entêtes dans toutes les lignes sauf la première
                    if ( Constants.listePVs.indexOf( pv ) > 0 ){
                        // PV does not override equals, so indexOf gives the object's position in
                        // the list. Only the element at index 0 keeps a visible header, so the
                        // table shows one header row.
                        pvTemplate = pvTemplate.replace( "<thead>", "<thead style=\"display:none;\">" );
                    }

                    // A missing or unparsable date shows "N/A". Other absent JSON fields were
                    // stored by optString as empty strings, so their placeholders become empty.
                    String strDate = pv.getDate() == null ? "N/A" : Constants.DATE_TIME_FORMAT.format( pv.getDate() );
                    pvTemplate = pvTemplate.replace( "$$DATE", strDate );
                    pvTemplate = pvTemplate.replace( "$$NATINF", pv.getNatinf() );
                    pvTemplate = pvTemplate.replace( "$$AGENT", pv.getAgent() );
                    pvTemplate = pvTemplate.replace( "$$TERMINAL", pv.getTerminal() );
                    pvTemplate = pvTemplate.replace( "$$ADRESSE", pv.getAdresse().toString() );
                    pvTemplate = pvTemplate.replace( "$$IMMATRICULATION", pv.getImmatriculation() );
                    pvTemplate = pvTemplate.replace( "$$MARQUE", pv.getMarque() );

                    sb.append( pvTemplate );
                }

            }
        }
        else if ( Constants.listePVs != null && Constants.listePVs.size() == 0 ) {
            sb.append( "<tr class=\"vision-centre-container\">\n" );
            sb.append( "<td>\n" );
            sb.append( "<p class=\"vision-centre-contenu\">Aucun procès verbal électronique à afficher</p>\n" );
            sb.append( "</td>\n" );
            sb.append( "</tr>\n" );
        }
        else if ( Constants.listePVs == null && erreur == null ) {
            // This row is reached when the service returned no entries. It is also reached by an
            // instance that did not do the fetch, because its erreur stays null.
            sb.append( "<tr class=\"vision-centre-container\">\n" );
            sb.append( "<td>\n" );
            sb.append( "<p class=\"vision-centre-contenu\">Aucun procès verbal électronique à afficher</p>\n" );
            sb.append( "</td>\n" );
            sb.append( "</tr>\n" );
        }
        else {
            // message erreur WS lors de la récupération de la liste des PVs
            if ( erreur != null ) {
                sb.append( "<tr class=\"vision-centre-container\">\n" );
                sb.append( "<td>\n" );
                // Both parts of the error pair go in one paragraph, separated by a line break.
                sb.append( "<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n" );
                sb.append( "</td>\n" );
                sb.append( "</tr>\n" );
            }
        }

        sb.append( "</table>\n" );

        sb.append( "</div>\n" );

        sb.append( "</div>\n" );

        return sb.toString();

    }

}
