/*
 * Builds the HTML panel that lists abusive-vehicle records. The constructor reads colours and text
 * size from its JSON, using defaults when they are absent. If the list shared through Constants is
 * still null, it also fetches the records from the web service, fills and sorts that list, and
 * passes any error to TimersManager.refreshAbusifsHtml. getHtml then renders the shared list
 * through a per-row template file, or shows a message when the list is empty, absent or an error
 * was recorded. echappeHtml escapes the text values that go into each row.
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

public class ContenuFicheVehiculesAbusifs implements Contenu
{
	/**
	 * A two-part message, title then detail, shown in place of the rows. Only the constructor of
	 * an instance that performed the fetch can set it, so other instances keep it null.
	 */
	private String[] erreur;

	private String headerTxtColor;
	private String bodyTxtColor;
	private String bodyColor;

	/**
	 * Percentage font size for the data cells, 100 when "tailleTexte" is absent.
	 */
	private int tailleTexte;

	public ContenuFicheVehiculesAbusifs(JSONObject json)
	{
		headerTxtColor = "#000000";
		bodyTxtColor = "#000000";
		bodyColor = "#FFFFFF";

		JSONObject jCouleurs = json.optJSONObject("couleurs");
		tailleTexte = json.optInt("tailleTexte", 100);
		if(jCouleurs != null)
		{
			headerTxtColor = jCouleurs.optString("headerTxtColor", headerTxtColor);
			bodyTxtColor = jCouleurs.optString("bodyTxtColor", bodyTxtColor);
			bodyColor = jCouleurs.optString("bodyColor", bodyColor);
		}

		// The shared list works as a cache across instances: only a construction that finds it
		// null calls the web service, and later ones reuse it.
		if(Constants.listeFichesVehiculesAbusifs == null)
		{
			JSONArray jAbusifs = null;

			try
			{
				jAbusifs = WS.getFichesVehiculesAbusifs(Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
				System.out.println(jAbusifs);

				if(jAbusifs != null && jAbusifs.length() > 0)
				{
					// The list is only created when at least one entry came back, so an empty or
					// missing "liste" leaves it null and the next construction fetches again.
					Constants.listeFichesVehiculesAbusifs = new ArrayList<FicheVehiculeAbusif>();
					for(int i = 0; i < jAbusifs.length(); i++)
					{
						Constants.listeFichesVehiculesAbusifs.add(new FicheVehiculeAbusif(jAbusifs.optJSONObject(i)));
					}

					if(Constants.listeFichesVehiculesAbusifs.size() == 0)
					{
						erreur = new String[]
						{
							"La liste des véhicules abusifs est vide", ""
						};
					}
					// Collections.sort orders entries by FicheVehiculeAbusif's own Comparable
					// ordering.
					Collections.sort(Constants.listeFichesVehiculesAbusifs);
				}
			}
			catch(JSONException | CommandeException e)
			{
				// On a service or JSON failure, the message for the resource-retrieval code is
				// kept here so that getHtml can display it.
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}

			// Called after every fetch attempt, passing null when no error was recorded.
			TimersManager.refreshAbusifsHtml(erreur);
		}
	}

	@Override
	public String getHtml()
	{
		StringBuffer sb = new StringBuffer();

		// The random suffix gives each rendered block its own id so the style rules below apply
		// only to it; for example, 0.12345 × 100000 rounds to abusifs_container_12345.
		String id = "abusifs_container_" + Math.round(Math.random() * 100000.0);

		sb.append("<style>\n");

		sb.append("#" + id + " { background-color : " + bodyColor + "; }\n");
		sb.append("#" + id + " .vision-table-title { color : " + headerTxtColor + "; }\n");
		sb.append("#" + id + " { color : " + bodyTxtColor + "; }\n");
		sb.append("#" + id + " .vision-table-data { font-size : " + tailleTexte + "%; }\n");

		sb.append("</style>\n");

		sb.append("<div id=\"" + id + "\" class=\"scrollingContainer\">\n");
		sb.append("<div class=\"scrollingContent\">\n");
		sb.append("<table class=\"vision-table-data abusifs_table vision-liste\">\n");

		if(Constants.listeFichesVehiculesAbusifs != null && Constants.listeFichesVehiculesAbusifs.size() > 0)
		{
			sb.append("<tr class=\"vision-table-title\">\n");
			sb.append("<th colspan=\"6\">Liste des véhicules abusifs</th>");
			sb.append("</tr>");
			sb.append("<tr class=\"vision-table-title\">\n");
			sb.append("<th>Date</th>");
			sb.append("<th>Immatriculation</th>");
			sb.append("<th>Marque</th>");
			sb.append("<th>Modele</th>");
			sb.append("<th>Adresse</th>");
			sb.append("<th>Responsable</th>");
			sb.append("</tr>");

			for(FicheVehiculeAbusif abusif : Constants.listeFichesVehiculesAbusifs)
			{
				String abusifTemplate = null;
				try
				{
					// The template is read again for every row and is expected to hold the $$
					// placeholders; if reading fails, that row is simply left out.
					abusifTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateAbusifsTableau.html"));
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

				if(abusifTemplate != null)
				{
					// A missing date shows as "N/A", and other dates use the shared date-time
					// format.
					String strDate = (abusif.getDate() == null ? "N/A" : Constants.DATE_TIME_FORMAT.format(abusif.getDate()));

					abusifTemplate = abusifTemplate.replace("$$DATE", strDate);
					// Each value is escaped before substitution so that characters such as < in a
					// field display as text rather than becoming markup.
					abusifTemplate = abusifTemplate.replace("$$IMMATRICULATION", echappeHtml(abusif.getImmatriculation()));
					abusifTemplate = abusifTemplate.replace("$$MARQUE", echappeHtml(abusif.getMarque()));
					abusifTemplate = abusifTemplate.replace("$$MODELE", echappeHtml(abusif.getModele()));
					abusifTemplate = abusifTemplate.replace("$$ADRESSE", echappeHtml(abusif.getAdresse().toString()));
					abusifTemplate = abusifTemplate.replace("$$RESPONSABLE", echappeHtml(abusif.getResponsable()));

					sb.append(abusifTemplate);
				}
			}
		}
		else
		{
			if(Constants.listeFichesVehiculesAbusifs != null && Constants.listeFichesVehiculesAbusifs.size() == 0)
			{
				sb.append("<tr class=\"vision-centre-container\">\n");
				sb.append("<td>\n");
				sb.append("<p class=\"vision-centre-contenu\">Aucun véhicule abusif à afficher</p>\n");
				sb.append("</td>\n");
				sb.append("</tr>\n");
			}
			else
			{
				// A null list without a recorded error gets the same empty message. This happens
				// when the service returned no entries, or when this instance did not do the
				// fetch.
				if(Constants.listeFichesVehiculesAbusifs == null && erreur == null)
				{
					sb.append("<tr class=\"vision-centre-container\">\n");
					sb.append("<td>\n");
					sb.append("<p class=\"vision-centre-contenu\">Aucun véhicule abusif à afficher</p>\n");
					sb.append("</td>\n");
					sb.append("</tr>\n");
				}
				else
				{
					// A null list with an error shows both lines of the message, separated by a
					// line break.
					if(erreur != null)
					{
						sb.append("<tr class=\"vision-centre-container\">\n");
						sb.append("<td>\n");
						sb.append("<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n");
						sb.append("</td>\n");
						sb.append("</tr>\n");
					}
				}
			}
		}

		sb.append("</table>\n");
		sb.append("</div>\n");
		sb.append("</div>\n");

		return sb.toString();
	}

	/**
	 * Replaces &, <, >, " and ' with their entities and copies every other character unchanged;
	 * for example, "A&B" becomes "A&amp;B". A null input returns null.
	 */
	private static String echappeHtml(String texte)
	{
		if(texte == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(texte.length());
		for(int i = 0; i < texte.length(); i++)
		{
			char c = texte.charAt(i);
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
