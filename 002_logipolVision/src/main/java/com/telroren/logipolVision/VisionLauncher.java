package com.telroren.logipolVision;

import com.telroren.logipolVision.bluetoothServer.BluetoothServer;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.objets.VisionConfig;
import com.telroren.logipolVision.objets.VisionNetworkManager;
import com.telroren.logipolVision.traitement.LinuxCommande;
import com.telroren.logipolVision.traitement.TimersManager;
import com.telroren.logipolVision.util.CustomExceptionHandler;
import com.telroren.logipolVision.util.FileUtil;
import com.telroren.logipolVision.util.ListeCodesErreurs;
import com.telroren.logipolVision.util.VisionToolkit;
import com.telroren.logipolVision.visionSocketServer.VisionSocketServer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cette classe vise à
 * 1)  initier les répertoires et variables dans le programme
 * 2)  charger l'interface Vision
 * 3)  Charger les données du Vision, ou un écran d'erreur si lesdites données ne sont pas récupérées
 * 4)  Gérer les mises à jour vision
 *
 */
public class VisionLauncher {

	/**
	 * These paths are relative to the generated index.html, so they expect a vision directory
	 * beside DIR_WORK.
	 */
	private static String DIR_CSS = "../vision/css";
	private static String DIR_JS = "../vision/js";


	private static String FILE_JQUERY = "jquery.js";
	private static String FILE_MAIN_JS = "script.js";
	private static String FILE_LEAFLET_JS = "leafletScript.js";
	private static String FILE_GLOBAL_CSS = "global.css";
	private static String FILE_MAIN_CSS = "style.css";
	private static String FILE_VISION_CONFIG = "noConfig.html";

	/**
	 * Sends F5 to the browser on X display :0, which reloads the page it is showing.
	 */
	private static String CMD_REFRESH_NAV = "DISPLAY=:0 xdotool key F5"; 

	/**
	 * Opened when the terminal may connect but the server sent no config.
	 */
	private static String URL_VISION_OK = "http://provisioning.kiosque.example/visionOk.jsp";

	public static void main(String[] args) {

		// The PC path skips the handler, Bluetooth, certificate checks, the socket server and the
		// update timer.
		if(Constants.SUR_PC){
			demarreSurPC();
		}
		else{
			// The default handler also covers the Bluetooth and socket server threads started
			// later.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
			//On initialise variables & répertoires
			Constants.init();

			//On charge l'interface utilisateur
			if(Constants.ID_TERM == null){
				try {
					//C'est que le terminal n'est pas enregistré
					LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
							.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_TERM_ID)).getAbsolutePath()).toString(), false);
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return;
			}

			// Reached only with a non-null ID_TERM, which setNomBluetooth relies on.
			prepareDemarrage();
			demarreVision();
		}

	}

	private static void prepareDemarrage(){
		//Set Nom Bluetooth
		setNomBluetooth();

		//Demarrage serveur bluetooth
		demarreServeurBluetooth();

		// The hook only prints a message and stops nothing itself.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
			@Override
			public void run(){
				System.out.println("ON ARRETE TOUT");
			}
		}));
	}

	public static void demarreVision(){
		JSONObject jRetour;
		JSONObject jConfig = null;
		try {
			//Vérification d'update Vision
			WS.checkUpdate();

			//Lancement Timer Update
			lanceTimerCheckUpdate();

			File file = null;
			// null or the "NOT_SET" marker means no client code. The local configuration page is
			// shown without querying the screen configuration. The update check and timer above
			// have already run in that case.
			if(Constants.CODE_CLIENT == null || Constants.CODE_CLIENT.equals("NOT_SET")){
				file = new File(Constants.DIR_HTML+"/"+FILE_VISION_CONFIG);
				LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
						.append(file.getAbsolutePath()).toString(), false);
			}
			else{
				jRetour = WS.getConfigurationEcran(Constants.CODE_CLIENT);

				if(jRetour != null){
					System.out.println(jRetour.toString(3));

					//On détermine si on se trouve en Dev ou pas
					Constants.EN_DEV = jRetour.optBoolean("enDev");

					//On determine si le logipol peut se connecter ou pas
					Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");

					//On controle le port d'appel VPN
					Constants.PORT_VPN = jRetour.optInt("portAppel");

					//Récupération connexion VPN
					Constants.TOKEN_VPN = jRetour.optString("tokenVpn");

					//On set le token si il y a lieu
					JSONObject jToken = jRetour.optJSONObject("token");
					if(jToken != null){
						Constants.TOKEN = jToken.optString("token");
						try {
							// If the date does not parse, TOKEN is already replaced but EXP_TOKEN
							// keeps its previous value.
							Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}


					//On controle la certification
					long tsCa = jRetour.optLong("tsCA");
					long tsCertificatVpn = jRetour.optLong("tsCertificatVPN");
					long tsConfigVpn = jRetour.optLong("tsConfigVPN");
					// Must run before socketServeurPeutDemarrer, which requires the four files
					// this call may download.
					verifieCertificats(tsCa, tsCertificatVpn, tsConfigVpn);

					//On controle si le serveur peut démarrer ou pas
					if(socketServeurPeutDemarrer()){
						//on lance le serveur Socket
						demarreServeurSocket();
					}

					//Si il y a une config, on la charge
					if(jRetour.has("config") && jRetour.optJSONObject("config").length() > 0 && Constants.PEUT_SE_CONNECTER){
						Constants.TS_CONFIG = jRetour.optLong("tsConfig");

						//Lancement Timer Check Config
						lanceTimerCheckConfig();
						//On génère le html
						jConfig = jRetour.getJSONObject("config");
						file = genereHtml(jConfig);

						// genereHtml either returns its file or throws, so the error page here
						// covers only a file missing after the write.
						if(file != null && file.exists()){
							LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
									.append(file.getAbsolutePath()).toString(), false);
						}
						else{
							LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
									.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_GENERE_PAGE)).getAbsolutePath()).toString(), false);
						}
						return;	
					}
					else if(!Constants.PEUT_SE_CONNECTER){
						//Si le client peut pas se connecter, on lance pas Vision
						LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
								.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION)).getAbsolutePath()).toString(), false);
						return;
					}
					else{
						//La page de vision fonctionne
						LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=")
								.append(URL_VISION_OK).toString(), false);
						return;
					}
				}
				else{
					LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
							.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_DONNEES)).getAbsolutePath()).toString(), false);
					return;
				}
			}

		} catch (CommandeException | FileNotFoundException | UnsupportedEncodingException e1) {
			e1.printStackTrace();

			// After a failure, connectivity decides the message: no network gives the connection
			// error page, otherwise the server error page.
			if(!Constants.networkConnected()){
				//Le logipol n'a pas de connexion réseau
				try {
					LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
							.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION)).getAbsolutePath()).toString(), false);
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				//On verifie que le réseau le rétablit pour relancer vision
				boolean connecte = false;
				// Blocks this thread until networkConnected() reports true.
				while(!connecte){
					connecte = Constants.networkConnected();
				}
				//On ferme le navigateur
				LinuxCommande.run("pkill chromium", false);
				//On relance Vision
				demarreVision();	
				return;
			}

			try {
				//Le problème vient du serveur
				System.out.println(e1);
				LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
						.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION_SERVEUR)).getAbsolutePath()).toString(), false);
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return;
		}


	}

	/**
	 * Fonction qui permet de relancer le browser vision après une perte de réseau
	 */
	public static void relanceVision(){
		//On vide les data concernant le Vision
		Constants.videWork();
		Constants.videDataClient();

		JSONObject jRetour;
		JSONObject jConfig = null;
		try {
			jRetour = WS.getConfigurationEcran(Constants.CODE_CLIENT);

			File file = null;
			if(jRetour == null){
				LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
						.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_DONNEES)).getAbsolutePath()).toString(), false);
				return;
			}
			else{
				//On détermine si on se trouve en Dev ou pas
				Constants.EN_DEV = jRetour.optBoolean("enDev");

				//On determine si le logipol peut se connecter ou pas
				Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");

				//On set le token si il y a lieu
				JSONObject jToken = jRetour.optJSONObject("token");
				if(jToken != null){
					Constants.TOKEN = jToken.optString("token");
					try {
						Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}

				//Si il y a une config, on la charge
				if(jRetour.has("config") && jRetour.optJSONObject("config").length() > 0 && Constants.PEUT_SE_CONNECTER){
					Constants.TS_CONFIG = jRetour.optLong("tsConfig");

					//Lancement Timer Check Config
					lanceTimerCheckConfig();
					//On génère le html
					jConfig = jRetour.getJSONObject("config");
					file = genereHtml(jConfig);

					if(file != null && file.exists()){
						LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
								.append(file.getAbsolutePath()).toString(), false);
					}
					else{
						LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
								.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_GENERE_PAGE)).getAbsolutePath()).toString(), false);
					}
					return;
				}
				else if(!Constants.PEUT_SE_CONNECTER){
					//Si le client peut pas se connecter, on lance pas Vision
					LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
							.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION)).getAbsolutePath()).toString(), false);
					return;
				}
				else{
					//La page de vision fonctionne
					LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=")
							.append(URL_VISION_OK).toString(), false);
					return;
				}
			}

		} catch (CommandeException | FileNotFoundException | UnsupportedEncodingException e1) {
			e1.printStackTrace();

			if(!Constants.networkConnected()){
				//Le logipol n'a pas de connexion réseau
				try {
					LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
							.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION)).getAbsolutePath()).toString(), false);
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				//On verifie que le réseau le rétablit pour relancer vision
				boolean connecte = false;
				while(!connecte){
					connecte = Constants.networkConnected();
				}
				//On ferme le navigateur
				LinuxCommande.run("pkill chromium", false);
				//On relance Vision
				relanceVision();	
				return;
			}

			try {
				//Le problème vient du serveur
				System.out.println(e1);
				LinuxCommande.run(new StringBuilder("DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=file://")
						.append(VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION_SERVEUR)).getAbsolutePath()).toString(), false);
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Regenerates index.html and sends F5 to the open browser instead of relaunching it. When the
	 * answer is null, the config is empty or connection is refused, the browser keeps showing its
	 * current page. Errors are only logged.
	 */
	public static void rafraichitVision(){
		JSONObject jRetour;
		JSONObject jConfig = null;
		try {
			jRetour = WS.getConfigurationEcran(Constants.CODE_CLIENT);
			if(jRetour != null)
			{
				//On détermine si on se trouve en Dev ou pas
				Constants.EN_DEV = jRetour.optBoolean("enDev");

				//On determine si le logipol peut se connecter ou pas
				Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");

				//On set le token si il y a lieu
				JSONObject jToken = jRetour.optJSONObject("token");
				if(jToken != null){
					Constants.TOKEN = jToken.optString("token");
					try {
						Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}
				//Si il y a une config, on la charge
				if(jRetour.has("config") && jRetour.optJSONObject("config").length() > 0 && Constants.PEUT_SE_CONNECTER){
					Constants.TS_CONFIG = jRetour.optLong("tsConfig");

					jConfig = jRetour.getJSONObject("config");
					File file = genereHtml(jConfig);

					if(file != null && file.exists()){
						// Sent only when the regenerated file exists, so the reload picks up the
						// new index.html.
						LinuxCommande.run(CMD_REFRESH_NAV, false);
					}
				}
			}
		} catch (CommandeException | FileNotFoundException | UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Fonction qui démarre le service bluetooth pour Vision
	 */
	private static void demarreServeurBluetooth(){
		// Runs on its own thread so demarreVision is not blocked. On IOException the thread just
		// ends and the server is not restarted.
		new Thread(){
			@Override
			public void run(){
				try {
					BluetoothServer.main(null);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println(e);
				}
			}
		}.start();
	}

	/**
	 * Fonction qui nomme le terminal "Vision-" suivi des quatre derniers caractères de l'id_term
	 */
	private static void setNomBluetooth(){
		// ID_TERM needs at least 4 characters, or substring throws
		// StringIndexOutOfBoundsException. For example, "ABC12345" gives "Vision-2345".
		String nomTerminal = new StringBuilder("Vision-").append(Constants.ID_TERM.substring(Constants.ID_TERM.length()-4)).toString();
		//Change le hostname du Vision
		LinuxCommande.run(new StringBuilder("echo PRETTY_HOSTNAME=").append(nomTerminal).append(" | sudo tee /etc/machine-info").toString(), false);
		//Change le nom du bluetooth
		LinuxCommande.run(new StringBuilder("echo system-alias ").append(nomTerminal).append(" | bluetoothctl").toString(), false);
		//Pas indispensable mais activer la connexion Bluetooth
		LinuxCommande.run("echo discoverable on | bluetoothctl", false);
	}

	/**
	 * Fonction pour démarrer le serveur de communication avec le VPN
	 */
	private static void demarreServeurSocket(){
		// Same pattern as the Bluetooth server: the thread ends on IOException and is not
		// restarted.
		new Thread(){
			@Override
			public void run(){
				try {
					VisionSocketServer.main(null);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println(e);
				}
			}
		}.start();
	}

	/**
	 * Lance le Timer pour vérifier la mise à jour du logiciel Vision
	 */
	private static void lanceTimerCheckUpdate(){
		TimersManager.setTimerCheckUpdate();
	}

	/**
	 * Lance le Timer pour vérifier les modifications de config propres au client
	 */
	private static void lanceTimerCheckConfig(){
		TimersManager.setTimerCheckConfig();
	}

	/**
	 * Effectue la vérification de Certificat
	 * @param tsCa
	 * @param tsCertif
	 * @param tsConfigVPN
	 */
	private static void verifieCertificats(long tsCa, long tsCertif, long tsConfigVPN){
		// These names are sent to WS.getRessource to choose which files the server returns.
		List<String> ressourcesADemander = new ArrayList<String>();
		//CA VPN ---------------------------------------------------------
		if((!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_CA_VPN).exists()) || (tsCa > Constants.TS_CA)){
			ressourcesADemander.add("caVPN");
		}

		//CERTIFICAT ------------------------------------------------------
		if((!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_CERTIFICAT_VPN).exists()) || 
				(!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_KEY_VPN).exists()) || 
				(tsCertif > Constants.TS_CERTIFICAT_VPN)){
			ressourcesADemander.add("certificatVPN");
		}

		//CONFIG VPN -------------------------------------------------------
		if((!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_CONF_VPN).exists()) || (tsConfigVPN > Constants.TS_CONFIG_VPN)){
			ressourcesADemander.add("confVPN");
		}

		//Si il y a des ressources à demander, on les demande ici
		if(ressourcesADemander.size() > 0){
			try {
				//On récupère les ressources
				JSONObject retourCertifs = WS.getRessource(Constants.CODE_CLIENT, Constants.TOKEN, ressourcesADemander.toArray(new String[0]));

				//On parse les ressources reçues
				JSONArray jCertifs = retourCertifs.optJSONArray("fichiers");

				//On traite les données
				if(jCertifs != null && jCertifs.length() > 0){

					//On effectue un Stop sur OpenVPN
					LinuxCommande.runAvecResultat("systemctl stop openvpn.service", true);

					// OpenVPN is stopped before this loop and started after it, so files are
					// replaced while the service is down. A write failure on one entry is logged
					// and the loop goes on to the next.
					for(int i = 0; i < jCertifs.length(); i++){
						//On récupère les datas de chaque fichier
						JSONObject jCertif = jCertifs.getJSONObject(i);

						String filename = null;
						String contenu = null;

						//On regarde le type de fichier à traiter
						if(jCertif.optString("type").equals("client.crt")){
							filename = Constants.FILE_CERTIFICAT_VPN;
							contenu = jCertif.optString("contenu");
						}
						else if(jCertif.optString("type").equals("client.key")){
							filename = Constants.FILE_KEY_VPN;
							contenu = jCertif.optString("contenu");
						}
						else if(jCertif.optString("type").equals("ca.crt")){
							filename = Constants.FILE_CA_VPN;
							contenu = jCertif.optString("contenu");
						}
						else if(jCertif.optString("type").equals("client.conf")){
							filename = Constants.FILE_CONF_VPN;
							contenu = jCertif.optString("contenu");
						}

						byte[] bContenu = null;

						// Entries with empty content are skipped. An unknown "type" leaves
						// filename null, so nothing is written for it. The MIME decoder accepts
						// Base64 split across lines.
						if(contenu != null && contenu.length() > 0){
							//On traite le contenu Base64
							bContenu = Base64.getMimeDecoder().decode(contenu);

							//On créé le fichier si toutes les conditions sont réunies
							if(bContenu != null && bContenu.length > 0 && filename != null){
								//On set le Certificat
								File fileCertif = new File(Constants.DIR_WORK+"/"+filename);
								try {
									// The file is first written under DIR_WORK and then copied
									// into the OpenVPN directory with cp.
									FileUtil.setFile(fileCertif, bContenu);

									//On copie le fichier dans le dossier OpenVPN
									if(fileCertif != null && fileCertif.length() > 0){
										LinuxCommande.runAvecResultat("cp "+fileCertif.getAbsolutePath()+" "+Constants.DIR_OPENVPN+"/"+filename, true);
									}

									//On vérifie que le nouveau certificat existe bien dans le dossier OpenVPN
									File fileCertifOpenVpn = new File(Constants.DIR_OPENVPN+"/"+filename);
									// The copy counts only if the file in the OpenVPN directory
									// was modified within the last 5000 ms. For example, with now
									// = 1,000,000 ms, lastModified must exceed 995,000. Only then
									// does the stored timestamp advance, so a failed copy leaves
									// the old value and the resource is requested again on the
									// next start.
									if(fileCertifOpenVpn.exists() && fileCertifOpenVpn.lastModified() > new Date().getTime() - 5000){
										//SI CERTIFICAT OU KEY > ON CHANGE TIMESTAMP
										if(filename.equals(Constants.FILE_CERTIFICAT_VPN) || filename.equals(Constants.FILE_KEY_VPN)){
											//on update le TS du CERTIFICAT
											Constants.TS_CERTIFICAT_VPN = tsCertif;
										}
										//SI CA OU CONF > ON CHANGE TIMESTAMP
										else if(filename.equals(Constants.FILE_CA_VPN)){
											//on update le TS du CA
											Constants.TS_CA = tsCa;
										}
										else if(filename.equals(Constants.FILE_CONF_VPN)){
											//on update le TS du CONFIG OPENVPN
											Constants.TS_CONFIG_VPN = tsConfigVPN;
										}
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}	
						}
					}
					//On relance le service OPENVPN
					LinuxCommande.runAvecResultat("systemctl start openvpn.service", true);

					//On persiste les changement du Certificat
					Constants.saveConfig();
				}
			} catch (CommandeException e) {
				// The fetch is abandoned and nothing is saved, so the stored timestamps stay as
				// they were and the next start asks again.
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Permet de s'assurer que le serveur peut démarrer. Autrement il peut avoir des conséquences
	 * @return
	 */
	private static boolean socketServeurPeutDemarrer(){
		// Every check runs and any single failure returns false. Starting requires the CA,
		// certificate, key and config files, a non-empty VPN IP, PORT_VPN > 0 and a non-blank
		// TOKEN_VPN. A missing "portAppel" reads as 0 and therefore blocks the start.
		boolean peutDemarrer = true;
		//On s'assure que les certificats soient bien présents
		//CA VPN ---------------------------------------------------------
		if((!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_CA_VPN).exists())){
			peutDemarrer = false;
		}

		//CERTIFICAT ------------------------------------------------------
		if((!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_CERTIFICAT_VPN).exists())){
			peutDemarrer = false;
		}

		//KEY ------------------------------------------------------
		if((!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_KEY_VPN).exists())){
			peutDemarrer = false;
		}


		//CONFIG VPN -------------------------------------------------------
		if((!new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_CONF_VPN).exists())){
			peutDemarrer = false;
		}

		//On vérifie que l'IP du VPN soit bien connectée
		String ipVpn = VisionNetworkManager.getIpVPN();
		if(ipVpn == null || ipVpn.length() == 0){
			peutDemarrer = false;
		}

		//On vérifie le port d'appel
		if(Constants.PORT_VPN <= 0){
			peutDemarrer = false;
		}

		//On vérifie le token
		if(Constants.TOKEN_VPN == null || Constants.TOKEN_VPN.trim().equals("")){
			peutDemarrer = false;
		}

		return peutDemarrer;
	}

	/**
	 * Création du fichier html niveau Vision par rapport à la configuration reçue depuis le serveur
	 * @param jConfig
	 * @return
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static File genereHtml(JSONObject jConfig) throws FileNotFoundException, UnsupportedEncodingException{
		// Always overwrites DIR_WORK/index.html.
		File file = new File(Constants.DIR_WORK+"/index.html");

		VisionConfig config = new VisionConfig(jConfig);

		StringBuffer sbHtml = new StringBuffer("<!DOCTYPE html>");
		sbHtml.append("<html>\n");
		sbHtml.append("<head>\n");

		//------------- GENERATION ENTÊTE HTML -------------------
		sbHtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		sbHtml.append("<title>").append(config.getLeftTitre()).append("</title>\n");
		//JS
		sbHtml.append("<script type=\"text/javascript\" src=\"").append(DIR_JS).append("/").append(FILE_MAIN_JS).append("\"></script>\n");
		sbHtml.append("<script type=\"text/javascript\" src=\"").append(DIR_JS).append("/").append(FILE_JQUERY).append("\"></script>\n");
		//CSS
		sbHtml.append("<link rel=\"stylesheet\" href=\"").append(DIR_CSS).append("/").append(FILE_GLOBAL_CSS).append("\" />\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\"").append(DIR_CSS).append("/").append(FILE_MAIN_CSS).append("\" />\n");

		//LEAFLET CSS & JS
		sbHtml.append("<link rel=\"stylesheet\" href=\"").append(DIR_JS).append("/leaflet/leaflet.css\" />\n");
		sbHtml.append("<script src=\"").append(DIR_JS).append("/leaflet/leaflet-src.js\"></script>\n");
		sbHtml.append("<script src=\"").append(DIR_JS).append("/leaflet/leaflet.js\"></script>\n");

		//AJOUTER EASY PRINT
		sbHtml.append("<script src=\"").append(DIR_JS).append("/leaflet/easyPrint/jQuery.print.js\"></script>\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\"").append(DIR_JS).append("/leaflet/easyPrint/easyPrint.css\"/>\n");
		sbHtml.append("<script src=\"").append(DIR_JS).append("/leaflet/easyPrint/leaflet.easyPrint.js\"></script>\n");

		//ENDENTETE
		sbHtml.append("</head>\n");

		//-------------- GENERATION DE LA PAGE --------------------------
		sbHtml.append("<body onload=\"ajouteReloadIframe();\">\n");

		//-------------- HEADER ----------------------
		sbHtml.append("<div id=\"header\">\n");
		//Left Title
		sbHtml.append("<div class=\"headerItem\">\n");
		sbHtml.append("<h2 id=\"leftTitle\">");
		sbHtml.append(config.getLeftTitre());
		sbHtml.append("</h2>\n");
		//--- Ajout version vision --------------------
		sbHtml.append("<p id=\"versionVision\">").append(Constants.VERSION_VISION_TELROREN).append("</p>");
		sbHtml.append("</div>\n");

		//Heure
		sbHtml.append("<div class=\"headerItem\">\n");
		sbHtml.append("<h2 id=\"horloge\"></h2>\n");
		sbHtml.append("</div>\n");

		//Num page & titre right
		sbHtml.append("<div class=\"headerItem\">\n");
		sbHtml.append("<h2 id=\"rightTitle\">");
		sbHtml.append(config.getRightTitre());
		sbHtml.append("</h2>\n"); 
		//Ajout numéro de page
		sbHtml.append("<p id=\"vision-num-page\"></p>");
		sbHtml.append("</div>\n");

		sbHtml.append("</div>\n"); //ferme id=header

		//--------------- ZONE CONTENU ---------------------------------
		sbHtml.append(config.getGrilleHtml());

		//--------------- FOOTER ---------------------------------------
		sbHtml.append("<div id=\"footer\">\n");	
		sbHtml.append("<marquee");
		sbHtml.append(" id=\"vision-footer-marquee\"");
		sbHtml.append(" behavior=\"alternate\"");
		sbHtml.append(" direction=\"left\"");
		sbHtml.append(">\n<h2 id=\"vision-footer-text\">");
		sbHtml.append(config.getFooterTitre());
		sbHtml.append("</h2>\n</marquee>\n");
		sbHtml.append("</div>\n"); //ferme id=footer

		// The footer title is also saved to titreFooter.data. A write failure is only logged and
		// the page is still produced.
		File fileFooterTitre = new File(Constants.DIR_WORK+"/titreFooter.data");
		try {
			FileUtil.setFile(fileFooterTitre, config.getFooterTitre());
		} catch (IOException e) {
			e.printStackTrace();
		}

		//Balise script de lancement
		sbHtml.append("<script type=\"text/javascript\">\n");
		//Déclaration des variables
		sbHtml.append("let data = ").append(config.getDataAffichage()).append(";\n");
		// Both variables are declared before the init() call. leafletScript.js is loaded only
		// after that call.
		sbHtml.append("let colors = ").append(config.getJCouleurs()).append(";\n");

		sbHtml.append("init();\n");
		sbHtml.append("</script>");
		
		//Chargement Leaflet
		sbHtml.append("<script type=\"text/javascript\" src=\"").append(DIR_JS).append("/").append(FILE_LEAFLET_JS).append("\"></script>\n");
		

		//Fin de Page
		sbHtml.append("</body>\n");
		sbHtml.append("</html>");

		// Written in UTF-8 to match the meta charset in the head. A missing DIR_WORK throws
		// FileNotFoundException to the caller.
		PrintWriter writer = new PrintWriter(file, "UTF-8");
		writer.println(sbHtml.toString());
		writer.close();

		return file;
	}

	//PC uniquement
	private static void demarreSurPC(){
		// Local run with fixed file paths under D:. No certificates, socket server or update timer
		// are handled. PORT_VPN keeps its previous value when "portAppel" is absent.
		Constants.initPc();
		JSONObject jConfig = null;
		try {
			if(Constants.CODE_CLIENT == null || Constants.CODE_CLIENT.equals("NOT_SET")){
				//On ouvre PAS NOT SET
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI("file://D:/logipolWeb/vision/html/noConfig.html"));
				}
				return;
			}
			else{
				JSONObject jRetour = WS.getConfigurationEcran(Constants.CODE_CLIENT);
				if(jRetour != null)
				{
					System.out.println(jRetour.toString(3));
					//On détermine si on se trouve en Dev ou pas
					Constants.EN_DEV = jRetour.optBoolean("enDev");

					//On determine si le logipol peut se connecter ou pas
					Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");

					//On controle le port d'appel VPN
					Constants.PORT_VPN = jRetour.optInt("portAppel", Constants.PORT_VPN);

					//On set le token si il y a lieu
					JSONObject jToken = jRetour.optJSONObject("token");
					if(jToken != null){
						Constants.TOKEN = jToken.optString("token");
						try {
							Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}

					//Si il y a une config, on la charge
					if(jRetour.has("config") && jRetour.optJSONObject("config").length() > 0 && Constants.PEUT_SE_CONNECTER){
						Constants.TS_CONFIG = jRetour.optLong("tsConfig");

						//Lancement Timer Check Config
						lanceTimerCheckConfig();
						//On génère le html
						jConfig = jRetour.getJSONObject("config");
						File file = genereHtml(jConfig);

						if(file != null && file.exists()){
							//On ouvre le browser par défaut et on navigue sur le Vision

							if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
								Desktop.getDesktop().browse(new URI("file://D:/logipolWeb/work/index.html"));
							}


						}
						else{
							// The error page is generated first, then opened from the fixed
							// erreur.html path.
							VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_GENERE_PAGE));
							if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
								Desktop.getDesktop().browse(new URI("file://D:/logipolWeb/work/erreur.html"));
							}
						}
						return;	
					}
					else if(!Constants.PEUT_SE_CONNECTER){
						//Si le client peut pas se connecter, on lance pas Vision
						VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION));
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
							Desktop.getDesktop().browse(new URI("file://D:/logipolWeb/work/erreur.html"));
						}
						return;
					}
					else{
						//La page de vision fonctionne
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
							Desktop.getDesktop().browse(new URI(URL_VISION_OK));
						}
						return;
					}
				}
				else{
					VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_DONNEES));
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						Desktop.getDesktop().browse(new URI("file://D:/logipolWeb/work/erreur.html"));
					}
					return;
				}
			}
		} catch (CommandeException | IOException | URISyntaxException e1) {
			e1.printStackTrace();

			if(!Constants.networkConnected()){
				//Le logipol n'a pas de connexion réseau
				try {
					VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION));
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						Desktop.getDesktop().browse(new URI("file://D:/logipolWeb/work/erreur.html"));
					}
				} catch (IOException | URISyntaxException e) {
					e.printStackTrace();
				}

				//On verifie que le réseau le rétablit pour relancer vision
				boolean connecte = false;
				// Blocks until the network returns. The desktop browser is not closed before the
				// retry.
				while(!connecte){
					connecte = Constants.networkConnected();
				}
				//On relance Vision
				demarreSurPC();	
				return;
			}

			try {
				//Le problème vient du serveur
				System.out.println(e1);
				VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION_SERVEUR));
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI("file://D:/logipolWeb/work/erreur.html"));
				}
			} catch (IOException | URISyntaxException e) {
				e.printStackTrace();
			}
			return;
		}
	}





}
