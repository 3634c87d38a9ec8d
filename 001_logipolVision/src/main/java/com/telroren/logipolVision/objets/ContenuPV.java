/*
 * Produces an HTML panel listing electronic offence reports (PV) for display, styled from a JSON
 * configuration. The constructor applies colours and text size and, only while the shared
 * Constants.listePVs is null, loads the list from the web service, sorts it and passes any error
 * to TimersManager.refreshPvHtml. Each getHtml call renders from that shared list, filling a row
 * template file per PV. When the list is missing or empty, or the load failed, it writes one
 * centred message row instead. Text from the configuration and the records goes through
 * echapperHtml before insertion.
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

public class ContenuPV implements Contenu
{
    /**
     * Title and detail of the error to display; only set by this instance's own load attempt,
     * otherwise null.
     */
    private String[] erreur;
    
    /**
     * Black text on white is used whenever "couleurs" or one of its keys is missing.
     */
    private String headerTxtColor = "#000000";
    private String bodyTxtColor = "#000000";
    private String bodyColor = "#FFFFFF";
    /**
     * Percentage applied to the table font; defaults to 100.
     */
    private int tailleTexte;
    
    /**
     * Reads settings from json, which must not be null, and may load the shared PV list as a side
     * effect.
     */
    public ContenuPV(JSONObject json) 
    {
        JSONObject jCouleurs = json.optJSONObject("couleurs");
        tailleTexte = json.optInt("tailleTexte", 100);
        
        if(jCouleurs != null)
        {
            headerTxtColor = jCouleurs.optString("headerTxtColor", headerTxtColor);
            bodyTxtColor = jCouleurs.optString("bodyTxtColor", bodyTxtColor);
            bodyColor = jCouleurs.optString("bodyColor", bodyColor);
        }
        
        // Guard on the shared list: once it is created, later instances skip both the web-service
        // call and the refresh.
        if(Constants.listePVs == null)
        {
            JSONArray jPVs = null;
            
            try 
            {
                // A missing or empty "liste" array leaves both the list and erreur null, so
                // getHtml shows "no report" rather than an error.
                jPVs = WS.getPV(Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
                
                if(jPVs != null && jPVs.length() > 0)
                {
                    Constants.listePVs = new ArrayList<>();
                    
                    for(int i = 0; i < jPVs.length(); i ++)
                    {
                        Constants.listePVs.add(new PV(jPVs.optJSONObject(i)));
                    }
                    
                    if(Constants.listePVs.size() == 0)
                    {
                        erreur = new String[]{"La liste des procès verbaux électroniques est vide", ""};
                    }
                    
                    // Sorting uses PV's natural ordering and is done once, before any rendering
                    // reads the list.
                    Collections.sort(Constants.listePVs);
                }
            } 
            catch (JSONException | CommandeException e) 
            {
                // A failed call leaves the shared list uncreated, so the next instance retries the
                // load; this instance carries the retrieval error.
                erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
                e.printStackTrace();
            }
            
            // Rafraichissement du code HTML de la liste des procès verbaux électroniques
            TimersManager.refreshPvHtml(erreur);
        }
    }
    
    /**
     * Output depends on the shared list at call time, not at construction, so two calls can differ
     * if the list was changed in between.
     */
    @Override
    public String getHtml() 
    {
        StringBuffer sb = new StringBuffer();
        
        // Génération de l'identifiant
        String id = "pv_container_"+Math.round(Math.random()*100000);
        
        // The random pv_container_ id keeps these rules from styling other panels on the same
        // page; values run from 0 to 100000.
        sb.append("<style>\n");
        sb.append("#"+id+" { background-color : "+echapperHtml(bodyColor)+"; }\n");
        sb.append("#"+id+" .vision-table-title { color : "+echapperHtml(headerTxtColor)+"; }\n");
        sb.append("#"+id+" { color : "+echapperHtml(bodyTxtColor)+"; }\n");
        // For example tailleTexte 80 gives font-size : 80% on the data table.
        sb.append("#"+id+" .vision-table-data { font-size : "+tailleTexte+"%; }\n");
        sb.append("</style>\n");

        sb.append("<div id=\""+id+"\" class=\"scrollingContainer\">\n");
        sb.append("<div class=\"scrollingContent\">\n");
        
        // Création du code HTML de la liste
        sb.append("<table class=\"vision-table-data pv_table vision-liste\">\n");
        
        // Rows win over a stored error: any non-empty list is rendered even when erreur is set.
        if(Constants.listePVs != null && Constants.listePVs.size() > 0)
        {
            sb.append("<tr class=\"vision-table-title\">\n");
            // colspan 7 matches the seven column headers added next.
            sb.append("<th colspan=\"7\">Liste des procès verbaux électroniques</th>\n");
            sb.append("</tr>\n");

            sb.append("<tr class=\"vision-table-title\">\n");
            sb.append("<th>Date</th>\n");
            sb.append("<th>Natinf</th>\n");
            sb.append("<th>Immatriculation</th>\n");
            sb.append("<th>Marque</th>\n");
            sb.append("<th>Adresse</th>\n");
            sb.append("<th>Agent</th>\n");
            sb.append("<th>Terminal</th>\n");
            sb.append("</tr>\n");

            // Récupération des PV
            for(PV pv : Constants.listePVs)
            {
                // Création de la ligne du PV
                // Récupération de la trame HTML
                String pvTemplate = null;
                try 
                {
                    // The template file is reread for every PV rather than once per call.
                    pvTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML+"/templatePvTableau.html"));
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }

                // When the file cannot be read the PV is skipped, so a read failure yields a table
                // with headers only.
                if(pvTemplate != null)
                {
                    // A null date renders as N/A; the formatted date is the one value inserted
                    // without escaping.
                    String strDate = pv.getDate() == null ? "N/A" : Constants.DATE_TIME_FORMAT.format(pv.getDate());

                    pvTemplate = pvTemplate.replace("$$DATE", strDate);
                    pvTemplate = pvTemplate.replace("$$NATINF", echapperHtml(pv.getNatinf()));
                    pvTemplate = pvTemplate.replace("$$AGENT", echapperHtml(pv.getAgent()));
                    pvTemplate = pvTemplate.replace("$$TERMINAL", echapperHtml(pv.getTerminal()));
                    pvTemplate = pvTemplate.replace("$$ADRESSE", echapperHtml(pv.getAdresse().toString()));
                    pvTemplate = pvTemplate.replace("$$IMMATRICULATION", echapperHtml(pv.getImmatriculation()));
                    pvTemplate = pvTemplate.replace("$$MARQUE", echapperHtml(pv.getMarque()));

                    sb.append(pvTemplate);
                }
            }
        }
        else if (Constants.listePVs != null && Constants.listePVs.size() == 0) 
        {
            // Only an existing list with zero entries reaches here.
            sb.append("<tr class=\"vision-centre-container\">\n");
            sb.append("<td>\n");
            
            // Affichage du message de liste vide
            sb.append("<p class=\"vision-centre-contenu\">Aucun procès verbal électronique à afficher</p>\n");
            
            sb.append("</td>\n");
            sb.append("</tr>\n");
        }
        else if (Constants.listePVs == null && erreur == null) 
        {
            // List still null with no error means the web service gave no non-empty "liste" array.
            sb.append("<tr class=\"vision-centre-container\">\n");
            sb.append("<td>\n");
            
            // Affichage du message de liste vide
            sb.append("<p class=\"vision-centre-contenu\">Aucun procès verbal électronique à afficher</p>\n");
            
            sb.append("</td>\n");
            sb.append("</tr>\n");
        }
        else if (erreur != null) 
        {
            // Only reached when the list is null; both erreur[0] and erreur[1] are read, so the
            // array needs at least two elements.
            sb.append("<tr class=\"vision-centre-container\">\n");
            sb.append("<td>\n");
            
            // Affichage du message d'erreur
            sb.append("<p class=\"vision-centre-contenu\">"+erreur[0]+"<br />"+erreur[1]+"</p>\n");
            
            sb.append("</td>\n");
            sb.append("</tr>\n");
        }
        
        sb.append("</table>\n");
        
        sb.append("</div>\n");
        sb.append("</div>\n");
        
        return sb.toString();
    }
    
    /**
     * Escapes the five HTML-special characters, e.g. O'Neil <A> becomes O&#39;Neil &lt;A&gt;; null
     * comes back as null.
     */
    private static String echapperHtml(String texte)
    {
        if(texte == null)
        {
            return null;
        }
        // Starting capacity equals the input length, the smallest the result can be.
        StringBuilder sb = new StringBuilder(texte.length());
        for(char c : texte.toCharArray())
        {
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
