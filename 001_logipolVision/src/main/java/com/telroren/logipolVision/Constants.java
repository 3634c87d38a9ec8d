package com.telroren.logipolVision;

import com.telroren.logipolVision.objets.Activite;
import com.telroren.logipolVision.objets.FPS;
import com.telroren.logipolVision.objets.FicheVehiculeAbusif;
import com.telroren.logipolVision.objets.MC;
import com.telroren.logipolVision.objets.OTV;
import com.telroren.logipolVision.objets.PV;
import com.telroren.logipolVision.objets.VisionNetworkManager;
import com.telroren.logipolVision.traitement.LinuxCommande;
import com.telroren.logipolVision.traitement.Verification;
import com.telroren.logipolVision.util.FileUtil;
import com.telroren.logipolVision.util.VisionToolkit;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Constants {
	/**
	 * Repertoire principal de deployement
	 */
	public static String DIR_ROOT = null;

	/**
	 * Repertoire contenant les donnees persistentes
	 */
	public static String DIR_DATA = null;

	/**
	 * Repertoire l'application vision
	 */
	public static String DIR_VISION = null;

	/**
	 * Repertoire contenant les fichiers logs
	 */
	public static String DIR_LOGS = null;

	/**
	 * Repertoire contenant les scripts shell
	 */
	public static String DIR_SHELL = null;

	/**
	 * Repertoire base de travail (fichier temporaire)
	 */
	public static String DIR_WORK = null;

	/**
	 * Repertoire code JavaScript pour la couche Graphique
	 */
	public static String DIR_JS = null;

	/**
	 * Repertoire code HTML pour l'interface
	 */
	public static String DIR_HTML = null;

	/**
	 * Repertoire code CSS pour l'interface
	 */
	public static String DIR_CSS = null;

	/**
	 * Repertoire images
	 */
	public static String DIR_IMAGES = null;
	/**
	 * Repertoire cache
	 */
	public static String DIR_CACHE = null;

	/**
	 * Nom du fichier de configuration
	 */
	public static String CONF_FILE = "config.json";

	/**
	 * chemin du fichier de config pour le wifi
	 */
	public static String WIFI_CONFIG_FILE = "/etc/wpa_supplicant/wpa_supplicant.conf";

	/**
	 * chemin vers OpenVPN
	 */
	public static String DIR_OPENVPN = "/etc/openvpn";

	/**
	 * Nom du fichier contenant le certificat du vpn
	 */
	public static String FILE_CERTIFICAT_VPN = "client.crt";

	/**
	 * Nom du fichier contenant la clé du vpn
	 */
	public static String FILE_KEY_VPN = "client.key";

	/**
	 * Nom du fichier contenant le ca
	 */
	public static String FILE_CA_VPN = "ca.crt";

	/**
	 * Nom du fichier de config du vpn
	 */
	public static String FILE_CONF_VPN = "client.conf";

	/**
	 * Port VPN
	 */
	public static int PORT_VPN;

	/**
	 * Mdp vpn
	 */
	public static String TOKEN_VPN;

	/**
	 * Pour savoir si une connexion est déjà en cours
	 */
	public static boolean PEUT_SE_CONNECTER = true;

	/**
	 * Environnement DEV ou PROD
	 */
	public static boolean EN_DEV = false;

	/**
	 * Token pour la communication avec le serveur
	 */
	public static String TOKEN = null;

	public static Date EXP_TOKEN = null;

	/**
	 * ID UNIQUE du terminal
	 */
	public static String ID_TERM;

	/**
	 * Code client de l'installation
	 */
	public static String CODE_CLIENT;

	/**
	 * Timestamp de la derniere deliverance du logiprol synchro localement
	 */
	public static long SOFTWARE_DL = 0;

	/**
	 * Version de logipolVision
	 */
	public static long VERSION_VISION = 1;

	public static String VERSION_VISION_TELROREN = "1.0.0.210225";

	/**
	 * Niveau de verification de l'authenticité de la balise
	 */
	public static long VERIFICATION_LEVEL = 0;

	/**
	 * Horodatage de la CA
	 */
	public static long TS_CA = 0;

	/**
	 * Horodatage du certificat VPN
	 */
	public static long TS_CERTIFICAT_VPN = 0;

	/**
	 * Horodatage de la config VPN
	 */
	public static long TS_CONFIG_VPN = 0;

	/**
	 * Horodatage de l'ensemble des données chargées
	 */
	public static long TS_CONFIG = 0;

	/**
	 * Configuration du reseau
	 */
	public static JSONObject NETWORK_CONFIG;

	/**
	 * Informations du RPI
	 */
	public static JSONObject RPI_INFO;

	/**
	 * Heure à laquelle se fai lamise à jour automatique
	 */
	public static Date DATE_MAJ_AUTO;

	public static String MDP_BLUETOOTH;

	/******** format de date **********/

	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public static final SimpleDateFormat DATE_TIME_FORMAT_API = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	public static final SimpleDateFormat DATE_TIME_FORMAT_API_1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Z matches offsets written as +0100, not "Z" or "+01:00".
	 */
	public static final SimpleDateFormat DATE_TIME_FORMAT_API_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public static final SimpleDateFormat DATE_TIME_FORMAT_RPI = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/******** FIN de format de date **********/

	/**
	 * Listes de données
	 */
	public static List<MC> listeMCs;
	public static List<Activite> listeActivites;
	public static List<OTV> listeOTVs;
	public static List<PV> listePVs;
	public static List<FPS> listeFPSs;
	public static List<FicheVehiculeAbusif> listeFichesVehiculesAbusifs;
	public static JSONObject jCartoCommune;
	public static JSONObject jCartoTrackers;



	public static void init() {
		File dirRoot = new File("/logipolWeb");

		// The fixed root is used only if it already exists; otherwise the tree is created under
		// the user's home directory.
		if (!dirRoot.exists()) {
			dirRoot = new File(System.getProperty("user.home") + "/logipolWeb");
		}

		creationRepertoire(dirRoot);

		DIR_ROOT = dirRoot.getAbsolutePath();

		String sData = "data";
		String sVision = "vision";
		String sCss = "vision/css";
		String sHtml = "vision/html";
		String sJs = "vision/js";
		String sLogs = "vision/logs";
		String sShell = "vision/shell";
		String sImages = "vision/images";
		String sWork = "work";
		String sCache = "work/cache";

		String[] filenames = { sData, sVision, sCss, sHtml, sJs, sImages, sWork, sCache, sLogs, sShell };

		File dir;
		// Parcours la liste des répertoires pour les créer
		for (int i = 0; i < filenames.length; i++) {
			dir = new File(DIR_ROOT + "/" + filenames[i]);
			if (!dir.exists())
				dir.mkdirs();
		}

		// remplissage des chemins vers les différents répertoires
		dir = new File(DIR_ROOT + "/" + sData);
		DIR_DATA = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sVision);
		DIR_VISION = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sHtml);
		DIR_HTML = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sJs);
		DIR_JS = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sCss);
		DIR_CSS = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sImages);
		DIR_IMAGES = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sWork);
		DIR_WORK = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sCache);
		DIR_CACHE = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sShell);
		DIR_SHELL = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sLogs);
		DIR_LOGS = dir.getAbsolutePath();

		// videWork needs DIR_WORK to exist, since listFiles returns null otherwise, so it must run
		// after the directory loop. loadConfig reads from DIR_DATA, so the paths must be filled
		// first.
		videWork();
		loadConfig();

		new Verification();

	}

	public static void initPc() {
		// Uses the home directory only, does not empty the work directory, and takes a fixed
		// terminal ID instead of reading the MAC address.
		File dirRoot = new File(System.getProperty("user.home") + "/logipolWeb");
		System.out.println(dirRoot.getAbsolutePath());

		creationRepertoire(dirRoot);

		DIR_ROOT = dirRoot.getAbsolutePath();

		String sData = "data";
		String sVision = "vision";
		String sCss = "vision/css";
		String sHtml = "vision/html";
		String sJs = "vision/js";
		String sLogs = "vision/logs";
		String sShell = "vision/shell";
		String sImages = "vision/images";
		String sWork = "work";
		String sCache = "work/cache";

		String[] filenames = { sData, sVision, sCss, sHtml, sJs, sImages, sWork, sCache, sLogs, sShell };

		File dir;
		// Parcours la liste des répertoires pour les créer
		for (int i = 0; i < filenames.length; i++) {
			dir = new File(DIR_ROOT + "/" + filenames[i]);
			if (!dir.exists())
				dir.mkdirs();
		}

		// remplissage des chemins vers les différents répertoires
		dir = new File(DIR_ROOT + "/" + sData);
		DIR_DATA = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sVision);
		DIR_VISION = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sHtml);
		DIR_HTML = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sJs);
		DIR_JS = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sCss);
		DIR_CSS = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sImages);
		DIR_IMAGES = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sWork);
		DIR_WORK = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sCache);
		DIR_CACHE = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sShell);
		DIR_SHELL = dir.getAbsolutePath();
		dir = new File(DIR_ROOT + "/" + sLogs);
		DIR_LOGS = dir.getAbsolutePath();

		File fConf = new File(DIR_DATA, CONF_FILE);

		String macId = "B148-ABD9-B115-B151-B000-B001";

		try {
			// Parsing with "HH:mm" yields a date on 1 January 1970, so only the time of day is
			// meaningful. 00:00 stays in place when heureMaj is absent or unparsable.
			DATE_MAJ_AUTO = TIME_FORMAT.parse("00:00");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		if (fConf.exists() && fConf.length() != 0) {
			JSONObject jConf;
			try {
				jConf = FileUtil.deserializeJSON(fConf);
				CODE_CLIENT = jConf.optString("codeClient", null);
				VERSION_VISION = jConf.optLong("versionVision", 1L);
				EN_DEV = jConf.optBoolean("enDev");
				ID_TERM = macId;

				if (jConf.has("heureMaj")) {

					try {
						DATE_MAJ_AUTO = TIME_FORMAT.parse(jConf.optString("heureMaj"));
					} catch (ParseException pe1) {
						pe1.printStackTrace();
					}
				} else {
					DATE_MAJ_AUTO = TIME_FORMAT.parse("00:00");
				}

				VERIFICATION_LEVEL = jConf.optLong("verificationLevel", 1L);
				TS_CA = jConf.optLong("tsCa");
				TS_CERTIFICAT_VPN = jConf.optLong("tsCertificatVpn");
				TS_CONFIG_VPN = jConf.optLong("tsConfigVpn");
				PORT_VPN = jConf.optInt("portVpn");

			} catch (JSONException | IOException | ParseException e) {
				e.printStackTrace();
			}

		} else {
			ID_TERM = macId;
			CODE_CLIENT = "NOT_SET";
			saveConfig();
		}

		new Verification();

	}

	public static void loadConfig() {
		File fConf = new File(DIR_DATA, CONF_FILE);

		byte[] mac = getMacAddress();
		String macId = mac != null ? getIdFromMac(mac) : null;

		// An empty file is handled like a missing one and overwritten with defaults.
		if (fConf.exists() && fConf.length() != 0) {
			JSONObject jConf;
			try {
				jConf = FileUtil.deserializeJSON(fConf);
				CODE_CLIENT = jConf.optString("codeClient", null);
				VERSION_VISION = jConf.optLong("versionVision", 1L);
				EN_DEV = jConf.optBoolean("enDev");
				// The terminal ID is recomputed from the MAC address on every load, and a stored
				// termId is not read back. It stays null when no MAC address could be read.
				ID_TERM = macId;

				if (jConf.has("heureMaj")) {

					try {
						DATE_MAJ_AUTO = TIME_FORMAT.parse(jConf.optString("heureMaj"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				if (jConf.has("mdpBluetooth")) {
					// getString throws JSONException when the value is not a string, which ends
					// the load at this point.
					MDP_BLUETOOTH = jConf.getString("mdpBluetooth");
				} else {
					MDP_BLUETOOTH = VisionToolkit.genereMdpBluetooth();
				}

				// A file without this key gives level 1, while a first start saves the field value
				// 0.
				VERIFICATION_LEVEL = jConf.optLong("verificationLevel", 1L);
				TS_CA = jConf.optLong("tsCa");
				TS_CERTIFICAT_VPN = jConf.optLong("tsCertificatVpn");
				TS_CONFIG_VPN = jConf.optLong("tsConfigVpn");
				PORT_VPN = jConf.optInt("portVpn");

			} catch (JSONException | IOException e) {

				// On failure, fields set before the error keep their new values and later ones
				// keep their previous values. The file is not rewritten.
				e.printStackTrace();

			}
		} else { // 1er demarrage

			// On stocke les infos !!!
			ID_TERM = macId;
			CODE_CLIENT = "NOT_SET";
			MDP_BLUETOOTH = VisionToolkit.genereMdpBluetooth();
			saveConfig();
		}

		NETWORK_CONFIG = VisionNetworkManager.getNetworkInfoLogin();

		// optString returns "" when the key is absent, so a missing Wi-Fi address also starts the
		// Wi-Fi script.
		if (NETWORK_CONFIG.optString("ipWifi").equals("")) {
			// Lancement de l'autostart du wifi
			LinuxCommande.runScript("network.sh", "monteCarteWifi");
		}

		RPI_INFO = VisionToolkit.getRpiInfo();

	}

	/**
	 * fonction pour vider le répertoire de travail
	 */
	public static void videWork() {
		// Only plain files at the top level are deleted; the cache subdirectory and its contents
		// are kept.
		for (File file : new File(Constants.DIR_WORK).listFiles())
			if (!file.isDirectory())
				file.delete();
	}

	public static void videDataClient() {
		// These stay null until reloaded, so callers must reload them before use.
		Constants.listeMCs = null;
		Constants.listeActivites = null;
		Constants.listeOTVs = null;
		Constants.listePVs = null;
		Constants.listeFPSs = null;
		Constants.listeFichesVehiculesAbusifs = null;
		Constants.jCartoCommune = null;
		Constants.jCartoTrackers = null;
	}

	public static boolean networkConnected() {
		boolean connected = true;
		try {
			// The test URL can be overridden with the system property vision.urlTestReseau. No
			// timeout is set, so the call waits as long as the platform default allows. Any
			// IOException, including an HTTP error status when reading, counts as disconnected.
			URL url = new URL(System.getProperty("vision.urlTestReseau", "http://www.google.com"));
			URLConnection conn = url.openConnection();
			conn.connect();
			conn.getInputStream().close();
		} catch (IOException e) {
			connected = false;
		}

		return connected;
	}

	public static void saveConfig() {
		File fConf = new File(DIR_DATA, CONF_FILE);
		// The whole file is replaced with these keys only; heureMaj and mdpBluetooth are left out
		// when null.
		JSONObject jConf = new JSONObject();

		jConf.put("termId", ID_TERM);
		jConf.put("codeClient", CODE_CLIENT);
		jConf.put("enDev", EN_DEV);
		jConf.put("versionVision", Constants.VERSION_VISION);

		// Only whether the password is set is printed, never its value.
		System.out.println("MDP : " + (MDP_BLUETOOTH != null ? "****" : null));

		if (DATE_MAJ_AUTO != null) {
			jConf.put("heureMaj", Constants.TIME_FORMAT.format(DATE_MAJ_AUTO));
		}
		if (MDP_BLUETOOTH != null) {
			jConf.put("mdpBluetooth", MDP_BLUETOOTH);
		}
		jConf.put("verificationLevel", VERIFICATION_LEVEL);
		jConf.put("tsCa", TS_CA);
		jConf.put("tsCertificatVpn", TS_CERTIFICAT_VPN);
		jConf.put("tsConfigVpn", TS_CONFIG_VPN);
		jConf.put("portVpn", PORT_VPN);

		try {
			FileUtil.serializeJSON(fConf, jConf);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void creationRepertoire(File dir) {
		// mkdir creates only the last level, so the parent must already exist. A regular file at
		// this path is deleted and replaced by a directory.
		if (!dir.exists())
			dir.mkdir();
		else if (dir.isFile()) {
			dir.delete();
			dir.mkdir();
		}
	}

	private static byte[] getMacAddress() {
		// Adresse mac
		byte[] newMac = null;

		String strMac = LinuxCommande.runScriptAvecResultat("network.sh", "getAdresseMac");
		if (strMac == null) {
			return null;
		}
		strMac = strMac.replace(System.lineSeparator(), "");

		// Colons and surrounding whitespace are removed so that a 12-digit hex string remains.
		strMac = strMac.replace(":", "").trim();
		// Pas d'adresse lisible : l'identifiant du terminal reste null
		if (strMac.length() < 12) {
			return null;
		}

		newMac = new byte[6];
		for (int i = 0; i < newMac.length; i++) {
			// Each pair of hex characters becomes one byte. Values 128 to 255 wrap to negative
			// bytes, which getIdFromMac relies on. Only the first 12 characters are read.
			newMac[i] = (byte) Integer.parseUnsignedInt(strMac.substring(i * 2, i * 2 + 2), 16);
		}
		return newMac;

	}

	/**
	 * @param mac
	 *          Adresse MAC
	 * @return ID du terminal
	 */
	private static String getIdFromMac(final byte[] mac) {
		// Pour chaque octet : 'AB' suivi de l'hexa de (256 - octet),
		// dont on garde les 4 derniers caracteres
		final StringBuilder sbId = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			// mac[i] is a signed byte, so iHex runs from 129 to 384 and has two or three hex
			// digits. Keeping the last 4 characters of "AB" plus the hex always gives 4
			// characters. For example, byte 0x01 gives 255, "ABff", kept as "ABFF", and byte 0x00
			// gives 256, "AB100", kept as "B100".
			int iHex = 256 - mac[i];
			String hex = "AB" + Integer.toHexString(iHex);
			sbId.append("-");
			sbId.append(hex.substring(hex.length() - 4));
		}
		// Drops the leading "-", so six bytes give six groups joined by dashes, 29 characters in
		// all.
		return sbId.toString().substring(1).toUpperCase();
	}

}
