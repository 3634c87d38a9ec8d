/*
 * Renders the "main courante" records (MC objects) as an HTML fragment, either as table rows or as
 * one detailed card per record. The constructor reads display options and colours from JSON and,
 * only while the shared Constants.listeMCs is null, fetches the list from the web service, sorts
 * it and passes any error to TimersManager.refreshMCHtml. getHtml reads that shared list rather
 * than a copy, so every instance renders whatever list is stored there at that moment.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContenuMC implements Contenu
{
	/**
	 * Two-part message shown in place of the list; getHtml prints element 0 and element 1
	 * separated by a line break. Stays null on success or when this instance did not fetch.
	 */
	private String[] erreur;

	/**
	 * True selects templateMCTableau.html under a 7-column header; false selects templateMC.html
	 * with exposé and documents.
	 */
	private boolean liste;
	private boolean afficheDocuments;
	private boolean afficheCommentairesDocuments;
	private String headerTxtColor;
	private String bodyTxtColor;
	private String bodyColor;

	/**
	 * Font size of the data table as a percentage, 100 by default.
	 */
	private int tailleTexte;

	public ContenuMC(JSONObject json)
	{
		liste = json.optBoolean("liste", false);
		afficheDocuments = json.optBoolean("documents", true);
		afficheCommentairesDocuments = json.optBoolean("commentairesDocuments", false);
		tailleTexte = json.optInt("tailleTexte", 100);

		headerTxtColor = "#000000";
		bodyTxtColor = "#000000";
		bodyColor = "#FFFFFF";

		JSONObject jCouleurs = json.optJSONObject("couleurs");
		if(jCouleurs != null)
		{
			headerTxtColor = jCouleurs.optString("headerTxtColor", headerTxtColor);
			bodyTxtColor = jCouleurs.optString("bodyTxtColor", bodyTxtColor);
			bodyColor = jCouleurs.optString("bodyColor", bodyColor);
		}

		// Only the first instance to find the shared list null calls the service. A null or empty
		// "liste" array leaves it null, which getHtml shows as "Aucune main courante à afficher".
		if(Constants.listeMCs == null)
		{
			JSONArray jMCs = null;

			try
			{
				jMCs = WS.getMC(Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");

				if(jMCs != null && jMCs.length() > 0)
				{
					Constants.listeMCs = new ArrayList<MC>();
					for(int i = 0; i < jMCs.length(); i++)
					{
						Constants.listeMCs.add(new MC(jMCs.optJSONObject(i)));
					}

					if(Constants.listeMCs.size() == 0)
					{
						erreur = new String[]
						{
							"La liste des mains courantes est vide", ""
						};
					}
					Collections.sort(Constants.listeMCs);
				}
			}
			catch(JSONException | CommandeException e)
			{
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}

			// Called whether the fetch succeeded or not, with erreur null on success.
			TimersManager.refreshMCHtml(erreur);
		}
	}

	@Override
	public String getHtml()
	{
		StringBuffer sb = new StringBuffer();

		// Random suffix (0 to 100000, e.g. mc_container_4213) scopes the style rules below to this
		// block, so several MC blocks on one page can keep their own colours.
		String id = "mc_container_" + Math.round(Math.random() * 100000.0);

		sb.append("<style>\n");

		sb.append("#" + id + " { background-color : " + bodyColor + "; }\n");
		sb.append("#" + id + " .vision-table-title { color : " + headerTxtColor + "; }\n");
		sb.append("#" + id + " { color : " + bodyTxtColor + "; }\n");
		sb.append("#" + id + " .vision-table-data { font-size : " + tailleTexte + "%; }\n");

		sb.append("</style>\n");

		sb.append("<div id=\"" + id + "\" class=\"scrollingContainer\">\n");
		sb.append("<div class=\"scrollingContent\">\n");

		// Classes are added for liste=true and for documents or document comments being off; with
		// defaults the table gets only " vision-mc-no-comms-documents".
		String isListe = (liste ? " vision-liste" : "");
		String docs = (afficheDocuments ? "" : " vision-mc-no-documents");
		String commentairesDocs = (afficheCommentairesDocuments ? "" : " vision-mc-no-comms-documents");

		sb.append("<table class=\"vision-table-data mc_table" + isListe + docs + commentairesDocs + "\">\n");

		if(Constants.listeMCs != null && Constants.listeMCs.size() > 0)
		{
			if(liste)
			{
				sb.append("<tr class=\"vision-table-title\">\n");
				sb.append("<th colspan=\"7\">Liste des mains courantes</th>\n");
				sb.append("</tr>\n");
				sb.append("<tr class=\"vision-table-title\">\n");
				sb.append("<th>Identifiant</th>\n");
				sb.append("<th>Date</th>\n");
				sb.append("<th>Origine</th>\n");
				sb.append("<th>Registre</th>\n");
				sb.append("<th>Nature des faits</th>\n");
				sb.append("<th>Responsable</th>\n");
				sb.append("<th>Adresse</th>\n");
				sb.append("</tr>");
			}

			for(MC mc : Constants.listeMCs)
			{
				String mcTemplate = null;
				try
				{
					if(liste)
					{
						// The template is read from disk once per record; if reading fails that
						// record is skipped, leaving only the stack trace.
						mcTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateMCTableau.html"));
					}
					else
					{
						mcTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateMC.html"));
					}

				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

				if(mcTemplate != null)
				{
					// Plain-text fields are HTML-escaped before substitution; the date uses the
					// shared DATE_TIME_FORMAT.
					mcTemplate = mcTemplate.replace("$$IDENTIFIANT", echappeHtml(mc.getIdentifiant()));
					mcTemplate = mcTemplate.replace("$$DATE", Constants.DATE_TIME_FORMAT.format(mc.getDate()));
					mcTemplate = mcTemplate.replace("$$RESPONSABLE", echappeHtml(mc.getResponsable()));
					mcTemplate = mcTemplate.replace("$$ADRESSE", echappeHtml(mc.getAdresse().toString()));
					mcTemplate = mcTemplate.replace("$$ORIGINE", echappeHtml(mc.getOrigine()));
					mcTemplate = mcTemplate.replace("$$REGISTRE", echappeHtml(mc.getRegistre()));
					mcTemplate = mcTemplate.replace("$$NATURE_FAITS", echappeHtml(mc.getNatureFait()));
					if(!liste)
					{
						// The exposé goes through TimersManager.echappeExposeFaits instead of
						// echappeHtml.
						mcTemplate = mcTemplate.replace("$$EXPOSE_FAITS", TimersManager.echappeExposeFaits(mc.getExposeFaits()));

						List<Document> documents = mc.getDocuments();

						// Documents show only when enabled and present; otherwise $$SHOW_DOCUMENTS
						// hides the container with display:none and $$DOCUMENTS becomes empty.
						if(afficheDocuments && documents != null && documents.size() > 0)
						{
							StringBuffer sbDocs = new StringBuffer();

							sbDocs.append("<div class=\"vision-mc-documents-container\">\n<ul>\n");

							for(Document document : documents)
							{
								sbDocs.append("<li>\n");
								sbDocs.append("<img src=\"./cache/" + document.getId() + "\" />\n");

								if(afficheCommentairesDocuments)
								{
									sbDocs.append("<p class=\"vision-comms-documents\">" + (document.getCommentaires() == null ? "" : echappeHtml(document.getCommentaires())) + "</p>\n");
								}

								sbDocs.append("</li>\n");
							}

							sbDocs.append("</ul>\n</div>\n");

							mcTemplate = mcTemplate.replace("$$SHOW_DOCUMENTS", "");
							mcTemplate = mcTemplate.replace("$$DOCUMENTS", sbDocs.toString());
						}
						else
						{
							mcTemplate = mcTemplate.replace("$$SHOW_DOCUMENTS", "style=\"display:none;\"");
							mcTemplate = mcTemplate.replace("$$DOCUMENTS", "");
						}
					}

					sb.append(mcTemplate);

					if(!liste)
					{
						// Adds a rule between cards but not after the last, found by comparing the
						// record's index with size - 1.
						if(Constants.listeMCs.indexOf(mc) != Constants.listeMCs.size() - 1)
						{
							sb.append("<tr><td><hr /></td></tr>");
						}
					}
				}
			}
		}
		else
		{
			// Reached when the list is null or empty: an empty list, or a null list with no error,
			// shows the "no record" message; a null list with an error shows the error.
			if(Constants.listeMCs != null && Constants.listeMCs.size() == 0)
			{
				sb.append("<tr class=\"vision-centre-container\">\n");
				sb.append("<td>\n");
				sb.append("<p class=\"vision-centre-contenu\">Aucune main courante à afficher</p>\n");
				sb.append("</td>\n");
				sb.append("</tr>\n");
			}
			else
			{
				if(Constants.listeMCs == null && erreur == null)
				{
					sb.append("<tr class=\"vision-centre-container\">\n");
					sb.append("<td>\n");
					sb.append("<p class=\"vision-centre-contenu\">Aucune main courante à afficher</p>\n");
					sb.append("</td>\n");
					sb.append("</tr>\n");
				}
				else
				{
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
	 * Replaces the five HTML-special characters & < > " ' with entities, so "a<b & c" becomes
	 * "a&lt;b &amp; c"; null in gives null out.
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
