package com.telroren.logipolVision.traitement;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.VisionLauncher;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.objets.Activite;
import com.telroren.logipolVision.objets.Document;
import com.telroren.logipolVision.objets.FPS;
import com.telroren.logipolVision.objets.FicheVehiculeAbusif;
import com.telroren.logipolVision.objets.Localisation;
import com.telroren.logipolVision.objets.MC;
import com.telroren.logipolVision.objets.OTV;
import com.telroren.logipolVision.objets.PV;
import com.telroren.logipolVision.util.DateUtil;
import com.telroren.logipolVision.util.FileUtil;
import com.telroren.logipolVision.util.ListeCodesErreurs;
import com.telroren.logipolVision.util.VisionToolkit;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules the periodic background work. Each setter cancels its previous Timer and starts a new
 * one. The fetch tasks publish their lists into Constants, then write HTML fragments as {"data":
 * html} JSON files under DIR_WORK. Every Timer has its own thread, so tasks of different kinds run
 * concurrently.
 */
public class TimersManager {

	private static Timer timerCheckUpdate = null;
	/**
	 * Lance un traitement quotidien permettant de tester la date de derniere
	 * mise a jour de l'application et d'appliquer les eventuelles mises a jour
	 * disponibles
	 */
	public static void setTimerCheckUpdate() {
		Calendar today = Calendar.getInstance();
		// Si aucune date definie
		if (Constants.DATE_MAJ_AUTO == null) {
			// On tire une heure et une minute au hasard entre 0:00 et 2:00
			int hour = 0 + (int) (Math.random() * (2));
			int minutes = 0 + (int) (Math.random() * (60));
			// On positionne sur l'heure et les minutes
			today.set(Calendar.HOUR_OF_DAY, hour);
			today.set(Calendar.MINUTE, minutes);
			// On definit qu'aucune seconde ne seront definies
			today.set(Calendar.SECOND, 0);
			// On positionne sur le lendemain
			today.add(Calendar.DATE, 1);
			// Saved so that the same hour and minute are reused after a restart. Only the hour and
			// minute of DATE_MAJ_AUTO are read back below; its date part is ignored.
			Constants.DATE_MAJ_AUTO = today.getTime();
			Constants.saveConfig();
		} else {
			// On positionne sur l'heure et les minutes
			today.set(Calendar.HOUR_OF_DAY, Constants.DATE_MAJ_AUTO.getHours());
			today.set(Calendar.MINUTE, Constants.DATE_MAJ_AUTO.getMinutes());
			// On definit qu'aucune seconde ne seront definies
			today.set(Calendar.SECOND, 0);
			// On positionne sur le lendemain
			today.add(Calendar.DATE, 1);
		}
		// On stoppe le Timer s'il existe deja
		if (timerCheckUpdate != null) {
			// A cancelled Timer cannot be scheduled again, so a new one is created each time.
			// Calling this method twice replaces the schedule rather than adding a second daily
			// run.
			timerCheckUpdate.cancel();
		}
		// On cree le timer et on lance le timer
		timerCheckUpdate = new Timer();
		// The first run is tomorrow at the stored hour and minute, so the delay is always
		// positive, between a few minutes and about 48 hours. The milliseconds of the current time
		// are kept because MILLISECOND is never reset. Example: at 15:30:12.345 with a stored time
		// of 1:17, the first run is tomorrow at 01:17:00.345, a delay of 35,208,000 ms. Later runs
		// repeat every 86,400,000 ms. schedule is fixed-delay, so each run is timed from when the
		// previous one actually ran.
		timerCheckUpdate.schedule(new CheckUpdateTask(), today.getTimeInMillis() - new Date().getTime(), TimeUnit.MILLISECONDS
				.convert(1, TimeUnit.DAYS));
	}

	/**
	 * Controleur lance quotidiennement permettant de tester la date de mise
	 * jour de l'application
	 */
	private static class CheckUpdateTask extends TimerTask {

		@Override
		public void run() {
			// On refraichit le Token
			if ((Constants.EXP_TOKEN != null) && !Constants.EXP_TOKEN.equals(new Date()) && !Constants.EXP_TOKEN.before(new Date())) {
				// Si le token n'est pas encore expire
			} else {
				// Si le token est expire, on le remplace
				WS.getToken();
			}
			// Only CommandeException is caught. Any other exception leaving run() ends this
			// Timer's thread, and later daily runs stop until setTimerCheckUpdate is called again.
			try {
				// On appelle le WS permettant de tester les mises a jour
				WS.checkUpdate();
			} catch (CommandeException e) {
				e.printStackTrace();
			}
		}
	}

	private static Timer timerCheckConfig = null;
	/**
	 * Lance un traitement toutes les 10 minutes permettant de tester si la
	 * configuration a ete modifiee
	 */
	public static void setTimerCheckConfig() {
		// On stoppe le Timer s'il existe deja
		if (timerCheckConfig != null) {
			timerCheckConfig.cancel();
		}
		// On cree le timer et on lance le timer
		timerCheckConfig = new Timer();
		// 10 * 60 * 1000 = 600,000 ms. The first check waits a full ten minutes instead of running
		// at start-up.
		timerCheckConfig.schedule(new CheckConfigTask(), 10 * 60 * 1000, 10 * 60 * 1000);
	}

	/**
	 * Controleur lance periodiquement permettant de rafraichir Vision si la
	 * configuration est plus recente
	 */
	private static class CheckConfigTask extends TimerTask {

		@Override
		public void run() {
			try {
				// On interroge le WS pour connaitre le TS de derniere configuration
				JSONObject jRetour = WS.checkTSConfig(Constants.CODE_CLIENT);
				// Si le TS est plus recent
				if (jRetour.optLong("tsConfig") > Constants.TS_CONFIG) {
					// On rafraichit Vision
					VisionLauncher.rafraichitVision();
				}
			} catch (CommandeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Le {@link Timer} de suivi de rafraichissement des mains courantes
	 */
	private static Timer timerMC = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement des mains courantes
	 * depuis le webservice
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitMC() {
		// On stoppe le timer s'il existe deja
		if (timerMC != null) {
			timerMC.cancel();
		}
		timerMC = new Timer();
		// 3 * 60 * 1000 = 180,000 ms between fetches, with the first one three minutes after
		// scheduling. The activity, OTV, PV, FPS and abusif timers use the same period.
		timerMC.schedule(new GetMCs(), 3 * 60 * 1000, 3 * 60 * 1000);
	}

	/**
	 * Controleur lance a rythme periodique, permettant de charger les Mains
	 * courantes depuis le webservice
	 */
	private static class GetMCs extends TimerTask {

		@Override
		public void run() {

			JSONArray jMCs = null;
			String[] erreur = null;
			// On interroge le WebServices afin de recuperer la liste des mains courantes
			try {
				jMCs = WS.getMC(Constants.CODE_CLIENT ,Constants.TOKEN).optJSONArray("liste");
				// When "liste" is absent or is not an array, optJSONArray gives null. The
				// published list is then left unchanged, erreur stays null, and the page is
				// rebuilt from the previous list.
				if (jMCs != null) {
					List<MC> listeMCs = new ArrayList<MC>();
					for (int i=0; i<jMCs.length(); i++) {
						listeMCs.add(new MC(jMCs.optJSONObject(i)));
					}
					// The empty list is still published below. refreshMCHtml tests size()==0
					// before it tests erreur, so this text is never displayed. The generic "Aucune
					// main courante" row is shown instead.
					if (listeMCs.size()==0) {
						erreur = new String[] { "La liste des mains courantes est vide", "" };
					}
					// Tri de la liste
					Collections.sort(listeMCs);
					// La liste n'est publiée qu'une fois remplie et triée : le timer de la carte la parcourt
					Constants.listeMCs = listeMCs;
				}
			} catch (Exception e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			refreshMCHtml(erreur);
		}
	}

	/**
	 * Convertit un texte brut en texte affichable dans une page HTML
	 */
	public static String echappeHtml(String texte) {
		// Null in gives null out. Every caller passes the result straight to String.replace, which
		// throws NullPointerException on a null replacement. Each field used here must therefore
		// be non-null or guarded first, as at 288.
		if (texte == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(texte.length());
		// A single pass over the characters means the entities it produces are never escaped
		// again. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
		for (char c : texte.toCharArray()) {
			switch (c) {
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

	/**
	 * Comme echappeHtml, pour l'exposé des faits dont les retours à la ligne sont déjà des <br />
	 */
	public static String echappeExposeFaits(String texte) {
		// Only the exact text "<br />" is restored after escaping. "<br>" or "<BR/>" stay escaped,
		// and so does every other tag. Example: "x<br />y<b>" becomes "x<br />y&lt;b&gt;". A null
		// texte throws NullPointerException here, because echappeHtml returns null.
		return echappeHtml(texte).replace("&lt;br /&gt;", "<br />");
	}

	/**
	 * Builds three fragments from Constants.listeMCs: detail with documents, detail without
	 * documents, and a table. It can be called with a null erreur to redraw from the current list.
	 */
	public static void refreshMCHtml(String[] erreur) {
		
		try {
			// This is a private copy because SimpleDateFormat is not thread-safe. Each Timer runs
			// its tasks on its own thread, so several refresh methods can format dates at the same
			// moment.
			SimpleDateFormat sdfMC = (SimpleDateFormat) Constants.DATE_TIME_FORMAT.clone();
			String newDataMc = "";
			String newDataMcNoDocs = "";
			String newDataMcListe = "";
			// The order of these branches decides what is shown. A non-empty list gives the table.
			// An empty list gives "Aucune" even when erreur is set. A null list without an error
			// gives the same message. The error text appears only while no list has ever been
			// published. A failed fetch therefore leaves the last good list on screen.
			if ((Constants.listeMCs != null) && (Constants.listeMCs.size() > 0)) {

				// On initialise l'en-tete de la table des MC
				String headerMc = "<tr class=\"vision-table-title\">";
				// Each colspan must equal the number of <th> cells in the second header row, which
				// is 7 here. The other tables follow the same rule: 6 for activities, 5 for OTV, 7
				// for PV, 6 for FPS and 6 for abusifs.
				headerMc += "<th colspan=\"7\">Liste des mains courantes</th>";
				headerMc += "</tr>";
				headerMc += "<tr class=\"vision-table-title\">";
				headerMc += "<th>Identifiant</th>";
				headerMc += "<th>Date</th>";
				headerMc += "<th>Origine</th>";
				headerMc += "<th>Registre</th>";
				headerMc += "<th>Nature des faits</th>";
				headerMc += "<th>Responsable</th>";
				headerMc += "<th>Adresse</th>";
				headerMc += "</tr>";
				newDataMcListe += headerMc;
				
				for (MC mc : Constants.listeMCs) {
					String mcTemplate = null;
					String mcTemplateNoDocs = null;
					String mcListeTemplate = null;
					try {
						// Both templates are read from disk again for every MC, so edits to the
						// HTML files take effect at the next refresh. The list template is read
						// first. An IOException on either read leaves mcTemplate null, and that MC
						// is left out of all three outputs.
						mcListeTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateMCTableau.html"));
						mcTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateMC.html"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (mcTemplate != null) {
						// identifiant
						mcTemplate = mcTemplate.replace("$$IDENTIFIANT", echappeHtml(mc.getIdentifiant()));
						// date
						mcTemplate = mcTemplate.replace("$$DATE", sdfMC.format(mc.getDate()));
						// responsable
						mcTemplate = mcTemplate.replace("$$RESPONSABLE", echappeHtml(mc.getResponsable()));
						// adresse
						mcTemplate = mcTemplate.replace("$$ADRESSE", echappeHtml(mc.getAdresse().toString()));
						// origine
						mcTemplate = mcTemplate.replace("$$ORIGINE", echappeHtml(mc.getOrigine()));
						// Registre
						mcTemplate = mcTemplate.replace("$$REGISTRE", echappeHtml(mc.getRegistre()));
						// Nature des faits
						mcTemplate = mcTemplate.replace("$$NATURE_FAITS", echappeHtml(mc.getNatureFait()));
						// Expose des faits
						mcTemplate = mcTemplate.replace("$$EXPOSE_FAITS", echappeExposeFaits(mc.getExposeFaits()));
						// Observations
						mcTemplate = mcTemplate.replace("$$OBSERVATIONS", echappeHtml(mc.getObservations()));
						// Expose des faits
						mcTemplate = mcTemplate.replace("$$EXPOSE_FAITS", echappeHtml(mc.getExposeFaits()));
						// Contenu sans les documents
						mcTemplateNoDocs = mcTemplate.replace("$$DOCUMENTS", "");
						// Documents
						newDataMcNoDocs += mcTemplateNoDocs;
						// A null or empty document list hides the document block and clears its
						// marker.
						List<Document> documents = mc.getDocuments();
						if ((documents != null) && (documents.size()>0)) {
							StringBuffer sbDocs = new StringBuffer();
							sbDocs.append("<div class=\"vision-mc-documents-container\">\n");
							sbDocs.append("<ul>\n");
							for (Document document : documents) {
								sbDocs.append("<li>\n");
								// The image is referenced by relative path under ./cache/, named
								// by the document id. This method only writes the reference.
								sbDocs.append("<img src=\"./cache/" + echappeHtml(String.valueOf(document.getId())) + "\" />\n");
								sbDocs.append("<p class=\"vision-comms-documents\">" + (document.getCommentaires()==null ? "" : echappeHtml(document.getCommentaires())) + "</p>\n");
								sbDocs.append("</li>\n");
							}
							sbDocs.append("</ul>\n");
							sbDocs.append("</div>\n");
							// The marker becomes either nothing or an inline style that hides the
							// block. The template must place $$SHOW_DOCUMENTS where an attribute
							// is allowed.
							mcTemplate = mcTemplate.replace("$$SHOW_DOCUMENTS", "");
							mcTemplate = mcTemplate.replace("$$DOCUMENTS", sbDocs.toString());
						} else {
							mcTemplate = mcTemplate.replace("$$SHOW_DOCUMENTS", "style=\"display:none;\"");
							mcTemplate = mcTemplate.replace("$$DOCUMENTS", "");
						}
						newDataMc += mcTemplate;
						// Separateur entre deux mains courantes
						if (Constants.listeMCs.indexOf(mc) != Constants.listeMCs.size()-1) {
							newDataMc += "<tr><td><hr /></td></tr>";
						}
						
						// Liste
						mcListeTemplate = mcListeTemplate.replace("$$IDENTIFIANT", echappeHtml(mc.getIdentifiant()));
						mcListeTemplate = mcListeTemplate.replace("$$DATE", sdfMC.format(mc.getDate()));
						mcListeTemplate = mcListeTemplate.replace("$$RESPONSABLE", echappeHtml(mc.getResponsable()));
						mcListeTemplate = mcListeTemplate.replace("$$ADRESSE", echappeHtml(mc.getAdresse().toString()));
						mcListeTemplate = mcListeTemplate.replace("$$ORIGINE", echappeHtml(mc.getOrigine()));
						mcListeTemplate = mcListeTemplate.replace("$$REGISTRE", echappeHtml(mc.getRegistre()));
						mcListeTemplate = mcListeTemplate.replace("$$NATURE_FAITS", echappeHtml(mc.getNatureFait()));
						newDataMcListe += mcListeTemplate;
						
					}
				}
			} else if ((Constants.listeMCs != null) && (Constants.listeMCs.size() == 0)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucune main courante à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataMc += sansRessource;
				newDataMcListe += sansRessource;
			} else if ((Constants.listeMCs == null) && (erreur == null)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucune main courante à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataMc += sansRessource;
				newDataMcListe += sansRessource;
			} else if (erreur != null) {
				// On affiche les erreurs au centre de la page
				String erreurMessage = "<tr class=\"vision-centre-container\">\n";
				erreurMessage += "<td>\n";
				// erreur[0] and erreur[1] are inserted without echappeHtml, so they must already
				// be valid HTML. The array must hold at least two elements; those built in the
				// fetch tasks hold exactly two.
				erreurMessage += "<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n";
				erreurMessage += "</td>\n";
				erreurMessage += "</tr>\n";
				newDataMc += erreurMessage;
				newDataMcListe += erreurMessage;
			}
			// All three files are rewritten on every refresh, including the empty and error cases.
			// dataMcNoDocs.json holds an empty string unless at least one MC was rendered, because
			// newDataMcNoDocs is only filled inside the loop.
			JSONObject jData = new JSONObject();
			jData.put("data", newDataMc);
			File file = new File(Constants.DIR_WORK + "/dataMc.json");
			FileUtil.serializeJSON(file, jData);
			JSONObject jDataNoDocs = new JSONObject();
			jDataNoDocs.put("data", newDataMcNoDocs);
			File fileNoDocs = new File(Constants.DIR_WORK + "/dataMcNoDocs.json");
			FileUtil.serializeJSON(fileNoDocs, jDataNoDocs);

			// On écrit les résultats de la liste
			JSONObject jDataListe = new JSONObject();
			jDataListe.put("data", newDataMcListe);
			File fileListe = new File(Constants.DIR_WORK + "/dataMcListe.json");
			FileUtil.serializeJSON(fileListe, jDataListe);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Le {@link Timer} de suivi de rafraichissement des activites
	 */
	private static Timer timerActivite = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement des activites
	 * depuis le webservice
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitActivite() {
		// On stoppe le timer s'il existe deja
		if (timerActivite != null) {
			timerActivite.cancel();
		}
		timerActivite = new Timer();
		timerActivite.schedule(new GetActivites(), 3 * 60 * 1000, 3 * 60 * 1000);
	}

	/**
	 * Controleur lance a rythme periodique, permettant de charger les
	 * activites depuis le webservice
	 */
	private static class GetActivites extends TimerTask {

		@Override
		public void run() {

			JSONArray jActivites = null;
			String[] erreur = null;
			// On interroge le WebServices afin de recuperer la liste des activites
			try {
				jActivites = WS.getActivite(Constants.CODE_CLIENT ,Constants.TOKEN).optJSONArray("liste");
				if (jActivites != null) {
					List<Activite> listeActivites = new ArrayList<Activite>();
					for (int i=0; i<jActivites.length(); i++) {
						listeActivites.add(new Activite(jActivites.optJSONObject(i)));
					}
					if (listeActivites.size()==0) {
						erreur = new String[] { "La liste des activités est vide", "" };
					}
					Collections.sort(listeActivites);
					// La liste n'est publiée qu'une fois remplie et triée : le timer de la carte la parcourt
					Constants.listeActivites = listeActivites;
				}
			} catch (Exception e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			refreshActiviteHtml(erreur);
		}
	}

	public static void refreshActiviteHtml(String[] erreur) {
		
		try {
			String newDataActivite = "";
			String newDataActiviteListe = "";
			if ((Constants.listeActivites != null) && (Constants.listeActivites.size() > 0)) {

				// En-tete de la table des activités
				String headerActivites = "<tr class=\"vision-table-title\">";
				headerActivites += "<th colspan=\"6\">Liste des activités</th>";
				headerActivites += "</tr>";
				headerActivites += "<tr class=\"vision-table-title\">";
				headerActivites += "<th>Identifiant</th>";
				headerActivites += "<th>Registre</th>";
				headerActivites += "<th>Type</th>";
				headerActivites += "<th>Responsable</th>";
				headerActivites += "<th>Durée</th>";
				headerActivites += "<th>Adresse</th>";
				headerActivites += "</tr>";
				newDataActiviteListe += headerActivites;
				
				for (Activite activite : Constants.listeActivites) {

					String activiteTemplate = null;
					String activiteListeTemplate = null;
					try {
						activiteTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateActivite.html"));
						activiteListeTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateActiviteTableau.html"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (activiteTemplate != null) {

						// Données descriptives de l'activité
						// Identifiant
						activiteTemplate = activiteTemplate.replace("$$IDENTIFIANT", echappeHtml(activite.getIdentifiant()));
						// Responsable
						activiteTemplate = activiteTemplate.replace("$$RESPONSABLE", echappeHtml(activite.getResponsable()));
						// Type
						activiteTemplate = activiteTemplate.replace("$$TYPE", echappeHtml(activite.getType()));
						// Adresse

						activiteTemplate = activiteTemplate.replace("$$ADRESSE", echappeHtml(activite.getAdresse().toString()));
						// Registre
						activiteTemplate = activiteTemplate.replace("$$REGISTRE", echappeHtml(activite.getRegistre()));
						// Durée
						activiteTemplate = activiteTemplate.replace("$$DUREE", DateUtil.getDureeEnHeureMinutes(activite.getDuree()));
						// Intervenants
						activiteTemplate = activiteTemplate.replace("$$INTERVENANTS", activite.getIntervenantsHtml());
						// Expose des faits
						activiteTemplate = activiteTemplate.replace("$$EXPOSE_FAITS", echappeExposeFaits(activite.getExposeFaits()));
						newDataActivite += activiteTemplate;
						// Separateur entre deux activites
						if (Constants.listeActivites.indexOf(activite) != Constants.listeActivites.size()-1) {
							newDataActivite += "<tr><td><hr /></td></tr>";
						}
						
						// Every row after the first hides its own <thead> with an inline style, so
						// column titles appear once. Only the literal "<thead>" with no attributes
						// matches. String.replace changes every occurrence in the row template.
						if (Constants.listeActivites.indexOf(activite) > 0)
						{
							activiteListeTemplate = activiteListeTemplate.replace("<thead>", "<thead style=\"display:none;\">");
						}
						
						// Liste des activités
						// Identifiant
						activiteListeTemplate = activiteListeTemplate.replace("$$IDENTIFIANT", echappeHtml(activite.getIdentifiant()));
						// Responsable
						activiteListeTemplate = activiteListeTemplate.replace("$$RESPONSABLE", echappeHtml(activite.getResponsable()));
						// Type
						activiteListeTemplate = activiteListeTemplate.replace("$$TYPE", echappeHtml(activite.getType()));
						// Adresse
						activiteListeTemplate = activiteListeTemplate.replace("$$ADRESSE", echappeHtml(activite.getAdresse().toString()));
						// Registre
						activiteListeTemplate = activiteListeTemplate.replace("$$REGISTRE", echappeHtml(activite.getRegistre()));
						// Durée
						activiteListeTemplate = activiteListeTemplate.replace("$$DUREE", DateUtil.getDureeEnHeureMinutes(activite.getDuree()));
						newDataActiviteListe += activiteListeTemplate;
					}
				}
			} else if ((Constants.listeActivites != null) && (Constants.listeActivites.size() == 0)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucune activité à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataActivite += sansRessource;
				newDataActiviteListe += sansRessource;
			} else if ((Constants.listeActivites == null) && (erreur == null)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucune activité à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataActivite += sansRessource;
				newDataActiviteListe += sansRessource;
			} else if (erreur != null) {
				// On affiche les erreurs au centre de la page
				String erreurMessage = "<tr class=\"vision-centre-container\">\n";
				erreurMessage += "<td>\n";
				erreurMessage += "<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n";
				erreurMessage += "</td>\n";
				erreurMessage += "</tr>\n";
				newDataActivite += erreurMessage;
				newDataActiviteListe += erreurMessage;
			}

			// Page "activite" descriptive
			JSONObject jData = new JSONObject();
			jData.put("data", newDataActivite);
			File file = new File(Constants.DIR_WORK + "/dataActivite.json");
			FileUtil.serializeJSON(file, jData);

			// Page "activites" liste
			// On écrit les résultats de la liste
			JSONObject jDataListe = new JSONObject();
			jDataListe.put("data", newDataActiviteListe);
			File fileListe = new File(Constants.DIR_WORK + "/dataActiviteListe.json");
			FileUtil.serializeJSON(fileListe, jDataListe);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Le {@link Timer} de suivi de rafraichissement des OTV
	 */
	private static Timer timerOtv = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement des OTV
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitOtv() {
		// On stoppe le timer s'il existe deja
		if (timerOtv != null) {
			timerOtv.cancel();
		}
		timerOtv = new Timer();
		timerOtv.schedule(new GetOtvs(), 3 * 60 * 1000, 3 * 60 * 1000);
	}

	/**
	 * Controleur lance a rythme periodique, permettant de charger les
	 * OTV depuis le webservice
	 */
	private static class GetOtvs extends TimerTask {

		@Override
		public void run() {

			JSONArray jOTVs = null;
			String[] erreur = null;
			// On interroge le WebServices afin de recuperer la liste des OTV
			try {
				jOTVs = WS.getOTV(Constants.CODE_CLIENT ,Constants.TOKEN).optJSONArray("liste");
				if (jOTVs != null) {
					List<OTV> listeOTVs = new ArrayList<OTV>();
					for (int i=0; i<jOTVs.length(); i++) {
						listeOTVs.add(new OTV(jOTVs.optJSONObject(i)));
					}
					if (listeOTVs.size()==0) {
						erreur = new String[] { "La liste des OTV est vide", "" };
					}
					Collections.sort(listeOTVs);
					// La liste n'est publiée qu'une fois remplie et triée : le timer de la carte la parcourt
					Constants.listeOTVs = listeOTVs;
				}
			} catch (Exception e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			refreshOtvHtml(erreur);
		}
	}

	public static void refreshOtvHtml(String[] erreur) {
		
		try {
			SimpleDateFormat sdfOTV = (SimpleDateFormat) Constants.DATE_TIME_FORMAT.clone();
			String newDataOTVListe = "";
			if ((Constants.listeOTVs != null) && (Constants.listeOTVs.size() > 0)) {

				// On initialise l'en-tete de la table des OTV
				String headerOtv = "<tr class=\"vision-table-title\">";
				headerOtv += "<th colspan=\"5\">Liste des OTV</th>";
				headerOtv += "</tr>";
				headerOtv += "<tr class=\"vision-table-title\">";
				headerOtv += "<th>Identifiant</th>";
				headerOtv += "<th>Nom</th>";
				headerOtv += "<th>Adresse</th>";
				headerOtv += "<th>Agent</th>";
				headerOtv += "<th>Passage</th>";
				headerOtv += "</tr>";
				newDataOTVListe += headerOtv;
				for (OTV otv : Constants.listeOTVs) {
					String otvListeTemplate = null;
					try {
						otvListeTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateOtvTableau.html"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (otvListeTemplate != null) {
						otvListeTemplate = otvListeTemplate.replace("$$IDENTIFIANT", echappeHtml(otv.getIdentifiant()));
						otvListeTemplate = otvListeTemplate.replace("$$NOM", echappeHtml(otv.getNom()));
						// A missing passage date is shown as "N/A" instead of going through
						// format.
						String strDatePassage = (otv.getDatePassage() == null ? "N/A" : sdfOTV.format(otv.getDatePassage()));
						otvListeTemplate = otvListeTemplate.replace("$$DATE_PASSAGE", strDatePassage);
						otvListeTemplate = otvListeTemplate.replace("$$AGENT", echappeHtml(otv.getAgent()));
						otvListeTemplate = otvListeTemplate.replace("$$ADRESSE", echappeHtml(otv.getAdresse().toString()));
						newDataOTVListe += otvListeTemplate;
					}
				}
			} else if ((Constants.listeOTVs != null) && (Constants.listeOTVs.size() == 0)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucune OTV à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataOTVListe += sansRessource;
			} else if ((Constants.listeOTVs == null) && (erreur == null)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucune OTV à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataOTVListe += sansRessource;
			} else if (erreur != null) {
				// On affiche les erreurs au centre de la page
				String erreurMessage = "<tr class=\"vision-centre-container\">\n";
				erreurMessage += "<td>\n";
				erreurMessage += "<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n";
				erreurMessage += "</td>\n";
				erreurMessage += "</tr>\n";
				newDataOTVListe += erreurMessage;
			}
			// On écrit les résultats de la liste
			JSONObject jDataListe = new JSONObject();
			jDataListe.put("data", newDataOTVListe);
			File fileListe = new File(Constants.DIR_WORK + "/dataOtvListe.json");
			FileUtil.serializeJSON(fileListe, jDataListe);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Le {@link Timer} de suivi de rafraichissement des PV
	 */
	private static Timer timerPv = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement des PV
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitPv() {
		// On stoppe le timer s'il existe deja
		if (timerPv != null) {
			timerPv.cancel();
		}
		timerPv = new Timer();
		timerPv.schedule(new GetPvs(), 3 * 60 * 1000, 3 * 60 * 1000);
	}

	/**
	 * Controleur lance a rythme periodique, permettant de charger les
	 * PV depuis le webservice
	 */
	private static class GetPvs extends TimerTask {

		@Override
		public void run() {

			JSONArray jPVs = null;
			String[] erreur = null;
			// On interroge le WebServices afin de recuperer la liste des PV
			try {
				jPVs = WS.getPV(Constants.CODE_CLIENT ,Constants.TOKEN).optJSONArray("liste");
				if (jPVs != null) {
					List<PV> listePVs = new ArrayList<PV>();
					for (int i=0; i<jPVs.length(); i++) {
						listePVs.add(new PV(jPVs.optJSONObject(i)));
					}
					if (listePVs.size()==0) {
						erreur = new String[] { "La liste des procès verbaux électroniques est vide", "" };
					}
					Collections.sort(listePVs);
					// La liste n'est publiée qu'une fois remplie et triée : le timer de la carte la parcourt
					Constants.listePVs = listePVs;
				}
			} catch (Exception e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			refreshPvHtml(erreur);
		}
	}

	public static void refreshPvHtml(String[] erreur) {
		
		try {
			SimpleDateFormat sdfPV = (SimpleDateFormat) Constants.DATE_TIME_FORMAT.clone();
			String newDataPvListe = "";
			if ((Constants.listePVs != null) && (Constants.listePVs.size() > 0)) {

				// On initialise l'en-tete de la table des PV
				String headerPv = "<tr class=\"vision-table-title\">";
				headerPv += "<th colspan=\"7\">Liste des procès verbaux électroniques</th>";
				headerPv += "</tr>";
				headerPv += "<tr class=\"vision-table-title\">";
				headerPv += "<th>Date</th>";
				headerPv += "<th>Natinf</th>";
				headerPv += "<th>Immatriculation</th>";
				headerPv += "<th>Marque</th>";
				headerPv += "<th>Adresse</th>";
				headerPv += "<th>Agent</th>";
				headerPv += "<th>Terminal</th>";
				headerPv += "</tr>";
				newDataPvListe += headerPv;
				for (PV pv : Constants.listePVs) {
					String pvListeTemplate = null;
					try {
						pvListeTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templatePvTableau.html"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (pvListeTemplate != null) {
						String strDate = (pv.getDate() == null ? "N/A" : sdfPV.format(pv.getDate()));
						pvListeTemplate = pvListeTemplate.replace("$$DATE", strDate);
						pvListeTemplate = pvListeTemplate.replace("$$NATINF", echappeHtml(pv.getNatinf()));
						pvListeTemplate = pvListeTemplate.replace("$$AGENT", echappeHtml(pv.getAgent()));
						pvListeTemplate = pvListeTemplate.replace("$$TERMINAL", echappeHtml(pv.getTerminal()));
						pvListeTemplate = pvListeTemplate.replace("$$ADRESSE", echappeHtml(pv.getAdresse().toString()));
						pvListeTemplate = pvListeTemplate.replace("$$IMMATRICULATION", echappeHtml(pv.getImmatriculation()));
						pvListeTemplate = pvListeTemplate.replace("$$MARQUE", echappeHtml(pv.getMarque()));
						newDataPvListe += pvListeTemplate;
					}
				}
			} else if ((Constants.listePVs != null) && (Constants.listePVs.size() == 0)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucun procès verbal électronique à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataPvListe += sansRessource;
			} else if ((Constants.listePVs == null) && (erreur == null)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucun procès verbal électronique à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataPvListe += sansRessource;
			} else if (erreur != null) {
				// On affiche les erreurs au centre de la page
				String erreurMessage = "<tr class=\"vision-centre-container\">\n";
				erreurMessage += "<td>\n";
				erreurMessage += "<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n";
				erreurMessage += "</td>\n";
				erreurMessage += "</tr>\n";
				newDataPvListe += erreurMessage;
			}
			// On écrit les résultats de la liste
			JSONObject jDataListe = new JSONObject();
			jDataListe.put("data", newDataPvListe);
			File fileListe = new File(Constants.DIR_WORK + "/dataPvListe.json");
			FileUtil.serializeJSON(fileListe, jDataListe);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Le {@link Timer} de suivi de rafraichissement des FPS (forfait post-stationnement)
	 */
	private static Timer timerFps = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement des FPS
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitFps() {
		// On stoppe le timer s'il existe deja
		if (timerFps != null) {
			timerFps.cancel();
		}
		timerFps = new Timer();
		timerFps.schedule(new GetFps(), 3 * 60 * 1000, 3 * 60 * 1000);
	}

	/**
	 * Controleur lance a rythme periodique, permettant de charger les
	 * FPS depuis le webservice
	 */
	private static class GetFps extends TimerTask {

		@Override
		public void run() {

			JSONArray jFPSs = null;
			String[] erreur = null;
			// On interroge le WebServices afin de recuperer la liste des FPS
			try {
				jFPSs = WS.getFPS(Constants.CODE_CLIENT ,Constants.TOKEN).optJSONArray("liste");
				if (jFPSs != null) {
					List<FPS> listeFPSs = new ArrayList<FPS>();
					for (int i=0; i<jFPSs.length(); i++) {
						listeFPSs.add(new FPS(jFPSs.optJSONObject(i)));
					}
					if (listeFPSs.size()==0) {
						erreur = new String[] { "La liste des forfaits post-stationnement est vide", "" };
					}
					Collections.sort(listeFPSs);
					// La liste n'est publiée qu'une fois remplie et triée : le timer de la carte la parcourt
					Constants.listeFPSs = listeFPSs;
				}
			} catch (Exception e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			refreshFpsHtml(erreur);
		}
	}

	public static void refreshFpsHtml(String[] erreur) {
		
		try {
			SimpleDateFormat sdfFPS = (SimpleDateFormat) Constants.DATE_TIME_FORMAT.clone();
			String newDataFpsListe = "";
			if ((Constants.listeFPSs != null) && (Constants.listeFPSs.size() > 0)) {

				// On initialise l'en-tete de la table des FPS
				String headerFps = "<tr class=\"vision-table-title\">";
				headerFps += "<th colspan=\"6\">Liste des forfaits post-stationnement</th>";
				headerFps += "</tr>";
				headerFps += "<tr class=\"vision-table-title\">";
				headerFps += "<th>Date</th>";
				headerFps += "<th>Immatriculation</th>";
				headerFps += "<th>Marque</th>";
				headerFps += "<th>Adresse</th>";
				headerFps += "<th>Agent</th>";
				headerFps += "<th>Terminal</th>";
				headerFps += "</tr>";
				newDataFpsListe += headerFps;
				
				for (FPS fps : Constants.listeFPSs) {
					String fpsListeTemplate = null;
					try {
						fpsListeTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateFpsTableau.html"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (fpsListeTemplate != null) {
						String strDate = (fps.getDate() == null ? "N/A" : sdfFPS.format(fps.getDate()));
						fpsListeTemplate = fpsListeTemplate.replace("$$DATE", strDate);
						fpsListeTemplate = fpsListeTemplate.replace("$$AGENT", echappeHtml(fps.getAgent()));
						fpsListeTemplate = fpsListeTemplate.replace("$$TERMINAL", echappeHtml(fps.getTerminal()));
						fpsListeTemplate = fpsListeTemplate.replace("$$ADRESSE", echappeHtml(fps.getAdresse().toString()));
						fpsListeTemplate = fpsListeTemplate.replace("$$IMMATRICULATION", echappeHtml(fps.getImmatriculation()));
						fpsListeTemplate = fpsListeTemplate.replace("$$MARQUE", echappeHtml(fps.getMarque()));
						newDataFpsListe += fpsListeTemplate;
					}
				}
			} else if ((Constants.listeFPSs != null) && (Constants.listeFPSs.size() == 0)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucun forfait post-stationnement à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataFpsListe += sansRessource;
			} else if ((Constants.listeFPSs == null) && (erreur == null)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucun forfait post-stationnement à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataFpsListe += sansRessource;
			} else if (erreur != null) {
				// On affiche les erreurs au centre de la page
				String erreurMessage = "<tr class=\"vision-centre-container\">\n";
				erreurMessage += "<td>\n";
				erreurMessage += "<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n";
				erreurMessage += "</td>\n";
				erreurMessage += "</tr>\n";
				newDataFpsListe += erreurMessage;
			}
			
			// On écrit les résultats de la liste
			JSONObject jDataListe = new JSONObject();
			jDataListe.put("data", newDataFpsListe);
			File fileListe = new File(Constants.DIR_WORK + "/dataFpsListe.json");
			FileUtil.serializeJSON(fileListe, jDataListe);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Le {@link Timer} de suivi de rafraichissement des vehicules abusifs
	 */
	private static Timer timerAbusifs = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement des vehicules abusifs
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitAbusifs() {
		// On stoppe le timer s'il existe deja
		if (timerAbusifs != null) {
			timerAbusifs.cancel();
		}
		timerAbusifs = new Timer();
		timerAbusifs.schedule(new GetAbusifs(), 3 * 60 * 1000, 3 * 60 * 1000);
	}

	/**
	 * Controleur lance a rythme periodique, permettant de charger les
	 * vehicules abusifs depuis le webservice
	 */
	private static class GetAbusifs extends TimerTask {

		@Override
		public void run() {

			JSONArray jAbusifs = null;
			String[] erreur = null;
			// On interroge le WebServices afin de recuperer la liste des vehicules abusifs
			try {
				jAbusifs = WS.getFichesVehiculesAbusifs(Constants.CODE_CLIENT ,Constants.TOKEN).optJSONArray("liste");
				if (jAbusifs != null) {
					List<FicheVehiculeAbusif> listeFichesVehiculesAbusifs = new ArrayList<FicheVehiculeAbusif>();
					for (int i=0; i<jAbusifs.length(); i++) {
						listeFichesVehiculesAbusifs.add(new FicheVehiculeAbusif(jAbusifs.optJSONObject(i)));
					}
					if (listeFichesVehiculesAbusifs.size()==0) {
						erreur = new String[] { "La liste des véhicules abusifs est vide", "" };
					}
					Collections.sort(listeFichesVehiculesAbusifs);
					// La liste n'est publiée qu'une fois remplie et triée : le timer de la carte la parcourt
					Constants.listeFichesVehiculesAbusifs = listeFichesVehiculesAbusifs;
				}
			} catch (Exception e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
			refreshAbusifsHtml(erreur);
		}
	}

	public static void refreshAbusifsHtml(String[] erreur) {
		
		try {
			SimpleDateFormat sdfAbusifs = (SimpleDateFormat) Constants.DATE_TIME_FORMAT.clone();
			String newDataAbusifsListe = "";
			if ((Constants.listeFichesVehiculesAbusifs != null) && (Constants.listeFichesVehiculesAbusifs.size() > 0)) {

				// On initialise l'en-tete de la table des véhicules abusifs
				String headerAbusifs = "<tr class=\"vision-table-title\">";
				headerAbusifs += "<th colspan=\"6\">Liste des véhicules abusifs</th>";
				headerAbusifs += "</tr>";
				headerAbusifs += "<tr class=\"vision-table-title\">";
				headerAbusifs += "<th>Date</th>";
				headerAbusifs += "<th>Immatriculation</th>";
				headerAbusifs += "<th>Marque</th>";
				headerAbusifs += "<th>Modele</th>";
				headerAbusifs += "<th>Adresse</th>";
				headerAbusifs += "<th>Responsable</th>";
				headerAbusifs += "</tr>";
				newDataAbusifsListe += headerAbusifs;
				
				for (FicheVehiculeAbusif abusif : Constants.listeFichesVehiculesAbusifs) {
					String abusifListeTemplate = null;
					try {
						abusifListeTemplate = FileUtil.getStringFromFile(new File(Constants.DIR_HTML + "/templateAbusifsTableau.html"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (abusifListeTemplate != null) {
						String strDate = (abusif.getDate() == null ? "N/A" : sdfAbusifs.format(abusif.getDate()));
						abusifListeTemplate = abusifListeTemplate.replace("$$DATE", strDate);
						abusifListeTemplate = abusifListeTemplate.replace("$$IMMATRICULATION", echappeHtml(abusif.getImmatriculation()));
						abusifListeTemplate = abusifListeTemplate.replace("$$MARQUE", echappeHtml(abusif.getMarque()));
						abusifListeTemplate = abusifListeTemplate.replace("$$MODELE", echappeHtml(abusif.getModele()));
						abusifListeTemplate = abusifListeTemplate.replace("$$ADRESSE", echappeHtml(abusif.getAdresse().toString()));
						abusifListeTemplate = abusifListeTemplate.replace("$$RESPONSABLE", echappeHtml(abusif.getResponsable()));
						newDataAbusifsListe += abusifListeTemplate;
					}
				}
			} else if ((Constants.listeFichesVehiculesAbusifs != null) && (Constants.listeFichesVehiculesAbusifs.size() == 0)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucun véhicule abusif à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataAbusifsListe += sansRessource;
			} else if ((Constants.listeFichesVehiculesAbusifs == null) && (erreur == null)) {
				// On affiche un message au centre de la page
				String sansRessource = "<tr class=\"vision-centre-container\">\n";
				sansRessource += "<td>\n";
				sansRessource += "<p class=\"vision-centre-contenu\">Aucun véhicule abusif à afficher</p>\n";
				sansRessource += "</td>\n";
				sansRessource += "</tr>\n";
				newDataAbusifsListe += sansRessource;
			} else if (erreur != null) {
				// On affiche les erreurs au centre de la page
				String erreurMessage = "<tr class=\"vision-centre-container\">\n";
				erreurMessage += "<td>\n";
				erreurMessage += "<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] + "</p>\n";
				erreurMessage += "</td>\n";
				erreurMessage += "</tr>\n";
				newDataAbusifsListe += erreurMessage;
			}
			
			// On écrit les résultats de la liste
			JSONObject jDataListe = new JSONObject();
			jDataListe.put("data", newDataAbusifsListe);
			File fileListe = new File(Constants.DIR_WORK + "/dataAbusifsListe.json");
			FileUtil.serializeJSON(fileListe, jDataListe);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	private static Timer timerGps = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement des GPS
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitGps() {
		// On stoppe le timer s'il existe deja
		if (timerGps != null) {
			timerGps.cancel();
		}
		timerGps = new Timer();
		// 30 * 1000 = 30,000 ms. Trackers are fetched ten times faster than the object lists.
		timerGps.schedule(new GetGps(), 30 * 1000, 30 * 1000);
	}

	/**
	 * Controleur periodique enregistrant la carte de la commune (si absente)
	 * et la position des trackers
	 */
	private static class GetGps extends TimerTask {

		@Override
		public void run() {
			try {
				// The fetched map is only written to disk. Constants.jCartoCommune is not set
				// here, so the request and the file write repeat on every run, in this task and in
				// GetCarto, for as long as that field stays null.
				if (Constants.jCartoCommune == null) {
					String fCommunePath = Constants.DIR_WORK + "/cartoCommune.json";
					JSONObject jCartoCommune = WS.getCartoCommunes(Constants.CODE_CLIENT, Constants.TOKEN);
					// A null or empty answer leaves the previous cartoCommune.json untouched. The
					// trackers file below follows the same rule.
					if ((jCartoCommune != null) && (jCartoCommune.length() > 0)) {
						FileUtil.serializeJSON(new File(fCommunePath), jCartoCommune);
					}
				}
				String fTrackersPath = Constants.DIR_WORK + "/cartoTrackers.json";
				JSONObject jCartoTrackers = WS.getCartoTrackers(Constants.CODE_CLIENT, Constants.TOKEN);
				if ((jCartoTrackers != null) && (jCartoTrackers.length() > 0)) {
					FileUtil.serializeJSON(new File(fTrackersPath), jCartoTrackers);
				}
			} catch (CommandeException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	private static Timer timerCarto = null;
	/**
	 * Ce controleur permet de lancer le rafraichissement du module cartographie
	 *  Il doit etre regulierement rafraichi
	 */
	public static void setTimerRafraichitCarto() {
		// On stoppe le timer s'il existe deja
		if (timerCarto != null) {
			timerCarto.cancel();
		}
		timerCarto = new Timer();
		timerCarto.schedule(new GetCarto(), 30 * 1000, 30 * 1000);
	}

	/**
	 * Controleur periodique generant une FeatureCollection GeoJSON des objets
	 * localises (activites, MC, OTV, FPS, PV, vehicules abusifs)
	 */
	private static class GetCarto extends TimerTask {

		@Override
		public void run() {
			try {
				JSONObject jCarto = new JSONObject();
				jCarto.put("type", "FeatureCollection");
				JSONArray jFeatures = new JSONArray();
				jCarto.put("features", jFeatures);
				if (Constants.jCartoCommune == null) {
					String fCommunePath = Constants.DIR_WORK + "/cartoCommune.json";
					JSONObject jCartoCommune = WS.getCartoCommunes(Constants.CODE_CLIENT, Constants.TOKEN);
					if ((jCartoCommune != null) && (jCartoCommune.length() > 0)) {
						FileUtil.serializeJSON(new File(fCommunePath), jCartoCommune);
					}
				}
				// These lists are replaced by the fetch timers on other threads. Each fetch task
				// publishes a new list only after it is filled and sorted, so this loop always
				// walks a complete list, possibly an older one.
				if ((Constants.listeActivites != null) && (Constants.listeActivites.size()>0)) {
					for (Activite activite : Constants.listeActivites) {
						Localisation loc = activite.getLocalisation();
						// Objects with no Localisation, or whose coordinates fail doubleIsCorrect,
						// are left off the map.
						if ((loc != null) && VisionToolkit.doubleIsCorrect(loc.getLongitude()) && VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
							JSONObject jObj = new JSONObject();
							// The object is added before it is filled. org.json keeps the
							// reference, so the members put afterwards still appear in the written
							// file.
							jFeatures.put(jObj);
							jObj.put("type", "Feature");
							// "objetType" is an extra member, not a GeoJSON field. It is what
							// tells the six kinds of object apart, since no "properties" object is
							// written.
							jObj.put("objetType", "activite");
							JSONObject jGeometry = new JSONObject();
							jObj.put("geometry", jGeometry);
							jGeometry.put("type", "Point");
							JSONArray jCoordinates = new JSONArray();
							jGeometry.put("coordinates", jCoordinates);
							// GeoJSON expects longitude before latitude; swapping these two lines
							// would misplace every point.
							jCoordinates.put(loc.getLongitude());
							jCoordinates.put(loc.getLatitude());
						}
					}
				}
				if ((Constants.listeMCs != null) && (Constants.listeMCs.size()>0)) {
					for (MC mc : Constants.listeMCs) {
						Localisation loc = mc.getLocalisation();
						if ((loc != null) && VisionToolkit.doubleIsCorrect(loc.getLongitude()) && VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
							JSONObject jObj = new JSONObject();
							jFeatures.put(jObj);
							jObj.put("type", "Feature");
							jObj.put("objetType", "mc");
							JSONObject jGeometry = new JSONObject();
							jObj.put("geometry", jGeometry);
							jGeometry.put("type", "Point");
							JSONArray jCoordinates = new JSONArray();
							jGeometry.put("coordinates", jCoordinates);
							jCoordinates.put(loc.getLongitude());
							jCoordinates.put(loc.getLatitude());
						}
					}
				}
				if ((Constants.listeOTVs != null) && (Constants.listeOTVs.size()>0)) {
					for (OTV otv : Constants.listeOTVs) {
						Localisation loc = otv.getLocalisation();
						if ((loc != null) && VisionToolkit.doubleIsCorrect(loc.getLongitude()) && VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
							JSONObject jObj = new JSONObject();
							jFeatures.put(jObj);
							jObj.put("type", "Feature");
							jObj.put("objetType", "otv");
							JSONObject jGeometry = new JSONObject();
							jObj.put("geometry", jGeometry);
							jGeometry.put("type", "Point");
							JSONArray jCoordinates = new JSONArray();
							jGeometry.put("coordinates", jCoordinates);
							jCoordinates.put(loc.getLongitude());
							jCoordinates.put(loc.getLatitude());
						}
					}
				}
				if ((Constants.listeFPSs != null) && (Constants.listeFPSs.size()>0)) {
					for (FPS fps : Constants.listeFPSs) {
						Localisation loc = fps.getLocalisation();
						if ((loc != null) && VisionToolkit.doubleIsCorrect(loc.getLongitude()) && VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
							JSONObject jObj = new JSONObject();
							jFeatures.put(jObj);
							jObj.put("type", "Feature");
							jObj.put("objetType", "fps");
							JSONObject jGeometry = new JSONObject();
							jObj.put("geometry", jGeometry);
							jGeometry.put("type", "Point");
							JSONArray jCoordinates = new JSONArray();
							jGeometry.put("coordinates", jCoordinates);
							jCoordinates.put(loc.getLongitude());
							jCoordinates.put(loc.getLatitude());
						}
					}
				}
				if ((Constants.listePVs != null) && (Constants.listePVs.size()>0)) {
					for (PV pv : Constants.listePVs) {
						Localisation loc = pv.getLocalisation();
						if ((loc != null) && VisionToolkit.doubleIsCorrect(loc.getLongitude()) && VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
							JSONObject jObj = new JSONObject();
							jFeatures.put(jObj);
							jObj.put("type", "Feature");
							jObj.put("objetType", "pv");
							JSONObject jGeometry = new JSONObject();
							jObj.put("geometry", jGeometry);
							jGeometry.put("type", "Point");
							JSONArray jCoordinates = new JSONArray();
							jGeometry.put("coordinates", jCoordinates);
							jCoordinates.put(loc.getLongitude());
							jCoordinates.put(loc.getLatitude());
						}
					}
				}
				if ((Constants.listeFichesVehiculesAbusifs != null) && (Constants.listeFichesVehiculesAbusifs.size()>0)) {
					for (FicheVehiculeAbusif abusif : Constants.listeFichesVehiculesAbusifs) {
						Localisation loc = abusif.getLocalisation();
						if ((loc != null) && VisionToolkit.doubleIsCorrect(loc.getLongitude()) && VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
							JSONObject jObj = new JSONObject();
							jFeatures.put(jObj);
							jObj.put("type", "Feature");
							jObj.put("objetType", "abusif");
							JSONObject jGeometry = new JSONObject();
							jObj.put("geometry", jGeometry);
							jGeometry.put("type", "Point");
							JSONArray jCoordinates = new JSONArray();
							jGeometry.put("coordinates", jCoordinates);
							jCoordinates.put(loc.getLongitude());
							jCoordinates.put(loc.getLatitude());
						}
					}
				}
				String fObjetsPath = Constants.DIR_WORK + "/cartoObjets.json";
				// Rewritten every 30 seconds, even when no object has a valid position; "features"
				// is then an empty array.
				FileUtil.serializeJSON(new File(fObjetsPath), jCarto);
			} catch (CommandeException | IOException e) {
				e.printStackTrace();
			}
		}
	}
}
