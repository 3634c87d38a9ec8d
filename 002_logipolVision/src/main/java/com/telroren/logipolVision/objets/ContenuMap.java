/*
 * Builds a map block from mapping data shared through Constants.jCartoCommune and
 * Constants.jCartoTrackers. When either is missing, the constructor fetches both from the web
 * service, saves each as JSON under the work directory, and then reads zoom, tile-server and
 * bounding-box settings from the commune data. When both are already cached, it reads the same
 * settings without fetching. A missing configuration part or a failed call sets erreur instead.
 * getHtml emits either that error or an empty map element followed by a hidden element holding the
 * settings as JSON.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.util.FileUtil;
import com.telroren.logipolVision.util.ListeCodesErreurs;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ContenuMap implements Contenu {

	/**
	 * Files in the work directory that receive a copy of the fetched commune and tracker data.
	 */
	private String fCommunePath;
	private String fTrackersPath;

	/**
	 * Set when fetching, saving or reading the configuration fails; getHtml then shows only this
	 * message.
	 */
	private String[] erreur;

	private boolean zoomAuto;
	private int zoom;
	private int zoomLimiteLabels;
	private boolean afficheLabels;
	/**
	 * Always 20, assigned alongside the other settings; no input changes it.
	 */
	private int delaiRafraichissement;
	private String osmCopyright;
	private String tilleServeur;
	/**
	 * Bounding-box corners read from the "box" object, each defaulting to 0 when absent.
	 */
	private double dMinX;
	private double dMinY;
	private double dMaxX;
	private double dMaxY;

	public ContenuMap(JSONObject json){

		fCommunePath = Constants.DIR_WORK + "/cartoCommune.json";
		fTrackersPath = Constants.DIR_WORK + "/cartoTrackers.json";

		// The labels option is the only setting taken from this block's own JSON; every other
		// setting comes from the shared mapping data.
		afficheLabels = json.optBoolean("labels", true);

		//Recuperation des donnees
		if(Constants.jCartoCommune==null || Constants.jCartoTrackers==null) {
			// Both datasets are refetched if either is null, so a partial cache is replaced as a
			// whole.
			try {
				Constants.jCartoCommune=WS.getCartoCommunes(Constants.CODE_CLIENT, Constants.TOKEN);
				Constants.jCartoTrackers=WS.getCartoTrackers(Constants.CODE_CLIENT, Constants.TOKEN);

				// Saving happens before the configuration is checked, so the files are written
				// even when the settings turn out to be incomplete; a write failure lands in the
				// IOException branch.
				FileUtil.serializeJSON(new File(fCommunePath), Constants.jCartoCommune);
				FileUtil.serializeJSON(new File(fTrackersPath), Constants.jCartoTrackers);

				JSONObject jConfiguration = Constants.jCartoCommune.optJSONObject("configuration");

				if(jConfiguration!=null) {
					// The commune options sit in a second "configuration" object nested inside the
					// first.
					JSONObject jConfigurationCommune = jConfiguration.optJSONObject("configuration");
					JSONObject jBox = jConfiguration.optJSONObject("box");
					JSONObject jServeur = jConfiguration.optJSONObject("serveur");

					// All three sub-objects are required; if any is missing, the block shows an
					// error rather than a map with default settings.
					if(jConfigurationCommune!=null && jBox!=null && jServeur!=null) {
						zoom = jConfigurationCommune.optInt("zoomFixe", 15);
						zoomAuto = jConfigurationCommune.optBoolean("autoZoom", true);
						zoomLimiteLabels = jConfigurationCommune.optInt("zoomLimiteLabels", 12);
						delaiRafraichissement = 20;
						osmCopyright = jServeur.optString("osmCopyright", "&copy; <a href='http://www.openstreetmap.org/'>OpenStreetMap</a> and contributors, under an <a href='http://www.openstreetmap.org/copyright' title='ODbL'>open license</a>. Tuiles Nordvale");
						tilleServeur = jServeur.optString("tilleServeur", "http://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png");
						dMinX = jBox.optDouble("xMin", 0);
						dMinY = jBox.optDouble("yMin", 0);
						dMaxX = jBox.optDouble("xMax", 0);
						dMaxY = jBox.optDouble("yMax", 0);
					} else {
						erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);	
					}
				} else {
					erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);	
				}


			} catch (CommandeException | IOException e) {
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);	
				e.printStackTrace();
			}
		} else {
			// Cached path: the same extraction as above, without network or file access.
			JSONObject jConfiguration = Constants.jCartoCommune.optJSONObject("configuration");
			try {
				if(jConfiguration!=null) {
					JSONObject jConfigurationCommune = jConfiguration.optJSONObject("configuration");
					JSONObject jBox = jConfiguration.optJSONObject("box");
					JSONObject jServeur = jConfiguration.optJSONObject("serveur");

					if(jConfigurationCommune!=null && jBox!=null && jServeur!=null) {
						zoom = jConfigurationCommune.optInt("zoomFixe", 15);
						zoomAuto = jConfigurationCommune.optBoolean("autoZoom", true);
						zoomLimiteLabels = jConfigurationCommune.optInt("zoomLimiteLabels", 12);
						delaiRafraichissement = 20;
						osmCopyright = jServeur.optString("osmCopyright", "&copy; <a href='http://www.openstreetmap.org/'>OpenStreetMap</a> and contributors, under an <a href='http://www.openstreetmap.org/copyright' title='ODbL'>open license</a>. Tuiles Nordvale");
						tilleServeur = jServeur.optString("tilleServeur", "http://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png");
						dMinX = jBox.optDouble("xMin", 0);
						dMinY = jBox.optDouble("yMin", 0);
						dMaxX = jBox.optDouble("xMax", 0);
						dMaxY = jBox.optDouble("yMax", 0);
					} else {
						erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);	
					}
				} else {
					erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
			}


		}
	}


	@Override
	public String getHtml() {
		StringBuffer sb=new StringBuffer();

		// L'erreur est récupérée dans l'objet au chargement
		if(erreur!=null) {
			// In the error case, neither a map element nor a settings element is written.
			sb.append("<p class=\"vision-centre-contenu\">" + erreur[0] + "<br />" + erreur[1] +"</p>\n");
		} else {
			sb.append("<div class=\"vision-map-container\">\n");

			// The random suffix, from 0 to 100000, keeps several maps on one page apart.
			String idMap = "map_" + Math.round(Math.random()*100000);
			sb.append("<div class=\"vision-map\" id=\"" + idMap + "\"></div>\n");

			JSONObject jData = new JSONObject();

			jData.put("zoom", zoom);
			jData.put("autoZoom", zoomAuto);
			jData.put("zoomLimiteLabels", zoomLimiteLabels);
			jData.put("afficheLabels", afficheLabels);
			jData.put("delaiRafraichissement", delaiRafraichissement);
			jData.put("osmCopyright", osmCopyright);
			jData.put("tilleServeur", tilleServeur);
			jData.put("dMinX", dMinX);
			jData.put("dMinY", dMinY);
			jData.put("dMaxX", dMaxX);
			jData.put("dMaxY", dMaxY);

			// The hidden element's id is built from the map id, e.g. map_4821 gives
			// vision_map_4821_data, which pairs these settings with their map element.
			sb.append("<div style=\"display: none;\" id=\"vision_" + idMap + "_data\">" + jData.toString() + "</div>\n");

			sb.append("</div>\n");
		}



		return sb.toString();
	}

}
