/*
 * Shows the post-parking charge list as an HTML table. The constructor reads the text size and
 * colours, then loads Constants.listeFPSs through WS only when that shared list is still null. It
 * records any failure in erreur and passes it to TimersManager.refreshFpsHtml. getHtml then emits
 * a scoped style block and a scrolling table filled from the shared list through the
 * templateFpsTableau.html template, or a single message row when there is nothing to list or an
 * error occurred.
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

public class ContenuFPS implements Contenu {

	/**
	 * Error message pair shown in the table when loading failed; it stays null otherwise.
	 */
	private String[]	erreur;
	private String		headerTxtColor	= "#000000";
	private String		bodyTxtColor	= "#000000";
	private String		bodyColor		= "#FFFFFF";
	private int			tailleTexte;

	public ContenuFPS(JSONObject jContenu) {
		JSONObject jCouleurs = jContenu.optJSONObject("couleurs");
		// Percentage applied to the table font size; 100 when the key is absent.
		tailleTexte = jContenu.optInt(
				"tailleTexte", 100);
		if (jCouleurs != null) {
			headerTxtColor = jCouleurs.optString(
					"headerTxtColor", headerTxtColor);
			bodyTxtColor = jCouleurs.optString(
					"bodyTxtColor", bodyTxtColor);
			bodyColor = jCouleurs.optString(
					"bodyColor", bodyColor);
		}

		// The load is skipped when another panel, such as the map, has already filled the shared
		// list.
		if (Constants.listeFPSs == null) {
			JSONArray jFPSs = null;
			try {
				jFPSs = WS.getFPS(
						Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
				// The list is created only when the service returns at least one item; an absent
				// or empty "liste" leaves Constants.listeFPSs null, so the next panel queries the
				// service again.
				if (jFPSs != null && jFPSs.length() > 0) {
					Constants.listeFPSs = new ArrayList<FPS>();
					for (int i = 0; i < jFPSs.length(); i++) {
						Constants.listeFPSs
								.add(new FPS(jFPSs.optJSONObject(i)));
					}
					if (Constants.listeFPSs.size() == 0) {
						erreur = new String[] {
								"La liste des forfaits post-stationnement est vide",
								"" };
					}
					Collections.sort(Constants.listeFPSs);
				}
			} catch (JSONException e) {
				// On failure the list stays null and the resource error is kept for getHtml.
				erreur = ListeCodesErreurs
						.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			} catch (CommandeException e) {
				erreur = ListeCodesErreurs
						.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			// erreur is passed as it is, so it is null when the load succeeded.
			TimersManager.refreshFpsHtml(erreur);
		}
	}

	@Override
	public String getHtml() {
		StringBuffer sb = new StringBuffer();
		// The random suffix scopes the CSS rules below to this one container, e.g.
		// fps_container_4821.
		String id = "fps_container_" + (Math.round(Math.random() * 100000));
		sb.append("<style>\n");
		sb.append("#" + id + " { background-color : " + bodyColor + "; }\n");
		sb.append("#" + id + " .vision-table-title { color : " + headerTxtColor + "; }\n");
		sb.append("#" + id + " { color : " + bodyTxtColor + "; }\n");
		sb.append("#" + id + " .vision-table-data { font-size : "
				+ tailleTexte + "%; }\n");
		sb.append("</style>\n");
		sb.append("<div id=\"" + id + "\" class=\"scrollingContainer\">\n");
		sb.append("<div class=\"scrollingContent\">\n");
		sb.append("<table class=\"vision-table-data fps_table vision-liste\">\n");
		// A non-empty list gives the header and one row per item; an empty list, possible when the
		// map panel loaded nothing, gives the "nothing to show" row.
		if (Constants.listeFPSs != null && Constants.listeFPSs.size() > 0) {
			sb.append("<tr class=\"vision-table-title\">\n");
			sb.append("<th colspan=\"6\">Liste des forfaits post-stationnement</th>");
			sb.append("</tr>");
			sb.append("<tr class=\"vision-table-title\">\n");
			sb.append("<th>Date</th>");
			sb.append("<th>Immatriculation</th>");
			sb.append("<th>Marque</th>");
			sb.append("<th>Adresse</th>");
			sb.append("<th>Agent</th>");
			sb.append("<th>Terminal</th>");
			sb.append("</tr>");

			for (FPS fps : Constants.listeFPSs) {
				String fpsTemplate = null;
				// The template is reread from disk for every item, and an item is skipped when
				// that read fails.
				try {
					fpsTemplate = FileUtil.getStringFromFile(new File(
							Constants.DIR_HTML + "/templateFpsTableau.html"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (fpsTemplate != null) {
					// A missing date shows as N/A; text values pass through
					// TimersManager.echappeHtml before replacing their $$ placeholders.
					String strDate = fps.getDate() == null ? "N/A"
							: Constants.DATE_TIME_FORMAT.format(fps.getDate());
					fpsTemplate = fpsTemplate.replace("$$DATE", strDate);
					fpsTemplate = fpsTemplate.replace("$$AGENT",
							TimersManager.echappeHtml(fps.getAgent()));
					fpsTemplate = fpsTemplate.replace("$$TERMINAL",
							TimersManager.echappeHtml(fps.getTerminal()));
					fpsTemplate = fpsTemplate.replace("$$ADRESSE",
							TimersManager.echappeHtml(fps.getAdresse().toString()));
					fpsTemplate = fpsTemplate.replace("$$IMMATRICULATION",
							TimersManager.echappeHtml(fps.getImmatriculation()));
					fpsTemplate = fpsTemplate.replace("$$MARQUE",
							TimersManager.echappeHtml(fps.getMarque()));
					sb.append(fpsTemplate);
				}
			}
		} else if (Constants.listeFPSs != null
				&& Constants.listeFPSs.size() == 0) {
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">Aucun forfait post-stationnement à afficher</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		} else if (Constants.listeFPSs == null && erreur == null) {
			// A null list without an error shows the same "nothing to show" row as an empty list.
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">Aucun forfait post-stationnement à afficher</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		} else if (erreur != null) {
			// Reached only when the list is null and loading recorded an error pair.
			sb.append("<tr class=\"vision-centre-container\">\n");
			sb.append("<td>\n");
			sb.append("<p class=\"vision-centre-contenu\">" + erreur[0]
					+ "<br />" + erreur[1] + "</p>\n");
			sb.append("</td>\n");
			sb.append("</tr>\n");
		}
		// The table and both wrapper divs are closed in every branch, including when no branch
		// matched.
		sb.append("</table>\n");
		sb.append("</div>\n");
		sb.append("</div>\n");

		return sb.toString();
	}
}
