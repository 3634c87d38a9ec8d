/*
 * Renders the shared list of OTV entries as a single HTML table, using colours from the JSON
 * settings passed in. The constructor fills the static Constants.listeOTVs cache from the web
 * service only when it is null, then passes the outcome to TimersManager.refreshOtvHtml. getHtml
 * fills the table-row template once per cached entry. When there is nothing to list, it emits a
 * single row with either a "nothing to display" text or the stored error.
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

public class ContenuOTV implements Contenu{
	private String headerTxtColor="#000000";
	private String bodyTxtColor="#000000";
	private String bodyColor="#FFFFFF";
	/**
	 * Title and detail shown when the fetch failed; null after a successful or skipped load.
	 */
	private String[] erreur;

	public ContenuOTV(JSONObject json){
		JSONObject jCouleurs=json.optJSONObject("couleurs");
		if(jCouleurs!=null){
			headerTxtColor=jCouleurs.optString("headerTxtColor", headerTxtColor);
			bodyTxtColor=jCouleurs.optString("bodyTxtColor", bodyTxtColor);
			bodyColor=jCouleurs.optString("bodyColor", bodyColor);
		}

		// An empty or missing array leaves the cache null, so later instances retry the fetch.
		if(Constants.listeOTVs==null) {
			//Recuperation de la liste des OTV
			JSONArray jOTVs=null;
			try {
				jOTVs=WS.getOTV(Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");

				if(jOTVs!=null && jOTVs.length()>0) {
					Constants.listeOTVs=new ArrayList<OTV>();
					for(int i=0;i<jOTVs.length();i++) {
						Constants.listeOTVs.add(new OTV(jOTVs.optJSONObject(i)));

					}
					if(Constants.listeOTVs.size()==0) {
						erreur=new String[] {"La liste des OTV est vide", ""};
					}
					// The display order follows OTV's natural ordering.
					Collections.sort(Constants.listeOTVs);
				}
			} catch (JSONException | CommandeException e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}

			TimersManager.refreshOtvHtml(erreur);
		}
	}

	@Override
	public String getHtml() {
		StringBuffer sb=new StringBuffer();

		// The random suffix, from 0 to 100000, scopes the colour rules to this container, e.g.
		// otv_container_4821.
		String id = "otv_container_"+Math.round(Math.random()*100000);
		
		sb.append("<style>\n");
		sb.append("#"+id+" { background-color : "+bodyColor+"; }\n");
		sb.append("#"+id+" .vision-table-title { color : "+headerTxtColor+"; }\n");
		sb.append("#"+id+" { color : "+bodyTxtColor+"; }\n");
		sb.append("</style>\n");
					
		sb.append("<div id=\""+id+"\" class=\"scrollingContainer\">\n");
		
		sb.append("<div class=\"scrollingContent\">\n");

		// This block is always rendered in list layout, whatever the settings say.
		sb.append("<table class=\"vision-table-data otv_table vision-liste\">\n");

		if(Constants.listeOTVs!=null && Constants.listeOTVs.size()>0) {
			for(OTV otv : Constants.listeOTVs){
				String otvTemplate = null;
				// The template is re-read from disk for each entry; an entry whose template cannot
				// be read is skipped.
				try {
					otvTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML+"/templateOtvTableau.html"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(otvTemplate != null) {
					// Only the first entry keeps its header row visible, giving one header for the
					// whole table.
					if(Constants.listeOTVs.indexOf(otv) > 0) {
						otvTemplate = otvTemplate.replace("<thead>", "<thead style=\"display:none;\">");
					}

				// String.replace substitutes every occurrence of each marker, not just the first.
				otvTemplate = otvTemplate.replace("$$IDENTIFIANT", otv.getIdentifiant());
				otvTemplate = otvTemplate.replace("$$NOM", otv.getNom());
				// A missing visit date shows as N/A instead of going through the formatter.
				String strDatePassage = otv.getDatePassage() == null ? "N/A" : Constants.DATE_TIME_FORMAT.format(otv.getDatePassage());
				otvTemplate = otvTemplate.replace("$$DATE_PASSAGE", strDatePassage);
				otvTemplate = otvTemplate.replace("$$AGENT", otv.getAgent());
				otvTemplate = otvTemplate.replace("$$ADRESSE", otv.getAdresse().toString());

				sb.append(otvTemplate);

				}
			}

		} else if(Constants.listeOTVs!=null && Constants.listeOTVs.size()==0) {
			// Reached when the cache exists but holds no entry.
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">Aucune OTV à afficher</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		} else if(Constants.listeOTVs==null && erreur==null) {
			// Reached when no list was loaded and no error was recorded, e.g. after an empty array
			// from the service.
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">Aucune OTV à afficher</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		} else if(erreur!=null) {
			// Only reached with a null cache and a recorded error.
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] +"</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		}

		sb.append("</table>\n");
		
		sb.append("</div>\n");

		sb.append("</div>\n");

		return sb.toString();
	}
}
