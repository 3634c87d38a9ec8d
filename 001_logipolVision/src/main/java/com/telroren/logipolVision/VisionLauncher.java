/*
 * Starts a display terminal and keeps its browser page in line with the screen configuration the
 * web service returns. main checks that a terminal id exists, names the Bluetooth device, starts
 * the Bluetooth server on its own thread, then calls demarreVision. demarreVision fetches the
 * configuration, copies the reply into static fields of Constants, syncs the VPN files, may start
 * the socket server, then builds an HTML page from the config or picks an error page or a fixed
 * remote page, and opens it through the environement.sh lanceNav action. relanceVision and
 * rafraichitVision repeat the fetch-and-render steps for a full reload or an in-place refresh. On
 * a web-service failure, the start and reload paths show an error page, wait for the network, then
 * call themselves again.
 */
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisionLauncher {

	/**
	 * Relative to the generated page: genereHtml writes these into script and link tags, so the
	 * browser resolves them against the folder holding index.html.
	 */
	private static String DIR_CSS = "../vision/css";
	private static String DIR_JS = "../vision/js";
	
	/**
	 * Bare file names that genereHtml joins to DIR_JS or DIR_CSS.
	 */
	private static String FILE_JQUERY = "jquery.js";
	private static String FILE_MAIN_JS = "script.js";
	private static String FILE_LEAFLET_CARTO_JS = "leafletCartoScript.js";
	private static String FILE_LEAFLET_JS = "leafletScript.js";
	private static String FILE_GLOBAL_CSS = "global.css";
	private static String FILE_MAIN_CSS = "style.css";
	private static String FILE_VISION_CONFIG = "noConfig.html";
	
	public static String URL_VISION_OK = "http://provisioning.portail-ecran.example/visionOk.jsp";
	
	public static void main(String[] args) {
		
		// Set before anything else, so exceptions that escape any later thread without its own
		// handler, including the Bluetooth and socket server threads, reach this handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		
		// Must run before the check below, which reads Constants.ID_TERM.
		Constants.init();
		
		// Without a terminal id, only the error page is shown and main returns; setNomBluetooth
		// could not run anyway, since it takes a substring of ID_TERM.
		if (Constants.ID_TERM == null) {				
			try {
				
				String[] params = {"lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_TERM_ID)).getAbsolutePath()};
				LinuxCommande.runScript("environement.sh", params);
				
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
			
			return;
		}
		
		// Bluetooth starts before the config fetch, so it runs even when the web service later
		// fails.
		prepareDemarrage();

		demarreVision();
	}

	private static void prepareDemarrage() {

		setNomBluetooth();
		demarreServeurBluetooth();
		
		// The hook only prints a message; it stops none of the threads or timers started here.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			
			public void run() {
				
				System.out.println("ON ARRETE TOUT");
			}
		}));

	}

	/**
	 * Full start sequence: update check, client code check, log upload, config fetch, VPN sync,
	 * socket server, then page display. On CommandeException it waits for the network and calls
	 * itself again.
	 */
	public static void demarreVision() {

		File fileHtml = null;
		JSONObject jRetour = null;
		JSONObject jConfig = null;

		try {

			// The update check and its timer come before the client code test, so they run even on
			// an unconfigured terminal.
			WS.checkUpdate();
			lanceTimerCheckUpdate();
			
			// Both null and "NOT_SET" mean no client code; the no-config page is shown and nothing
			// is fetched.
			if (Constants.CODE_CLIENT == null || Constants.CODE_CLIENT.equals("NOT_SET")) {
				
				String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlNoConfig().getAbsolutePath() };
				LinuxCommande.runScript("environement.sh", params);
				
				return;
			}
			
			System.out.println("Longueur : "+new File(Constants.DIR_LOGS).listFiles().length);
			// Any file in the logs folder triggers envoiAuSupport before the configuration is
			// fetched.
			if (new File(Constants.DIR_LOGS).listFiles().length > 0) {
				VisionToolkit.envoiAuSupport();
			}
			
			// A null reply leads to the "data not retrieved" page, while a thrown
			// CommandeException goes to the network or server handling in the catch below.
			jRetour = WS.getConfigurationEcran(Constants.CODE_CLIENT);

			if (jRetour != null) {

				// récuperation des information de jRetour
				Constants.EN_DEV = jRetour.optBoolean("enDev");
				// The org.json opt getters return false, 0 or "" for missing keys, so a missing
				// permission means not allowed, and a missing port or VPN token later makes
				// socketServeurPeutDemarrer return false.
				Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");
				Constants.PORT_VPN = jRetour.optInt("portAppel");
				Constants.TOKEN_VPN = jRetour.optString("tokenVpn");
				JSONObject jToken = jRetour.optJSONObject("token");
				if (jToken != null) {
					Constants.TOKEN = jToken.optString("token");
					try {
						// On a ParseException only the trace is printed, and EXP_TOKEN keeps its
						// previous value.
						Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
					} catch (ParseException e) {

						e.printStackTrace();
					}
				}
				// A missing timestamp reads as 0; for tsCertificatVPN that makes
				// verifieCertificats delete the local certificate and key.
				long tsCa = jRetour.optLong("tsCA");
				long tsCertificatVpn = jRetour.optLong("tsCertificatVPN");				
				long tsConfigVpn = jRetour.optLong("tsConfigVPN");				
				
				//On compare les timestamps pour voir si le CA, le certificat et le fichier de conf sont à jour ou non
				verifieCertificats(tsCa, tsCertificatVpn, tsConfigVpn);
				
				// Called after verifieCertificats, so files it just downloaded count in the
				// readiness check.
				if (socketServeurPeutDemarrer()) {
					demarreServeurSocket();
				}

				// Three outcomes: non-empty config with permission gives the generated page, no
				// permission gives the forbidden page, and permission without a non-empty config
				// opens URL_VISION_OK.
				if ((jRetour.has("config")) && (jRetour.optJSONObject("config").length() > 0)
						&& (Constants.PEUT_SE_CONNECTER)) {
										
					// TS_CONFIG is stored from this reply before the config-check timer is
					// scheduled.
					Constants.TS_CONFIG = jRetour.optLong("tsConfig");
					
					lanceTimerCheckConfig();

					jConfig = jRetour.getJSONObject("config");
					
					// On génere les fichiers ici
					fileHtml = genereHtml(jConfig);

					// genereHtml returns the index.html it wrote; a null or absent file shows the
					// page-generation error page instead.
					if ((fileHtml == null) || (!fileHtml.exists())) {
						// Lancer une erreur générale qui donnera la raison
						// ainsi qu'un code erreur

						String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_GENERE_PAGE)).getAbsolutePath() };
						LinuxCommande.runScript("environement.sh", params);
						
						return;
					}

					// On invoque la methode pour lancer le navigateur
					String[] params = { "lanceNav", "file://" + fileHtml.getAbsolutePath() };
					LinuxCommande.runScript("environement.sh", params);
					
					return;

				}else if (!Constants.PEUT_SE_CONNECTER) {
					
					// Afficher CODE_INTERDIT_CONNEXION

					String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION)).getAbsolutePath() };
					LinuxCommande.runScript("environement.sh", params);
					
				}else {
					
					String[] params = { "lanceNav", URL_VISION_OK };
					LinuxCommande.runScript("environement.sh", params);
					
				}
			} else {

				// Lancer une erreur disant que les donnees n'ont pu etre
				// recuperees
				
				String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_DONNEES)).getAbsolutePath() };
				LinuxCommande.runScript("environement.sh", params);
	
			}

		} catch (CommandeException | FileNotFoundException | UnsupportedEncodingException e1) {
			
			e1.printStackTrace();
			
			// Constants.networkConnected() chooses between waiting for the network and showing the
			// server-unreachable page.
			if (!Constants.networkConnected()) {

				// Cas ou il n'y a pas de connexion de disponible
				// On ouvre dans le chromium une page HTML disant qu'il faut
				// connecter le boitier à internet

				// Selon la valeur de netwowrkConnected() cela signifie que
				// l'outil n'a pas de connexion reseau de disponible ou que
				// celle ci n'est pas bonne

				try {

					String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION)).getAbsolutePath() };
					LinuxCommande.runScript("environement.sh", params);
					
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					
					e.printStackTrace();
				}

				// Polls Constants.networkConnected() until it returns true, holding this thread
				// meanwhile; then the browser showing the error page is killed and the whole start
				// sequence runs again.
				Boolean isNetworkUp = false;

				// on attend que le reseau se connecte
				while (isNetworkUp == false) {
					isNetworkUp = Constants.networkConnected();
				}

				// Si le reseau est ok, on ferme le chromium et on relance
				LinuxCommande.runScript("environement.sh", "killChromium");
				
				// Each new failure adds another nested call, and the update check and its timer
				// are repeated on every retry.
				demarreVision();
				
			} else { // Cas ou il y a une connexion mais avec serveur du DC
						// injoignable

				// => Afficher la page html d'erreur "impossible de connecter au
				// serveur" ( code_err CODE_ERR_CONNEXION_SERVEUR

				try {
					// The exception is also printed to stdout before the server-unreachable page
					// is shown.
					System.out.println(e1);
					String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION_SERVEUR)).getAbsolutePath() };
					LinuxCommande.runScript("environement.sh", params);
					
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reload path: clears work and client data, then fetches and renders like demarreVision. It
	 * skips the update check, log upload, VPN sync and socket server, and retries itself after a
	 * network wait.
	 */
	public static void relanceVision() {
		
		// Both clears run before the fetch, so state they remove is gone before the new reply is
		// applied.
		Constants.videWork();
		Constants.videDataClient();
		
		File fileHtml = null;
		JSONObject jRetour = null;
		JSONObject jConfig = null;

		try {

			jRetour = WS.getConfigurationEcran(Constants.CODE_CLIENT);

			if (jRetour != null) {

				// Unlike demarreVision, the VPN port, VPN token and VPN timestamps are not read,
				// so they keep the values from start-up.
				Constants.EN_DEV = jRetour.optBoolean("enDev");
				Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");
				JSONObject jToken = jRetour.optJSONObject("token");
				if (jToken != null) {
					Constants.TOKEN = jToken.optString("token");
					try {
						Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
					} catch (ParseException e) {

						e.printStackTrace();
					}
				}

				// Same three-way choice as in demarreVision, including restarting the config-check
				// timer.
				if ((jRetour.has("config")) && (jRetour.optJSONObject("config").length() > 0) && (Constants.PEUT_SE_CONNECTER)) {
					
					Constants.TS_CONFIG = jRetour.optLong("tsConfig");
					
					lanceTimerCheckConfig();

					jConfig = jRetour.getJSONObject("config");
					
					// On génere les fichiers ici
					fileHtml = genereHtml(jConfig);

					// The success test here is the inverse of the one in demarreVision; both lead
					// to the same two pages.
					if ((fileHtml != null) && (fileHtml.exists())) {
						
						String[] params = { "lanceNav", "file://" + fileHtml.getAbsolutePath() };
						LinuxCommande.runScript("environement.sh", params);
						
					} else { 
						
						String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_GENERE_PAGE)).getAbsolutePath() };
						LinuxCommande.runScript("environement.sh", params);
					}
					
				} else if (!Constants.PEUT_SE_CONNECTER) {
					
					String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION)).getAbsolutePath() };
					LinuxCommande.runScript("environement.sh", params);
					
				} else {

					
					String[] params = { "lanceNav", URL_VISION_OK };
					LinuxCommande.runScript("environement.sh", params);
				}

			} else {

				String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_DONNEES)).getAbsolutePath() };
				LinuxCommande.runScript("environement.sh", params);
			}

		} catch (CommandeException | FileNotFoundException | UnsupportedEncodingException e1) {
			
			e1.printStackTrace();
			
			if (!Constants.networkConnected()) {

				try {
					
					String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION)).getAbsolutePath() };
					LinuxCommande.runScript("environement.sh", params);
					
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					
					e.printStackTrace();
				}

				Boolean isNetworkUp = false;
				
				while (isNetworkUp == false) {
					isNetworkUp = Constants.networkConnected();
				}

				LinuxCommande.runScript("environement.sh", "killChromium");
				
				// The retry calls relanceVision, so work and client data are cleared again before
				// refetching.
				relanceVision();
				
			} else { // Cas ou il y a une connexion mais avec serveur du DC injoignable

				try {
					
					System.out.println(e1);
					
					String[] params = { "lanceNav", "file://" + VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION_SERVEUR)).getAbsolutePath() };
					LinuxCommande.runScript("environement.sh", params);
					
				} catch (FileNotFoundException | UnsupportedEncodingException e) {
					
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Regenerates index.html and runs the rafraichitNav action on the open browser instead of
	 * launching a new one. No timer is restarted. A null reply, a refusal or an empty config
	 * changes nothing on screen, and failures are only printed.
	 */
	public static void rafraichitVision() {
		
		File fileHtml = null;
		JSONObject jRetour = null;
		JSONObject jConfig = null;

		try {

			jRetour = WS.getConfigurationEcran(Constants.CODE_CLIENT);

			if (jRetour != null) {

				Constants.EN_DEV = jRetour.optBoolean("enDev");
				Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");
				JSONObject jToken = jRetour.optJSONObject("token");
				if (jToken != null) {
					Constants.TOKEN = jToken.optString("token");
					try {
						Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
					} catch (ParseException e) {

						e.printStackTrace();
					}
				}

				if ((jRetour.has("config")) && (jRetour.optJSONObject("config").length() > 0) && (Constants.PEUT_SE_CONNECTER)) {
					
					// TS_CONFIG is updated even if the page generation that follows fails.
					Constants.TS_CONFIG = jRetour.optLong("tsConfig");
					
					jConfig = jRetour.getJSONObject("config");
					
					// On génere les fichiers ici
					fileHtml = genereHtml(jConfig);

					if ((fileHtml != null) && (fileHtml.exists())) {
						
						// Only runs if the file was produced, so a failed generation leaves the
						// current page untouched.
						LinuxCommande.runScript("environement.sh", "rafraichitNav");
					}
				}
			}

		} catch (CommandeException | FileNotFoundException | UnsupportedEncodingException e1) {
			
			e1.printStackTrace();
		}
	}
	
	private static void demarreServeurBluetooth() {
		
		// BluetoothServer.main runs on its own thread so main can go on; an IOException ends that
		// thread after printing.
		Thread threadBluetooth = new Thread() {
			public void run() {
				try {
					BluetoothServer.main(null);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println(e);
				}
			};
		};
		threadBluetooth.start();
	}
	
	/**
	 * ID_TERM must have at least four characters or substring throws; for example "TERM12345678"
	 * gives "Vision-5678".
	 */
	private static void setNomBluetooth() {
		// Nom : "Vision-" suivi des 4 derniers caracteres de l'id du terminal
		String nomTerminal = Constants.ID_TERM.substring(Constants.ID_TERM.length()-4);
		nomTerminal = "Vision-"+nomTerminal;

		String[] params = {"setNom", nomTerminal};
		// The script's output is read but not used.
		LinuxCommande.runScriptAvecResultat("bluetooth.sh", params);
	}
	
	private static void demarreServeurSocket() {
		
		// Same thread pattern as the Bluetooth server; only called when socketServeurPeutDemarrer
		// returns true.
		Thread threadSocket = new Thread() {
			public void run() {
				try {
					VisionSocketServer.main(null);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println(e);
				}
			};
		};
		threadSocket.start();
	}

	private static void lanceTimerCheckUpdate() {
		
		TimersManager.setTimerCheckUpdate();
	}
	
	/**
	 * Public so the config-check timer can be scheduled from outside this class.
	 */
	public static void lanceTimerCheckConfig() {
		
		TimersManager.setTimerCheckConfig();
	}
	
	/**
	 * Compares server timestamps with those stored in Constants and checks the OpenVPN files. It
	 * requests any missing or newer resource, replaces the files while OpenVPN is stopped, then
	 * saves the updated timestamps.
	 */
	private static void verifieCertificats(long tsCa, long tsCertificatVpn, long tsConfigVpn) {
		
		System.out.println("Ts certificat : "+tsCertificatVpn);

		// A certificate timestamp of 0 deletes the local certificate and key, so the check below
		// finds them missing and requests certificatVPN.
		if (tsCertificatVpn == 0L) {
			File fileCertificatVPN = new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_CERTIFICAT_VPN);
			File fileCleVPN = new File(Constants.DIR_OPENVPN+"/"+Constants.FILE_KEY_VPN);
			
			if (fileCertificatVPN.exists()) {
				String[] params = {"removeSystem", fileCertificatVPN.getAbsolutePath()};
				LinuxCommande.runScript("environement.sh", params);
				
			}
			if (fileCleVPN.exists()) {
				String[] params = {"removeSystem", fileCleVPN.getAbsolutePath()};
				LinuxCommande.runScript("environement.sh", params);
			}
			
			System.out.println(fileCertificatVPN.exists());
			System.out.println(fileCleVPN.exists());
		}
		
		// Holds the resource names caVPN, certificatVPN and confVPN sent to WS.getRessource.
		List<String> ressourcesADemander = new ArrayList<String>();
		
		// Verif du ca
		String[] paramsCa = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+ Constants.FILE_CA_VPN};
		
		// The script's output, with line separators removed and trimmed, must equal "true"; any
		// other output counts as missing. Example: tsCa 5 against a stored TS_CA of 3 requests the
		// CA even if the file exists.
		if (!LinuxCommande.runScriptAvecResultat("environement.sh", paramsCa).replaceAll(System.lineSeparator(), "").trim().equals("true")
		|| (tsCa > Constants.TS_CA)) {
			
			ressourcesADemander.add("caVPN"); 
		}
		
		// Verif du certificat
		String[] paramsCertif = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+Constants.FILE_CERTIFICAT_VPN};
		String[] paramsCle = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+Constants.FILE_KEY_VPN};
		
		// Certificate and key form one resource: either file missing, or a newer certificate
		// timestamp, requests certificatVPN.
		if (!LinuxCommande.runScriptAvecResultat("environement.sh", paramsCertif).replaceAll(System.lineSeparator(), "").trim().equals("true")
			|| !LinuxCommande.runScriptAvecResultat("environement.sh", paramsCle).replaceAll(System.lineSeparator(), "").trim().equals("true")
			|| (tsCertificatVpn > Constants.TS_CERTIFICAT_VPN)) {
			
			ressourcesADemander.add("certificatVPN"); 
		}
		
		String[] paramsConf = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+Constants.FILE_CONF_VPN};
		
		// Verif du fichier de configuration
		if (!LinuxCommande.runScriptAvecResultat("environement.sh", paramsConf).replaceAll(System.lineSeparator(), "").trim().equals("true")
		|| (tsConfigVpn > Constants.TS_CONFIG_VPN)) {
			
			ressourcesADemander.add("confVPN"); 
		}
		
		System.out.println(ressourcesADemander);
		
		if (ressourcesADemander.size() > 0) { //Si un des fichiers est absent ou que l'api a un n° de version du fichier plus grand
			
			JSONObject retourCertifs;
			try {
				// Uses Constants.TOKEN as set from the configuration reply just before this call.
				retourCertifs = WS.getRessource(Constants.CODE_CLIENT, Constants.TOKEN, ressourcesADemander.toArray(new String[0]));
				
				JSONArray jCertifs = retourCertifs.optJSONArray("fichiers");
				// OpenVPN is stopped only when the reply actually holds files; a missing or empty
				// "fichiers" array changes nothing.
				if (jCertifs != null && jCertifs.length() > 0) {
				
					String[] params = {"stopOpenVpn"};
					LinuxCommande.runScriptAvecResultat("openvpn.sh", params);
					
					for (int i=0; i<jCertifs.length(); i++) {
						JSONObject jCertif = jCertifs.getJSONObject(i);
						String filename = null;
						String contenu = null; 
						
						// Known types map to their target file; any other type leaves filename and
						// contenu null, so that entry is skipped.
						if (jCertif.optString("type").equals("client.crt")) {
							filename = Constants.FILE_CERTIFICAT_VPN;
							contenu = jCertif.optString("contenu");
						}else if (jCertif.optString("type").equals("client.key")) {
							filename = Constants.FILE_KEY_VPN;
							contenu = jCertif.optString("contenu");
						}else if (jCertif.optString("type").equals("ca.crt")) {
							filename = Constants.FILE_CA_VPN;
							contenu = jCertif.optString("contenu");
						}else if (jCertif.optString("type").equals("client.conf")) {
							filename = Constants.FILE_CONF_VPN;
							contenu = jCertif.optString("contenu");
						}
						
						byte[] bContenu = null;
						if (contenu != null && contenu.length() > 0) {
							// The MIME decoder ignores line breaks and other characters outside
							// the base64 alphabet in the content.
							bContenu = Base64.getMimeDecoder().decode(contenu);
							
							if (bContenu != null && bContenu.length > 0) {
								
								if (filename != null) {
									
									//On génère un flux c'est certificat depuis le contenu et on le remplace
									File fileCertif = new File(Constants.DIR_WORK+"/"+filename);
	
									try {
										
										FileUtil.setFile(fileCertif, bContenu);
										
										if (fileCertif != null && fileCertif.length() > 0) {
											String[] parametres = {"remplacement", fileCertif.getAbsolutePath(), filename};
											LinuxCommande.runScriptAvecResultat("openvpn.sh", parametres);
										}
										
										
										File fileCertifOpenVpn = new File(Constants.DIR_OPENVPN+"/"+filename);
		
										String[] params2 = {"fichierExisteSystem", fileCertifOpenVpn.getAbsolutePath()};
										
										// The stored timestamp is raised only if the target file
										// exists in the OpenVPN folder afterwards, so a failed
										// replacement is requested again next time. Certificate
										// and key both set TS_CERTIFICAT_VPN.
										if (LinuxCommande.runScriptAvecResultat("environement.sh", params2).replaceAll(System.lineSeparator(), "").trim().equals("true")) {
											
											if (filename.equals(Constants.FILE_CERTIFICAT_VPN)
												|| filename.equals(Constants.FILE_KEY_VPN)) {
												
												Constants.TS_CERTIFICAT_VPN = tsCertificatVpn;
											}else if (filename.equals(Constants.FILE_CA_VPN)) {
	
												Constants.TS_CA = tsCa;
											}else if (filename.equals(Constants.FILE_CONF_VPN)) {

												Constants.TS_CONFIG_VPN = tsConfigVpn;
											}
										}
										
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					
					// Restarted after every entry is processed, even if some were skipped or
					// failed to write.
					String[] params2 = {"demarreOpenVpn"};
					LinuxCommande.runScriptAvecResultat("openvpn.sh", params2);
					
					// Persists the timestamps updated in the loop above.
					Constants.saveConfig();

					
				}
				
			} catch (CommandeException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Every check runs with no early exit. The result is false if any of the four OpenVPN files is
	 * missing, the VPN IP is null or empty, PORT_VPN is 0 or less, or TOKEN_VPN is null or blank.
	 */
	private static boolean socketServeurPeutDemarrer() {
		
		boolean peutDemarrer = true;

		// Verif du ca
		String[] paramsCa = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+ Constants.FILE_CA_VPN};
		
		if (!LinuxCommande.runScriptAvecResultat("environement.sh", paramsCa).replaceAll(System.lineSeparator(), "").trim().equals("true")) {
			
			peutDemarrer = false;
		}
		
		// Verif du certificat
		String[] paramsCertif = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+Constants.FILE_CERTIFICAT_VPN};
		String[] paramsCle = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+Constants.FILE_KEY_VPN};
		
		if (!LinuxCommande.runScriptAvecResultat("environement.sh", paramsCertif).replaceAll(System.lineSeparator(), "").trim().equals("true")) {
			
			peutDemarrer = false;
		}
		if (!LinuxCommande.runScriptAvecResultat("environement.sh", paramsCle).replaceAll(System.lineSeparator(), "").trim().equals("true")) {
			
			peutDemarrer = false;
		}
		
		// Verif du fichier de configuration
		String[] paramsConf = {"fichierExisteSystem", Constants.DIR_OPENVPN+"/"+Constants.FILE_CONF_VPN};
		if (!LinuxCommande.runScriptAvecResultat("environement.sh", paramsConf).replaceAll(System.lineSeparator(), "").trim().equals("true")) {
			
			peutDemarrer = false;
		}
		
		String ipVpn = VisionNetworkManager.getIpVPN();
		if (ipVpn == null || ipVpn.length() == 0) {
			peutDemarrer = false;
		}
		
		if (Constants.PORT_VPN <= 0) {
			peutDemarrer = false;
		}
		
		if (Constants.TOKEN_VPN == null || Constants.TOKEN_VPN.trim().equals("")) {
			peutDemarrer = false;
		}
		
		return peutDemarrer;
	}
	
	/**
	 * @return a file which is the html page
	 */
	public static File genereHtml(JSONObject jConfig) throws FileNotFoundException, UnsupportedEncodingException {

		// Always the same path, so each call overwrites the previous page in the work folder.
		File file = new File(Constants.DIR_WORK + "/index.html");
		VisionConfig config = new VisionConfig(jConfig);
		
		StringBuffer sbHtml = new StringBuffer("<!DOCTYPE html>");
		sbHtml.append("<html>\n");
		sbHtml.append("<head>\n");
		sbHtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");		
		// Config texts go through echappeHtml so that markup characters in titles show as text.
		sbHtml.append("<title>" + echappeHtml(config.getLeftTitre()) + "</title>\n");
		
		sbHtml.append("<script type=\"text/javascript\" src=\"" + DIR_JS + "/" + FILE_MAIN_JS + "\"></script>\n");
		sbHtml.append("<script type=\"text/javascript\" src=\"" + DIR_JS + "/" + FILE_JQUERY + "\"></script>\n");		
		
		sbHtml.append("<link rel=\"stylesheet\" href=\"" + DIR_CSS + "/" + FILE_GLOBAL_CSS + "\" />\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\"" + DIR_CSS + "/" + FILE_MAIN_CSS + "\" />\n");
		
		// Ajout carte pour leaflet et fichier de script Js pour leaflet
		sbHtml.append("<link rel=\"stylesheet\" href=\""+DIR_JS+"/leaflet/leaflet.css\" />\n");
		sbHtml.append("<script src=\""+DIR_JS+"/leaflet/leaflet-src.js\"></script>\n");
		
		sbHtml.append("<script src=\""+DIR_JS+"/leaflet/leaflet.js\"></script>\n");
		
		// Ajout de l'API d'impression pour Leaflet
		sbHtml.append("<script src=\""+DIR_JS+"/leaflet/easyPrint/jQuery.print.js\"></script>\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\""+DIR_JS+"/leaflet/easyPrint/easyPrint.css\"/>\n");
		sbHtml.append("<script src=\""+DIR_JS+"/leaflet/easyPrint/leaflet.easyPrint.js\"></script>\n");	
		
		
		sbHtml.append("</head>\n");
		// The onload call is made once the body is loaded.
		sbHtml.append("<body onload=\"ajouteReloadIframe();\">\n");
		
		// header div 
		// 3 divs : left title, heure, right title
		sbHtml.append("<div id=\"header\">\n");
		{
			// left title
			sbHtml.append("<div class=\"headerItem\">\n");
			sbHtml.append("<h2 id=\"leftTitle\">");
			sbHtml.append(echappeHtml(config.getLeftTitre()));
			sbHtml.append("</h2>\n");
			
			sbHtml.append("<p id=\"versionVision\">" + Constants.VERSION_VISION_TELROREN + "</p>");
			sbHtml.append("</div>\n");
			
			// heure div
			sbHtml.append("<div class=\"headerItem noResizeHeaderItem\">\n");
			sbHtml.append("<h2 id=\"horloge\"></h2>\n");
			sbHtml.append("</div>\n");
			
			// right title
			sbHtml.append("<div class=\"headerItem\">\n");
			sbHtml.append("<h2 id=\"rightTitle\">");
			sbHtml.append(echappeHtml(config.getRightTitre()));
			sbHtml.append("</h2>\n");
			
			// numérotation pages
			sbHtml.append("<p id=\"vision-num-page\"></p>");
			
			sbHtml.append("</div>\n");
		}
		sbHtml.append("</div>\n");
		
		// Insertion de la grille HTML
		sbHtml.append(config.getGrilleHtml());

		// Footer
		sbHtml.append("<div id=\"footer\">\n");
		sbHtml.append("<marquee");
			sbHtml.append(" id=\"vision-footer-marquee\"");
			sbHtml.append(" behavior=\"alternate\"");
			sbHtml.append(" direction=\"left\"");
		sbHtml.append(">\n");
		
		sbHtml.append("<h2 id=\"vision-footer-text\">");
			sbHtml.append(echappeHtml(config.getFooterTitre()));
		sbHtml.append("</h2>\n");
		sbHtml.append("</marquee>\n");
		sbHtml.append("</div>\n");
		
		// The footer title is also saved unescaped to titreFooter.data; a write failure is only
		// printed and the page is still produced.
		File fileFooterTitre = new File(Constants.DIR_WORK+"/titreFooter.data");
		try {
			FileUtil.setFile(fileFooterTitre, config.getFooterTitre());
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		

		// script datas
		sbHtml.append("<script type=\"text/javascript\">\n");
			// les portlets container
			sbHtml.append("let espacePortlets = " + config.getEspacePortlets() + ";\n");

			// les widgets datas
			sbHtml.append("let data = " + config.getDataAffichage() + ";\n");

			// les couleurs
			sbHtml.append("let colors = " + config.getJCouleurs() + ";\n");

			// activation du script
			sbHtml.append("init();\n");
		// The portlet, data and color values above are inserted without escaping, so each must
		// already be a valid JavaScript expression; init() runs after all three are declared.
		sbHtml.append("</script>");
		
		// script leaflet
		sbHtml.append("<script type=\"text/javascript\" src=\"" + DIR_JS + "/" + FILE_LEAFLET_JS + "\"></script>\n");
		
		// positionnement des marqueurs leaflet
		sbHtml.append("<script type=\"text/javascript\" src=\"" + DIR_JS + "/" + FILE_LEAFLET_CARTO_JS + "\"></script>\n");
		
		sbHtml.append("</body>\n");
		sbHtml.append("</html>");	

		// Writes UTF-8 to match the charset declared in the page head; the PrintWriter constructor
		// throws FileNotFoundException if the file cannot be created.
		PrintWriter writer = new PrintWriter(file, "UTF-8");
		writer.println(sbHtml.toString());

		// Closing flushes the buffered content; without it the file may be left empty or
		// incomplete.
		writer.close();

		return file;
	}

	/**
	 * String.valueOf turns null into the text "null". Example: A & "B" becomes A &amp;
	 * &quot;B&quot;.
	 */
	private static String echappeHtml(Object valeur) {
		String texte = String.valueOf(valeur);
		StringBuilder sb = new StringBuilder(texte.length());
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

}
