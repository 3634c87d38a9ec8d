package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.traitement.TimersManager;
import com.telroren.logipolVision.util.DateUtil;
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
 * Renders the shared activity list as an HTML table, either as a detailed card per activity or as
 * a one-row-per-activity list.
 */
public class ContenuActivite implements Contenu {

	private String[] erreur = null;

	private boolean liste;

	private int tailleTexte;

	private String headerTxtColor = "#000000";
	private String bodyTxtColor = "#000000";
	private String bodyColor = "#FFFFFF";

	/**
	 * Constructeur ContenuActivite d'après un JSON
	 *
	 * @param json
	 *            Objet JSON sous le format
	 *
	 *            <pre>
	 * {
	 *  "id": "String",
	 *  "liste" : "true|false",
	 *  "tailleTexte": 100,
	 *  "couleurs" : {
	 *  	"headerTxtColor" : "#000000",
	 *  	"bodyTxtColor" : "#000000",
	 *  	"bodyColor" : "#FFFFFF"
	 *  }
	 * }
	 * </pre>
	 */
	public ContenuActivite(JSONObject json) {
		this.liste = json.optBoolean("liste", false);
		this.tailleTexte = json.optInt("tailleTexte", 100);
		JSONObject jCouleurs = json.optJSONObject("couleurs");
		if (jCouleurs != null) {
			this.headerTxtColor = jCouleurs.optString("headerTxtColor",
					headerTxtColor);
			this.bodyTxtColor = jCouleurs.optString("bodyTxtColor",
					bodyTxtColor);
			this.bodyColor = jCouleurs.optString("bodyColor", bodyColor);
		}

		// The list is fetched once and cached in Constants. Later instances reuse it and keep
		// erreur null, so only the fetching instance can show an error.
		if (Constants.listeActivites == null) {
			JSONArray jActivites = null;
			try {
				jActivites = WS.getActivite(Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
				// A missing or empty "liste" leaves the cache null, so the next instance fetches
				// again and getHtml shows the "no activity" message.
				if (jActivites != null && jActivites.length() > 0) {
					Constants.listeActivites = new ArrayList<Activite>();
					for(int i = 0 ; i < jActivites.length() ; i++)
						Constants.listeActivites.add(new Activite(jActivites.optJSONObject(i)));
					if (Constants.listeActivites.size() == 0)
						erreur = new String[] {"La liste des activités est vide", ""};
					// Sorts newest first through Activite.compareTo.
					Collections.sort(Constants.listeActivites);
				}
			} catch (JSONException | CommandeException e) {
				erreur = ListeCodesErreurs
						.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			// Runs after every fetch attempt, with erreur still null when the fetch succeeded.
			TimersManager.refreshActiviteHtml(erreur);
		}

	}

	@Override
	public String getHtml() {
		StringBuffer sb = new StringBuffer();

		// The random suffix (0 to 100000) scopes the style rules below to this table, so several
		// instances on a page keep their own colours.
		String id = "activite_table_"
				+ Math.round(Math.random() * 100000);

		sb.append("<style>\n");
		sb.append("#" + id + " { background-color : " + bodyColor + "; }\n");
		sb.append("#" + id + " .vision-table-title { color : " + headerTxtColor
				+ "; }\n");
		sb.append("#" + id + " { color : " + bodyTxtColor + "; }\n");
		// tailleTexte is a percentage; it defaults to 100.
		sb.append("#" + id + " .vision-table-data { font-size : " + tailleTexte
				+ "%; }\n");
		sb.append("</style>\n");

		sb.append("<div id=\"" + id + "\" class=\"scrollingContainer\">\n");
		sb.append("<div class=\"scrollingContent\">\n");

		String isListe = liste ? " vision-liste" : "";
		sb.append("<table class=\"vision-table-data activite_table" + isListe
				+ "\">\n");
		
		if (Constants.listeActivites != null && Constants.listeActivites.size() > 0) {
			// The six header cells match the columns of the table template.
			if (liste) {
				sb.append("<tr class=\"vision-table-title\">\n");
				sb.append("<th colspan=\"6\">Liste des activités</th>\n");
				sb.append("</tr>\n");
				sb.append("<tr class=\"vision-table-title\">\n");
				sb.append("<th>Identifiant</th>\n");
				sb.append("<th>Registre</th>\n");
				sb.append("<th>Type</th>\n");
				sb.append("<th>Responsable</th>\n");
				sb.append("<th>Durée</th>\n");
				sb.append("<th>Adresse</th>\n");
				sb.append("</tr>\n");
			}

			for (Activite activite : Constants.listeActivites) {
				
				String activiteTemplate = null;
				try {
					// The template is read from disk for each activity. If the read fails, that
					// activity is skipped.
					if(this.liste){
						activiteTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateActiviteTableau.html"));
					}
					else{
						activiteTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateActivite.html"));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(activiteTemplate != null){
					activiteTemplate = activiteTemplate.replace("$$IDENTIFIANT", TimersManager.echappeHtml(activite.getIdentifiant()));
					activiteTemplate = activiteTemplate.replace("$$RESPONSABLE", TimersManager.echappeHtml(activite.getResponsable()));
					activiteTemplate = activiteTemplate.replace("$$TYPE", TimersManager.echappeHtml(activite.getType()));
					activiteTemplate = activiteTemplate.replace("$$ADRESSE", TimersManager.echappeHtml(activite.getAdresse().toString()));
					activiteTemplate = activiteTemplate.replace("$$REGISTRE", TimersManager.echappeHtml(activite.getRegistre()));
					// Duration is formatted from an int and is not escaped.
					activiteTemplate = activiteTemplate.replace("$$DUREE", DateUtil.getDureeEnHeureMinutes(activite.getDuree()));
					if(!liste){
						// getIntervenantsHtml already escapes its content.
						activiteTemplate = activiteTemplate.replace("$$INTERVENANTS", activite.getIntervenantsHtml());
						activiteTemplate = activiteTemplate.replace("$$EXPOSE_FAITS", TimersManager.echappeExposeFaits(activite.getExposeFaits()));
					}
					
					sb.append(activiteTemplate);
					if(!liste){
						// Adds a separator between cards but not after the last one. Activite does
						// not override equals, so indexOf finds this exact instance.
						if(Constants.listeActivites.indexOf(activite) != Constants.listeActivites.size()-1)
							sb.append("<tr><td><hr /></td></tr>");
					}
				}
			}
		}
		else if(Constants.listeActivites != null && Constants.listeActivites.size() == 0){
			// Liste vide
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">Aucune activité à afficher</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		}
		else if(Constants.listeActivites == null && erreur == null){
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">Aucune activité à afficher</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		}
		else if(erreur != null){
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">"+erreur[0] + "<br />" + erreur[1]+"</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");

		sb.append("</div>\n");
		sb.append("</div>\n");

		return sb.toString();
	}
}
