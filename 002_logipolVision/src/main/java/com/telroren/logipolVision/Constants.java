/*
 * Holds the program's global state as public static fields: directory paths, values loaded from
 * config.json, VPN and token values, date formats and client data lists. init (or initPc when
 * running on a PC) must run before anything reads these fields, because it fills the DIR_* paths
 * and only then clears the work directory, loads the configuration and starts a Verification.
 * saveConfig writes the current field values back to the same file that loadConfig and initPc
 * read. The terminal identifier is derived from the eth0 MAC address, or is a fixed string on a
 * PC.
 */
package com.telroren.logipolVision;

import com.telroren.logipolVision.objets.Activite;
import com.telroren.logipolVision.objets.FPS;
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
import java.io.InputStream;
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
	 * All DIR_* paths stay null until init or initPc has run.
	 */
	public static String DIR_ROOT = null;
	public static String DIR_DATA = null;
	public static String DIR_VISION = null;
	public static String DIR_LOGS = null;
	public static String DIR_SHELL = null;
	public static String DIR_WORK = null;
	public static String DIR_JS = null;
	public static String DIR_HTML = null;
	public static String DIR_CSS = null;
	public static String DIR_IMAGES = null;
	public static String DIR_CACHE = null;
	
	public static String CONF_FILE = "config.json";
	
	public static String WIFI_CONFIG_FILE = "/etc/wpa_supplicant/wpa_supplicant.conf";
	
	public static String DIR_OPENVPN = "/etc/openvpn";
	public static String FILE_CERTIFICAT_VPN = "client.crt";
	public static String FILE_KEY_VPN = "client.key";
	public static String FILE_CA_VPN = "ca.crt";
	public static String FILE_CONF_VPN = "client.conf";
	public static int PORT_VPN;
	
	public static String TOKEN_VPN;
	
	public static boolean PEUT_SE_CONNECTER = true;
	
	public static boolean EN_DEV = false;
	
	public static String TOKEN = null;
	public static Date EXP_TOKEN = null;
	
	public static String ID_TERM;
	public static String CODE_CLIENT;
	
	public static long SOFTWARE_DL = 0;
	
	public static long VERSION_VISION = 1;
	public static String VERSION_VISION_TELROREN = "1.0.0.210125";
	
	public static long VERIFICATION_LEVEL = 0;
	
	public static long TS_CA;
	public static long TS_CERTIFICAT_VPN;
	public static long TS_CONFIG_VPN;
	public static long TS_CONFIG;
	
	public static JSONObject NETWORK_CONFIG;
	public static JSONObject RPI_INFO;
	public static Date DATE_MAJ_AUTO;
	
	/**
	 * These SimpleDateFormat instances are shared by every caller and keep mutable state, so
	 * concurrent use from several threads needs outside synchronization.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	public static final SimpleDateFormat DATE_TIME_FORMAT_API = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	public static final SimpleDateFormat DATE_TIME_FORMAT_API_1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public static final SimpleDateFormat DATE_TIME_FORMAT_API_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static final SimpleDateFormat DATE_TIME_FORMAT_RPI = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static List<MC> listeMCs; 				// MCs
	public static List<Activite> listeActivites;	// Activites du client
	public static List<OTV> listeOTVs;				// OTVs
	public static List<PV> listePVs;				// PVs
	public static List<FPS> listeFPSs;				// FPS
	
	public static JSONObject jCartoCommune;
	
	public static JSONObject jCartoTrackers;
	
	public static boolean SUR_PC = false;
	
	/**
	 * The order matters: every DIR_* path is set before videWork and loadConfig run, because both
	 * build files from DIR_WORK and DIR_DATA.
	 */
	public static void init(){
		// Verification des répertoires du logiciel
		File dirRoot = new File("/logipolWeb");
		// If /logipolWeb does not exist, the root falls back to logipolWeb in the user's home
		// directory.
		if (!dirRoot.exists()) {
			dirRoot = new File(System.getProperty("user.home") + "/logipolWeb");
		}
		// creationRepertoire uses mkdir, so the parent of the root must already exist.
		creationRepertoire(dirRoot);

		DIR_ROOT = dirRoot.getAbsolutePath();

		String sData = "data";
		String sVision = "vision";
		String sCss = sVision + "/css";
		String sHtml = sVision + "/html";
		String sJs = sVision + "/js";
		String sLogs = sVision + "/logs";
		String sShell = sVision + "/shell";
		String sImages = sVision + "/images";
		String sWork = "work";
		String sCache = sWork + "/cache";
		
		String[] filenames = {sData, sVision, sCss, sHtml, sJs, sImages, sWork, sCache, sLogs, sShell};
		// mkdirs also creates missing parents, and existing directories are left as they are.
		for (int i=0;i<filenames.length;i++) {
			File dir = new File(DIR_ROOT + "/" + filenames[i]);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		File dir = new File(DIR_ROOT + "/" + sData);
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
		
		// Only files directly under work are removed; the cache subdirectory survives.
		videWork();

		loadConfig();
		
		new Verification();
	}
	
	/**
	 * Unlike init, the root is always /logipolWeb. The work directory is not cleared, and
	 * NETWORK_CONFIG and RPI_INFO are not filled.
	 */
	public static void initPc(){
		// Verification des répertoires du logiciel
		File dirRoot = new File("/logipolWeb");
		creationRepertoire(dirRoot);

		DIR_ROOT = dirRoot.getAbsolutePath();

		String sData = "data";
		String sVision = "vision";
		String sCss = sVision + "/css";
		String sHtml = sVision + "/html";
		String sJs = sVision + "/js";
		String sLogs = sVision + "/logs";
		String sShell = sVision + "/shell";
		String sImages = sVision + "/images";
		String sWork = "work";
		String sCache = sWork + "/cache";
		
		String[] filenames = {sData, sVision, sCss, sHtml, sJs, sImages, sWork, sCache, sLogs, sShell};
		for (int i=0;i<filenames.length;i++) {
			File dir = new File(DIR_ROOT + "/" + filenames[i]);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		File dir = new File(DIR_ROOT + "/" + sData);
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
		
		// Identifiant fixe pour l'exécution sur PC
		File fConf = new File(DIR_DATA, CONF_FILE);
		
		String macId = "B148-ABD9-B115-B151-B000-B001";
		// A missing or empty config file counts as a first run: a new file is written with the
		// client code "NOT_SET".
		if (!fConf.exists() || fConf.length() == 0) {

			ID_TERM = macId;
			
			CODE_CLIENT = "NOT_SET";
			
			saveConfig();
		}else{
			try {
				JSONObject jConf = FileUtil.deserializeJSON(fConf);
				
				CODE_CLIENT = jConf.optString("codeClient", null);

				VERSION_VISION = jConf.optLong("versionVision", 1);
				
				EN_DEV = jConf.optBoolean("enDev");
				
				// The identifier comes from the fixed string, not from the "termId" stored in the
				// file.
				ID_TERM = macId;
				
				// A malformed "heureMaj" leaves DATE_MAJ_AUTO unchanged. A missing key sets it to
				// midnight, unlike loadConfig, which leaves it null.
				if (jConf.has("heureMaj")) {
					try {
						DATE_MAJ_AUTO = TIME_FORMAT.parse(jConf.optString("heureMaj"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}else{
					DATE_MAJ_AUTO = TIME_FORMAT.parse("00:00");
				}
				
				
				// The key defaults to 1 here, but a first-run file stores the field's initial
				// value of 0, so a freshly created config reloads as level 0.
				VERIFICATION_LEVEL = jConf.optLong("verificationLevel", 1);
				
				TS_CA = jConf.optLong("tsCa");
				TS_CERTIFICAT_VPN = jConf.optLong("tsCertificatVpn");
				TS_CONFIG_VPN = jConf.optLong("tsConfigVpn");
				
				// optInt returns 0 when "portVpn" is absent.
				PORT_VPN = jConf.optInt("portVpn");

			} catch (JSONException | IOException | ParseException e) {
				e.printStackTrace();
			}
		}
		
		new Verification();
	}
	
	/**
	 * ID_TERM is always recomputed from eth0 and is never read from the file. If no address can be
	 * read, ID_TERM is null, and on a first run that null is what gets saved.
	 */
	public static void loadConfig() {
		// Récupération des informations sur la carte réseau
		File fConf = new File(DIR_DATA, CONF_FILE);
		byte[] mac = getMacAddress();
		
		String macId = null;
		if (mac != null) {
			macId = getIdFromMac(mac);
		}
		
		if (!fConf.exists() || fConf.length() == 0) {

			ID_TERM = macId;
			
			CODE_CLIENT = "NOT_SET";
			
			saveConfig();
		}else{
			try {
				JSONObject jConf = FileUtil.deserializeJSON(fConf);
				// The null default means a missing "codeClient" clears CODE_CLIENT instead of
				// keeping "NOT_SET".
				CODE_CLIENT = jConf.optString("codeClient", null);

				VERSION_VISION = jConf.optLong("versionVision", 1);
				
				EN_DEV = jConf.optBoolean("enDev");
				
				ID_TERM = macId;
				
				if (jConf.has("heureMaj")) {
					try {
						DATE_MAJ_AUTO = TIME_FORMAT.parse(jConf.optString("heureMaj"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				
				VERIFICATION_LEVEL = jConf.optLong("verificationLevel", 1);
				
				TS_CA = jConf.optLong("tsCa");
				TS_CERTIFICAT_VPN = jConf.optLong("tsCertificatVpn");
				TS_CONFIG_VPN = jConf.optLong("tsConfigVpn");

				PORT_VPN = jConf.optInt("portVpn");
			} catch (JSONException | IOException e) {
				e.printStackTrace();
			}
		}
		
		// Network and board information is refreshed on every call, whether or not the config file
		// existed.
		NETWORK_CONFIG = VisionNetworkManager.getNetworkInfoLogin();
		
		RPI_INFO = VisionToolkit.getRpiInfo();
	}
	
	/**
	 * Deletes plain files directly inside DIR_WORK and does not recurse, so subdirectories and
	 * their contents stay. DIR_WORK must already exist.
	 */
	public static void videWork(){
		File dirWork = new File(DIR_WORK);
		for (File file : dirWork.listFiles()) {
			if (!file.isDirectory()) {
				file.delete();
			}
		}
	}

	/**
	 * Resets client data so the next access reloads it. Configuration, token and path fields are
	 * not touched.
	 */
	public static void videDataClient(){
		listeMCs = null;
		listeActivites = null;
		listeOTVs = null;
		listePVs = null;
		jCartoCommune = null;
		jCartoTrackers = null;
	}
	
	/**
	 * Reports whether an HTTP connection to a public site can be opened and its response stream
	 * obtained. Any IOException, including DNS or timeout failures, gives false.
	 */
	public static boolean networkConnected(){
		try {
            final URL url = new URL("http://www.google.com");
            final URLConnection conn = url.openConnection();
            conn.connect();
            final InputStream inputStream = conn.getInputStream();
            inputStream.close();
            return true;
        }catch(IOException e){
            return false;
        }

	}
	
	
	
	// Enregistrement de la configuration	
	public static void saveConfig() {	
		
		// Always rebuilds the whole JSON object from the current fields and overwrites the file. A
		// write failure is only printed, so the previous file may remain.
		File fConf = new File(DIR_DATA, CONF_FILE);
			
		JSONObject jConf = new JSONObject();
		jConf.put("termId", ID_TERM);
		jConf.put("codeClient", CODE_CLIENT);
			
		jConf.put("enDev", EN_DEV);
			
		jConf.put("versionVision", VERSION_VISION);
			
		// "heureMaj" is written only when DATE_MAJ_AUTO is set. It stores the hour and minute
		// alone, in the same HH:mm form that loading parses.
		if (DATE_MAJ_AUTO != null) {
			jConf.put("heureMaj", TIME_FORMAT.format(DATE_MAJ_AUTO));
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
		
	
	// Creation d'un répertoire de travail
	private static void creationRepertoire(File dir) {
		// A regular file occupying the path is deleted and replaced by a directory of the same
		// name.
		if(!dir.exists()){
			dir.mkdir();
		}else if(dir.isFile()){
			dir.delete();
			dir.mkdir();
		}
	}
	
	// Récupération de l'adresse physique de la carte réseau
	private static byte[] getMacAddress(){
		byte[] newMac = null;
		
		// Lecture de l'adresse de la carte réseau
		String strMac = LinuxCommande.runAvecResultat("cat /sys/class/net/eth0/address", false);
			
		// Removes line breaks and colons, so "00:11:22:33:44:55" followed by a newline becomes
		// "001122334455".
		strMac = strMac.replace(System.lineSeparator(), "").replace(":", "").trim();
		// Pas d'adresse lisible : l'identifiant du terminal reste null
		if (strMac.length() < 12) {
			return null;
		}
			
		// Traduction en tableau de byte
		newMac = new byte[6];
		for (int i = 0; i < newMac.length; i++) {
			// Each pair of hex digits becomes one byte. Values above 0x7F are stored as negative
			// Java bytes, for example "b8" becomes -72.
			newMac[i] = (byte) Integer.parseUnsignedInt(strMac.substring(i * 2, i * 2 + 2), 16);
		}
			
			
		return newMac;
	}
	
	// Génération de l'identifiant en fonction de macAdresse sur 48 bits
	private static String getIdFromMac(byte[] mac) {
		StringBuilder sbId = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			String hex;
			// mac[i] is signed, so the result is 256 for 0, 129 to 255 for bytes 1 to 127, and 257
			// to 384 for bytes 0x80 to 0xFF.
			int iHex = 0x100 - mac[i];
			// Prefixing "AB" guarantees at least four characters, and the last four are kept. For
			// 0x00 this is 256 → "AB100" → "B100". For 0x11 it is 239 → "ABef" → "ABEF". For 0xB8
			// (-72) it is 328 → "AB148" → "B148".
			hex = "AB" + Integer.toHexString(iHex);
			sbId.append("-");
			sbId.append(hex.substring(hex.length() - 4));
		}
		// substring(1) drops the leading dash. For the MAC 00:11:22:33:44:55 the ID is
		// "B100-ABEF-ABDE-ABCD-ABBC-ABAB".
		return sbId.toString().substring(1).toUpperCase();
	}
}
