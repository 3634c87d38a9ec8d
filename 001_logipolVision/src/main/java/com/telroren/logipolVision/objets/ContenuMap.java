/*
 * Builds the HTML fragment for a map panel from the map settings held in two shared JSON objects
 * on Constants. The constructor reads its display preferences from the given JSON. When either
 * shared object is still null, it downloads both through WS and writes them to the work directory.
 * It then takes the zoom, tile server and bounding-box values from the "configuration" section.
 * getHtml either prints the error message or emits an empty map div with a hidden div holding
 * those settings as JSON, which a script on the page is expected to read.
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

public class ContenuMap implements Contenu
{
    /**
     * Stays null on success; when set, getHtml prints entries 0 and 1 instead of the map, so any
     * array assigned here must hold at least two strings.
     */
    private String[] erreur;
    
    /**
     * Files that receive the freshly downloaded map configuration. They are only written in the
     * download branch, never read here.
     */
    private String fCommunePath = Constants.DIR_WORK+"/cartoCommune.json";
    private String fTrackersPath = Constants.DIR_WORK+"/cartoTrackers.json";
    
    private boolean zoomAuto;
    private int zoom;
    private int zoomLimiteLabels;
    private boolean afficheLabels;
    private int delaiRafraichissement;
    private String osmCopyright;
    private String tilleServeur;
    /**
     * Bounding box of the map; each coordinate falls back to 0 when its key is missing from "box".
     */
    private double dMinX;
    private double dMinY;
    private double dMaxX;
    private double dMaxY;
    
    private int taillePoints;
    
    /**
     * The two display preferences are read before any branch, so they keep their values even when
     * the map configuration fails and erreur is set.
     */
    public ContenuMap(JSONObject json) 
    {
        // Préférence d'affichage des labels sur la map
        afficheLabels = json.optBoolean("labels", true);
        // Préférence de taille des points sur la map
        taillePoints = json.optInt("taillePoints", 5);
        
        // The shared objects act as a process-wide cache, so only the first instance with neither
        // cached downloads. If just one of the two is null, both are fetched again.
        if(Constants.jCartoCommune != null && Constants.jCartoTrackers != null)
        {
            try
            {
                JSONObject jConfiguration = Constants.jCartoCommune.optJSONObject("configuration");

                if(jConfiguration != null)
                {
                    JSONObject jConfigurationCommune = jConfiguration.optJSONObject("configuration");
                    JSONObject jBox = jConfiguration.optJSONObject("box");
                    JSONObject jServeur = jConfiguration.optJSONObject("serveur");

                    // All three sub-objects are required. If any is missing, only erreur is set
                    // and the zoom, server and box fields keep their Java defaults (0, false,
                    // null).
                    if(jConfigurationCommune != null && jBox != null && jServeur != null)
                    {
                        zoom = jConfigurationCommune.optInt("zoomFixe", 15);
                        zoomAuto = jConfigurationCommune.optBoolean("autoZoom", true);
                        zoomLimiteLabels = jConfigurationCommune.optInt("zoomLimiteLabels", 12);
                        // The refresh delay is fixed at 20 rather than read from the
                        // configuration.
                        delaiRafraichissement = 20;
                        osmCopyright = jServeur.optString("osmCopyright", "&copy; <a href='http://www.openstreetmap.org/'>OpenStreetMap</a> and contributors, under an <a href='http://www.openstreetmap.org/copyright' title='ODbL'>open license</a>. Tuiles Cartonord");
                        tilleServeur = jServeur.optString("tilleServeur", "http://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png");

                        dMinX = jBox.optDouble("xMin", 0) ;
                        dMinY = jBox.optDouble("yMin", 0);
                        dMaxX = jBox.optDouble("xMax", 0);
                        dMaxY = jBox.optDouble("yMax", 0);
                    }
                    else
                    {
                        erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
                    }
                }
                else
                {
                    erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
            }
        }
        else
        {
            // Téléchargement des deux fichiers de configuration de la carte
            try
            {
                // The shared fields are assigned before the files are written. If serializeJSON
                // then throws IOException, the data stays cached in memory and later instances
                // take the first branch, while this instance still reports an error.
                Constants.jCartoCommune = WS.getCartoCommunes(Constants.CODE_CLIENT, Constants.TOKEN);
                Constants.jCartoTrackers = WS.getCartoTrackers(Constants.CODE_CLIENT, Constants.TOKEN);
                
                FileUtil.serializeJSON(new File(fCommunePath), Constants.jCartoCommune);
                FileUtil.serializeJSON(new File(fTrackersPath), Constants.jCartoTrackers);

                // Same extraction as in the cached branch, applied to the just-downloaded object.
                JSONObject jConfiguration = Constants.jCartoCommune.optJSONObject("configuration");

                if(jConfiguration != null)
                {
                    JSONObject jConfigurationCommune = jConfiguration.optJSONObject("configuration");
                    JSONObject jBox = jConfiguration.optJSONObject("box");
                    JSONObject jServeur = jConfiguration.optJSONObject("serveur");

                    if(jConfigurationCommune != null && jBox != null && jServeur != null)
                    {
                        zoom = jConfigurationCommune.optInt("zoomFixe", 15);
                        zoomAuto = jConfigurationCommune.optBoolean("autoZoom", true);
                        zoomLimiteLabels = jConfigurationCommune.optInt("zoomLimiteLabels", 12);
                        delaiRafraichissement = 20;
                        osmCopyright = jServeur.optString("osmCopyright", "&copy; <a href='http://www.openstreetmap.org/'>OpenStreetMap</a> and contributors, under an <a href='http://www.openstreetmap.org/copyright' title='ODbL'>open license</a>. Tuiles Cartonord");
                        tilleServeur = jServeur.optString("tilleServeur", "http://a.tile.openstreetmap.fr/osmfr/{z}/{x}/{y}.png");

                        dMinX = jBox.optDouble("xMin", 0) ;
                        dMinY = jBox.optDouble("yMin", 0);
                        dMaxX = jBox.optDouble("xMax", 0);
                        dMaxY = jBox.optDouble("yMax", 0);
                    }
                    else
                    {
                        erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
                    }
                }
                else
                {
                    erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
                }
            }
            catch(CommandeException | IOException e)
            {
                // Both a failed request and a failed file write end in the same resource-retrieval
                // error.
                erreur = ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_RESSOURCE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces either a paragraph with the two error lines or the map container. The output is
     * rebuilt on every call and the map id is new each time.
     */
    @Override
    public String getHtml() 
    {
        StringBuffer sb = new StringBuffer();
        
        if(erreur != null)
        {
            sb.append("<p class=\"vision-centre-contenu\">"+erreur[0]+"<br />"+erreur[1]+"</p>\n");
        }
        else
        {
            // The map id is "map_" plus Math.round(Math.random()*100000), a number from 0 to
            // 100000. A random value of 0.123456 gives "map_12346".
            sb.append("<div class=\"vision-map-container\">\n");

            // Création de l'identifiant de la map
            String idMap = "map_"+Math.round(Math.random()*100000);

            // Insertion de la balise permettant l'insertion de la map
            sb.append("<div class=\"vision-map\" id=\""+idMap+"\"></div>\n");

            // Carries every setting the page script needs, including the two preferences from the
            // constructor.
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
            jData.put("taillePoints", taillePoints);

            // The data div's id is derived from the map id, for example "vision_map_12346_data",
            // which links it to its map div. The replace turns every "\/" that the JSON serializer
            // wrote back into a plain "/".
            sb.append("<div style=\"display: none;\" id=\"vision_"+idMap+"_data\">"+jData.toString().replace("\\/", "/")+"</div>\n");

            sb.append("</div>\n");
        }
        
        return sb.toString();
    }
}
