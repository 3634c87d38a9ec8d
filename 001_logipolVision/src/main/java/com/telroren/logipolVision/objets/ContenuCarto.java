/*
 * Builds the map panel. The constructor reads display options and colours from the given JSON,
 * then loads the commune map configuration and each enabled list of located items. It writes a
 * GeoJSON FeatureCollection of their points to cartoObjets.json in the work directory. Commune
 * data and item lists live in static fields of Constants and are fetched through WS only while
 * those fields are still null, so later instances reuse what the first one loaded. Any failure to
 * obtain the map configuration sets erreur, and getHtml then emits only that message instead of
 * the map container and its hidden settings block.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.traitement.TimersManager;
import com.telroren.logipolVision.util.FileUtil;
import com.telroren.logipolVision.util.ListeCodesErreurs;
import com.telroren.logipolVision.util.VisionToolkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Contenu d'un carto
 * 
 */
public class ContenuCarto implements Contenu {

	/**
	 * Lien vers le fichier json cartocommune
	 */
	private String						fCommunePath	= Constants.DIR_WORK + "/cartoCommune.json";

	/**
	 * Lien vers le fichier json cartoObjets
	 */
	private String						fObjetsPath		= Constants.DIR_WORK + "/cartoObjets.json";

	/**
	 * 
	 * Tableau d'erreurs à afficher dans le carto
	 * 
	 */
	private String[]					erreur;

	/**
	 * 
	 * Gestion du zoom automatique
	 * 
	 */
	private boolean						zoomAuto;

	/**
	 * 
	 * Niveau ou valeur du zoom de la carte
	 * 
	 */
	private int							zoom;

	/**
	 * 
	 * Niveau de zoom à partir duquel les libellés sont affichés
	 * 
	 */
	private int							zoomLimiteLabels;

	/**
	 * 
	 * délai de rafraichissement des points sur la carte
	 * 
	 */
	private int							delaiRafraichissement;

	/**
	 * 
	 * Le copyright à afficher
	 * 
	 */
	private String						osmCopyright;

	/**
	 * 
	 * Le serveur de tilles
	 * 
	 */
	private String						tilleServeur;

	/**
	 * 
	 * La coordonnée X du coin bas gauche de la box
	 * 
	 */
	private double						dMinX;

	/**
	 * 
	 * La coordonnée Y du coin bas gauche de la box
	 * 
	 */
	private double						dMinY;

	/**
	 * 
	 * La coordonnée X du coin haut droit de la box
	 * 
	 */
	private double						dMaxX;

	/**
	 * 
	 * La coordonnée Y du coin haut droit de la box
	 * 
	 */
	private double						dMaxY;

	/**
	 * 
	 * la taille des points sur la carte
	 * 
	 */
	private int							taillePoints;

	/**
	 * 
	 * Faut-il afficher les activités
	 * 
	 */
	private boolean						afficheActivite;

	/**
	 * 
	 * Faut-il afficher les mains courantes
	 * 
	 */
	private boolean						afficheMC;

	/**
	 * 
	 * Faut-il afficher les OTV
	 * 
	 */
	private boolean						afficheOTV;

	/**
	 * 
	 * Faut-il afficher les forfait post-stationnement
	 * 
	 */
	private boolean						afficheFPS;

	/**
	 * 
	 * Faut-il afficher les procès verbaux
	 * 
	 */
	private boolean						affichePV;

	/**
	 * 
	 * Faut-il afficher les véhicules abusifs
	 * 
	 */
	private boolean						afficheAbusifs;

	/**
	 * 
	 * la couleur rouge pour l'activité
	 * 
	 */
	private String						couleurActivite	= "#ff0000";

	/**
	 * 
	 * la couleur jaune pour les mains courantes
	 * 
	 */
	private String						couleurMC		= "#ffff00";

	/**
	 * 
	 * la couleur verte pour les OTV
	 * 
	 */
	private String						couleurOTV		= "#00ff00";

	/**
	 * 
	 * la couleur bleu pour les FPS
	 * 
	 */
	private String						couleurFPS		= "#0000ff";

	/**
	 * 
	 * la couleur pour les PVs
	 * 
	 */
	private String						couleurPV		= "#ff00ff";

	/**
	 * 
	 * la couleur bleu clair pour les véhicules abusifs
	 * 
	 */
	private String						couleurAbusifs	= "#00ffff";

	/**
	 * Constructeur
	 * 
	 * @param jContenu
	 *            L'objet json contenant les informations sur la carto
	 */
	public ContenuCarto(JSONObject jContenu) {

		// On enregistre les informations de config du carto
		taillePoints = jContenu.optInt(
				"taillePoints", 5);
		// Every layer flag defaults to false, so an item type is fetched and drawn only when the
		// panel JSON enables it explicitly.
		afficheActivite = jContenu
				.optBoolean("afficheActivite",
						false);
		afficheMC = jContenu.optBoolean(
				"afficheMC", false);
		afficheOTV = jContenu.optBoolean(
				"afficheOTV", false);
		afficheFPS = jContenu.optBoolean(
				"afficheFPS", false);
		affichePV = jContenu.optBoolean(
				"affichePV", false);
		afficheAbusifs = jContenu.optBoolean(
				"afficheAbusifs", false);
		// Each colour keeps its field default when the "couleurs" object or one of its keys is
		// absent; for example, a missing "couleurMC" leaves "#ffff00".
		JSONObject jCouleurs = jContenu
				.optJSONObject("couleurs");
		if (jCouleurs != null) {
			couleurActivite = jCouleurs.optString(
					"couleurActivite",
					couleurActivite);
			couleurMC = jCouleurs.optString(
					"couleurMC", couleurMC);
			couleurOTV = jCouleurs.optString(
					"couleurOTV", couleurOTV);
			couleurFPS = jCouleurs.optString(
					"couleurFPS", couleurFPS);
			couleurPV = jCouleurs.optString(
					"couleurPV", couleurPV);
			couleurAbusifs = jCouleurs.optString(
					"couleurAbusifs",
					couleurAbusifs);
		}

		// On récupère en ligne les données de la commune : configuration du
		// carto, box etc
		// Si elles sont déjà en mémoire on ne les récupère pas
		JSONObject jConfiguration = null;
		// The commune data is fetched once and kept in Constants.jCartoCommune; every later panel
		// reads that cached object and does not call the web service again.
		if (Constants.jCartoCommune == null) {
			try {
				Constants.jCartoCommune = WS.getCartoCommunes(
						Constants.CODE_CLIENT, Constants.TOKEN);
				// jConfiguration is assigned only after this write, so an IOException here leaves
				// it null and the panel shows the error, although Constants.jCartoCommune has
				// already been set.
				FileUtil.serializeJSON(new File(fCommunePath),
						Constants.jCartoCommune);
				jConfiguration = Constants.jCartoCommune
						.optJSONObject("configuration");
			} catch (CommandeException e) {
				// A failed fetch leaves Constants.jCartoCommune null, so the next panel that is
				// built tries the web service again.
				erreur = ListeCodesErreurs
						.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			} catch (IOException e) {
				erreur = ListeCodesErreurs
						.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				e.printStackTrace();
			}
		} else {
			try {
				// On the reuse path, only the cached object's "configuration" member is read.
				jConfiguration = Constants.jCartoCommune
						.optJSONObject("configuration");
			} catch (JSONException e) {
				e.printStackTrace();
				erreur = ListeCodesErreurs
						.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
			}
		}

		// On récupère toutes les informations de la configuration du carto
		if (jConfiguration != null) {
			// The settings are nested: the top-level "configuration" object holds its own
			// "configuration" (zoom values) plus "box" and "serveur", and all three must be
			// present or the whole map is replaced by the error message.
			JSONObject jConfigurationCommune = jConfiguration
					.optJSONObject("configuration");
			JSONObject jBox = jConfiguration.optJSONObject("box");
			JSONObject jServeur = jConfiguration.optJSONObject("serveur");
			if (jConfigurationCommune != null && jBox != null && jServeur != null) {
				// Missing keys fall back to fixed values: zoom 15, automatic zoom on, and labels
				// shown from zoom 12.
				zoom = jConfigurationCommune.optInt(
						"zoomFixe", 15);
				zoomAuto = jConfigurationCommune.optBoolean(
						"autoZoom", true);
				zoomLimiteLabels = jConfigurationCommune.optInt(
						"zoomLimiteLabels", 12);
				// The refresh delay is not read from the configuration; it is always 20 and is
				// only passed on to the page by getHtml.
				delaiRafraichissement = 20;

				// On récupère les informations relatives au serveur de base :
				// rappel couche
				// osm et lieu ou récupérer les tilles
				osmCopyright = jServeur
						.optString("osmCopyright",
								"&copy; <a href='http://www.openstreetmap.org/'>OpenStreetMap</a> and contributors, under an <a href='http://www.openstreetmap.org/copyright' title='ODbL'>open license</a>. Tuiles Exemplia");
				// Without a "tilleServeur" key, the tile URL template with its {z}/{x}/{y}
				// placeholders is used, just as the default attribution text stands in for a
				// missing osmCopyright.
				tilleServeur = jServeur.optString(
						"tilleServeur",
						"http://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png");

				// On récupère les valeurs de la box
				dMinX = jBox.optDouble("xMin", 0);
				// Missing box corners default to 0, so a "box" with none of the four keys
				// collapses to the single point (0, 0).
				dMinY = jBox.optDouble("yMin", 0);
				dMaxX = jBox.optDouble("xMax", 0);
				dMaxY = jBox.optDouble("yMax", 0);
			} else {
				erreur = ListeCodesErreurs
						.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
			}
		} else {
			// Reached when the fetch failed or the commune data has no "configuration" member; the
			// point layers below are still built and written even then.
			erreur = ListeCodesErreurs
					.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
		}

		// On créé le fichier json objet carto qui contient l'ensemble des
		// objets à afficher sur la carte
		JSONObject jCarto = new JSONObject();
		// Every enabled layer appends its points to jFeatures, which is already attached to
		// jCarto, so nothing needs re-attaching after the loops.
		jCarto.put("type", "FeatureCollection");
		JSONArray jFeatures = new JSONArray();
		jCarto.put("features", jFeatures);

		// On créé la table si l'affichage des activités est à true
		if (afficheActivite) {

			// Si nulle on créé la liste des activités
			// Cette liste est une liste static dans Constants
			if (Constants.listeActivites == null) {
				JSONArray jActivites = null;
				// The list is assigned before the fetch, so even a failed call leaves an empty,
				// non-null list, and later panels do not query the service again.
				Constants.listeActivites = new ArrayList<Activite>();
				try {
					jActivites = WS.getActivite(
							Constants.CODE_CLIENT, Constants.TOKEN)
							.optJSONArray("liste");
					// An absent or empty "liste" array keeps the list empty; otherwise items are
					// added in service order and then sorted by their natural ordering.
					if (jActivites != null && jActivites.length() > 0) {
						for (int i = 0; i < jActivites.length(); i++) {
							Constants.listeActivites.add(new Activite(
									jActivites.optJSONObject(i)));
						}
						Collections.sort(Constants.listeActivites);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CommandeException e) {
					e.printStackTrace();
				}
				// This refresh runs after every first load, whatever the fetch returned, and
				// always passes the "list is empty" message pair.
				TimersManager.refreshActiviteHtml(new String[] {
						"La liste des activités est vide", "" });
			}
			// Items without a localisation, or whose longitude or latitude fails
			// VisionToolkit.doubleIsCorrect, are skipped and never reach the map.
			for (Activite activite : Constants.listeActivites) {
				Localisation loc = activite.getLocalisation();
				if (loc != null
						&& VisionToolkit.doubleIsCorrect(loc.getLongitude())
						&& VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
					JSONObject jObj = new JSONObject();
					// jObj is put in the array before it is filled; the array holds that same
					// object, so the later puts still appear in the output.
					jFeatures.put(jObj);
					jObj.put("type", "Feature");
					// "objetType" is an extra member beside the GeoJSON ones that names the layer;
					// the other layers use "mc", "otv", "fps", "pv" and "abusif".
					jObj.put("objetType", "activite");
					JSONObject jGeometry = new JSONObject();
					jObj.put("geometry", jGeometry);
					jGeometry.put("type", "Point");
					JSONArray jCoordinates = new JSONArray();
					jGeometry.put("coordinates", jCoordinates);
					// GeoJSON orders a position as longitude then latitude, so a point at latitude
					// 48.85 and longitude 2.35 becomes [2.35, 48.85].
					jCoordinates.put(loc.getLongitude());
					jCoordinates.put(loc.getLatitude());
				}
			}
		}

		// Same load-once-then-draw steps as the activities, using Constants.listeMCs,
		// refreshMCHtml and the tag "mc".
		if (afficheMC) {
			if (Constants.listeMCs == null) {
				JSONArray jMCs = null;
				Constants.listeMCs = new ArrayList<MC>();
				try {
					jMCs = WS.getMC(
							Constants.CODE_CLIENT, Constants.TOKEN)
							.optJSONArray("liste");
					if (jMCs != null && jMCs.length() > 0) {
						for (int i = 0; i < jMCs.length(); i++) {
							Constants.listeMCs
									.add(new MC(jMCs.optJSONObject(i)));
						}
						Collections.sort(Constants.listeMCs);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CommandeException e) {
					e.printStackTrace();
				}
				TimersManager.refreshMCHtml(new String[] {
						"La liste des mains courantes est vide", "" });
			}

			for (MC mc : Constants.listeMCs) {
				Localisation loc = mc.getLocalisation();
				if (loc != null
						&& VisionToolkit.doubleIsCorrect(loc.getLongitude())
						&& VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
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

		// Same steps for OTVs, using Constants.listeOTVs, refreshOtvHtml and the tag "otv".
		if (afficheOTV) {
			if (Constants.listeOTVs == null) {
				JSONArray jOTVs = null;
				Constants.listeOTVs = new ArrayList<OTV>();
				try {
					jOTVs = WS.getOTV(
							Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
					if (jOTVs != null && jOTVs.length() > 0) {
						for (int i = 0; i < jOTVs.length(); i++) {
							Constants.listeOTVs.add(new OTV(jOTVs
									.optJSONObject(i)));
						}
						Collections.sort(Constants.listeOTVs);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CommandeException e) {
					e.printStackTrace();
				}
				TimersManager.refreshOtvHtml(new String[] {
						"La liste des OTV est vide", "" });
			}

			for (OTV otv : Constants.listeOTVs) {
				Localisation loc = otv.getLocalisation();
				if (loc != null
						&& VisionToolkit.doubleIsCorrect(loc.getLongitude())
						&& VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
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

		// Constants.listeFPSs is also filled by ContenuFPS, so whichever panel loads first decides
		// the list the other reuses.
		if (afficheFPS) {
			if (Constants.listeFPSs == null) {
				JSONArray jFPSs = null;
				Constants.listeFPSs = new ArrayList<FPS>();
				try {
					jFPSs = WS.getFPS(
							Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
					if (jFPSs != null && jFPSs.length() > 0) {
						for (int i = 0; i < jFPSs.length(); i++) {
							Constants.listeFPSs.add(new FPS(jFPSs
									.optJSONObject(i)));
						}
						Collections.sort(Constants.listeFPSs);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CommandeException e) {
					e.printStackTrace();
				}
				TimersManager.refreshFpsHtml(new String[] {
						"La liste des forfaits post-stationnement est vide",
						"" });
			}

			for (FPS fps : Constants.listeFPSs) {
				Localisation loc = fps.getLocalisation();
				if (loc != null
						&& VisionToolkit.doubleIsCorrect(loc.getLongitude())
						&& VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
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

		// Same steps for PVs, using Constants.listePVs, refreshPvHtml and the tag "pv".
		if (affichePV) {
			if (Constants.listePVs == null) {
				JSONArray jPVs = null;
				Constants.listePVs = new ArrayList<PV>();
				try {
					jPVs = WS.getPV(
							Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
					if (jPVs != null && jPVs.length() > 0) {
						for (int i = 0; i < jPVs.length(); i++) {
							Constants.listePVs
									.add(new PV(jPVs.optJSONObject(i)));
						}
						Collections.sort(Constants.listePVs);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CommandeException e) {
					e.printStackTrace();
				}
				TimersManager.refreshPvHtml(new String[] {
						"La liste des procès verbaux électroniques est vide",
						"" });
			}

			for (PV pv : Constants.listePVs) {
				Localisation loc = pv.getLocalisation();
				if (loc != null
						&& VisionToolkit.doubleIsCorrect(loc.getLongitude())
						&& VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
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

		// Same steps for abusive vehicle records, using Constants.listeFichesVehiculesAbusifs,
		// refreshAbusifsHtml and the tag "abusif".
		if (afficheAbusifs) {
			if (Constants.listeFichesVehiculesAbusifs == null) {
				JSONArray jAbusifs = null;
				Constants.listeFichesVehiculesAbusifs = new ArrayList<FicheVehiculeAbusif>();
				try {
					jAbusifs = WS.getFichesVehiculesAbusifs(
							Constants.CODE_CLIENT, Constants.TOKEN).optJSONArray("liste");
					if (jAbusifs != null && jAbusifs.length() > 0) {
						for (int i = 0; i < jAbusifs.length(); i++) {
							Constants.listeFichesVehiculesAbusifs
									.add(new FicheVehiculeAbusif(jAbusifs
											.optJSONObject(i)));
						}
						Collections.sort(Constants.listeFichesVehiculesAbusifs);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (CommandeException e) {
					e.printStackTrace();
				}
				TimersManager.refreshAbusifsHtml(new String[] {
						"La liste des véhicules abusifs est vide", "" });
			}

			for (FicheVehiculeAbusif abus : Constants.listeFichesVehiculesAbusifs) {
				Localisation loc = abus.getLocalisation();
				if (loc != null
						&& VisionToolkit.doubleIsCorrect(loc.getLongitude())
						&& VisionToolkit.doubleIsCorrect(loc.getLatitude())) {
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

		// The file is written even when erreur is set or no layer is enabled, in which case it
		// holds an empty "features" array; a write failure is only printed and does not set
		// erreur.
		try {
			FileUtil.serializeJSON(new File(fObjetsPath), jCarto);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getHtml() {
		StringBuffer sb = new StringBuffer();
		// With erreur set, only its first two entries are shown, separated by a line break, so the
		// array must hold at least two strings.
		if (erreur != null) {
			sb.append("<p class=\"vision-centre-contenu\">" + erreur[0]
					+ "<br />" + erreur[1] + "</p>\n");
		} else {

			// On affiche uniquement la carte
			sb.append("<div class=\"vision-carto-container\">\n");
			// Math.random() in [0,1) times 100000, rounded, gives an id from carto_0 to
			// carto_100000; for example, 0.123456 gives carto_12346.
			String idMap = "carto_" + (Math.round(Math.random() * 100000));
			sb.append("<div class=\"vision-carto\" id=\"" + idMap + "\"></div>\n");

			// This branch runs only when erreur is null, which means the configuration block in
			// the constructor succeeded and filled every one of these fields.
			JSONObject jData = new JSONObject();
			jData.put("zoom", zoom);
			jData.put("autoZoom", zoomAuto);
			jData.put("zoomLimiteLabels", zoomLimiteLabels);
			jData.put("delaiRafraichissement", delaiRafraichissement);
			jData.put("osmCopyright", osmCopyright);
			jData.put("tilleServeur", tilleServeur);
			jData.put("dMinX", dMinX);
			jData.put("dMinY", dMinY);
			jData.put("dMaxX", dMaxX);
			jData.put("dMaxY", dMaxY);
			jData.put("taillePoints", taillePoints);
			jData.put("couleurActivite", couleurActivite);
			jData.put("couleurMC", couleurMC);
			jData.put("couleurOTV", couleurOTV);
			jData.put("couleurFPS", couleurFPS);
			jData.put("couleurPV", couleurPV);
			jData.put("couleurAbusifs", couleurAbusifs);

			// The settings travel in a hidden div whose id is derived from the map id, e.g.
			// vision_carto_12346_data for carto_12346; replace turns each \/ in the serialized
			// JSON back into a plain slash.
			sb.append("<div style=\"display: none;\" id=\"vision_" + idMap + "_data\">" + jData.toString().replace("\\/", "/")
					+ "</div>\n");
			sb.append("</div>\n");
		}
		return sb.toString();
	}
}
