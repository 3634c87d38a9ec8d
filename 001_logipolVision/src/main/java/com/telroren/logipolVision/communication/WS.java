/*
 * Static helpers that each build a Commande, name a server command, attach parameters as
 * "key=value" strings or a JSON object, call execute() and return the JSONObject reply. Any
 * exception is printed and rethrown as a CommandeException that carries only the original message.
 * Some calls also write shared state in Constants: checkTSConfig sets NETWORK_CONFIG and
 * PEUT_SE_CONNECTER, getToken sets EN_DEV, PEUT_SE_CONNECTER, TOKEN and EXP_TOKEN, and getUpdate
 * sets VERSION_VISION. The update path goes from checkUpdate to getUpdate, which writes the
 * archive, runs shell scripts and ends the JVM.
 */
package com.telroren.logipolVision.communication;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.objets.VisionNetworkManager;
import com.telroren.logipolVision.traitement.LinuxCommande;
import com.telroren.logipolVision.util.Base64Coder;
import com.telroren.logipolVision.util.FileUtil;
import com.telroren.logipolVision.util.ListeCodesErreurs;
import com.telroren.logipolVision.util.VisionToolkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and
 * serves as a group of request helpers.
 */
public abstract class WS {

	
	/**
	 * Reports the running version to "checkVersion" and triggers a download only when the server
	 * both rejects the version and offers a newer one; returns the reply, or null if execute()
	 * returned null.
	 */
	public static JSONObject checkUpdate() throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande();
			commande.setCommande("checkVersion");
			commande.addParametre("tsVersion="+Constants.VERSION_VISION);
			commande.addParametre("numVersion="+Constants.VERSION_VISION_TELROREN);
			commande.addParametre("apk="+"vision");
			commande.addParametre("dev="+Constants.EN_DEV);
			
			jRetour = commande.execute();
			
			// optBoolean defaults to true here, so a reply without "versionOk" never updates;
			// optLong gives 0 when "versionApk" is missing. Example: VERSION_VISION 5, versionOk
			// false and versionApk 7 updates, while versionApk 5 does not.
			if(jRetour!=null && !jRetour.optBoolean("versionOk", true) && jRetour.optLong("versionApk")> Constants.VERSION_VISION) {
				getUpdate(jRetour.optLong("versionApk"));
				// Reached only when getUpdate returns, that is when its reply had no "fichier";
				// otherwise the process has already exited.
				jRetour.put("miseAJour", true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;	
	}
	
	/**
	 * Sends the same version check as checkUpdate but only returns the negated "versionOk". Here
	 * optBoolean defaults to false, so a reply lacking the key reports that an update is needed. A
	 * null reply throws NullPointerException, which is rethrown as CommandeException.
	 */
	public static boolean necessiteUpdate() throws CommandeException{
		boolean necessiteUpdate = false;
		try {
			Commande commande = new Commande();
			commande.setCommande("checkVersion");
			commande.addParametre("tsVersion="+Constants.VERSION_VISION);
			commande.addParametre("numVersion="+Constants.VERSION_VISION_TELROREN);
			commande.addParametre("apk="+"vision");
			commande.addParametre("dev="+Constants.EN_DEV);
			
			JSONObject jRetour = commande.execute();
			necessiteUpdate = (!jRetour.optBoolean("versionOk"));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return necessiteUpdate;
	}
	
	/**
	 * When the reply holds "fichier", decodes it, writes DIR_WORK/update.zip, runs the scripts and
	 * exits with status 0, so it does not return in that case. Without "fichier" it returns null
	 * and changes nothing.
	 */
	public static File getUpdate(long newVersion) throws CommandeException{
		File fichierUpdate = null;
		try {
			Commande commande = new Commande();
			commande.setCommande("getUpdate");
			commande.addParametre("apk="+"vision");
			commande.addParametre("dev="+Constants.EN_DEV);
			
			JSONObject jRetour = commande.execute();
			
			if(jRetour.has("fichier")){
				fichierUpdate = new File(Constants.DIR_WORK+"/update.zip");
				// decodeLines is used because the Base64 text may be split across lines.
				byte[] bin = Base64Coder.decodeLines(jRetour.getString("fichier"));
				FileUtil.setFile(fichierUpdate, bin);
				System.out.println("Lancement du shell de màj");
				LinuxCommande.runScript("environement.sh","killChromium");
				// The second argument appends the script's output to majVision.logs and runs it in
				// the background, so the shell keeps going after this JVM exits.
				LinuxCommande.runScript("maj.sh",">> majVision.logs &");
				
				// Recording newVersion and saving it before exit means the comparison in
				// checkUpdate sees the new value once the saved config is read back.
				Constants.VERSION_VISION = newVersion;
				Constants.saveConfig();
				System.exit(0);				
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return fichierUpdate;
	}
	
	/**
	 * Uploads the given report as the JSON parameter of "uploadConfig" and returns the reply
	 * unchanged.
	 */
	public static JSONObject envoiSupport(JSONObject jRapport) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande();
			commande.setCommande("uploadConfig");
			commande.addParametre(jRapport);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Uploads the given log object under "uploadLogs"; same error handling as the other helpers.
	 */
	public static JSONObject envoiLogs(JSONObject jLogs) throws CommandeException{
			JSONObject jRetour = null;
			try {
				Commande commande = new Commande();
				commande.setCommande("uploadLogs");
				commande.addParametre(jLogs);
				
				jRetour = commande.execute();			
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new CommandeException(e.getMessage());
			}
			return jRetour;
	}

	/**
	 * The codeClient argument only goes to the Commande constructor, with true as the second
	 * argument; the "codeClient" field of the question comes from Constants. The auto-update time
	 * is formatted with TIME_FORMAT, so DATE_MAJ_AUTO must be set before the call.
	 */
	public static JSONObject getConfigurationEcran(String codeClient) throws CommandeException{
		JSONObject jRetour = null;
		try {
			JSONObject question = new JSONObject();
			question.put("termId", Constants.ID_TERM);
			question.put("codeClient", Constants.CODE_CLIENT);
			question.put("rpiInfo", Constants.RPI_INFO);
			question.put("temperatures",VisionToolkit.getRpiTemps());
			question.put("niveauTerminal",Constants.VERIFICATION_LEVEL);
			question.put("heureMajAuto",Constants.TIME_FORMAT.format(Constants.DATE_MAJ_AUTO));
			question.put("mdpBluetooth",Constants.MDP_BLUETOOTH);
			
			Commande commande = new Commande(codeClient,true);
			commande.setCommande("configTerminal");
			commande.addParametre(question);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}
	
	
	/**
	 * Same request as getConfigurationEcran except that no "temperatures" entry is read or sent.
	 */
	public static JSONObject getConfigurationEcranPC(String codeClient) throws CommandeException{
		JSONObject jRetour = null;
		try {
			JSONObject question = new JSONObject();
			question.put("termId", Constants.ID_TERM);
			question.put("codeClient", Constants.CODE_CLIENT);
			question.put("rpiInfo", Constants.RPI_INFO);
			question.put("niveauTerminal",Constants.VERIFICATION_LEVEL);								
			question.put("heureMajAuto",Constants.TIME_FORMAT.format(Constants.DATE_MAJ_AUTO));
			question.put("mdpBluetooth",Constants.MDP_BLUETOOTH);
			
			Commande commande = new Commande(codeClient,true);
			commande.setCommande("configTerminal");
			commande.addParametre(question);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Refreshes NETWORK_CONFIG before sending, stores the reply's "peutSeConnecter" (false when
	 * missing) and, when it is false, replaces the browser display with a generated error page. A
	 * null reply throws NullPointerException, rethrown as CommandeException.
	 */
	public static JSONObject checkTSConfig(String codeClient) throws CommandeException{
		JSONObject jRetour = null;
		try {
			JSONObject question = new JSONObject();
			question.put("termId", Constants.ID_TERM);
			question.put("codeClient", Constants.CODE_CLIENT);
			Constants.NETWORK_CONFIG = VisionNetworkManager.getNetworkInfoLogin();
			question.put("network", Constants.NETWORK_CONFIG);
			question.put("temperatures",VisionToolkit.getRpiTemps());
			
			Commande commande = new Commande(codeClient);
			commande.setCommande("getTSConfigEcran");
			commande.addParametre(question);
			jRetour = commande.execute();	
			Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");
			if(!Constants.PEUT_SE_CONNECTER){			
				File fileErreur = null;
				try {
					fileErreur = VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION));
				} catch (FileNotFoundException | UnsupportedEncodingException e) {					
					e.printStackTrace();
				}
				LinuxCommande.runScriptAvecResultat("environement.sh", "killChromium");
				LinuxCommande.runScript("environement.sh","lanceNav","file://"+fileErreur.getAbsolutePath());				
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}
	
	/**
	 * Swallows every failure: on CommandeException no Constants field is touched. Depends on
	 * getConfigurationEcran, so the same terminal data is sent.
	 */
	public static void getToken(){
		JSONObject jRetour;
		try {
			jRetour = getConfigurationEcran(Constants.CODE_CLIENT);
			// optBoolean gives false for a missing "enDev", so a reply without it turns EN_DEV
			// off.
			Constants.EN_DEV = jRetour.optBoolean("enDev");
			Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");
			JSONObject jToken = jRetour.optJSONObject("token");
			// A reply without a "token" object leaves TOKEN and EXP_TOKEN as they were.
			if(jToken != null){
				Constants.TOKEN = jToken.optString("token");
				try {
					// TOKEN is already overwritten at this point, so a "dateLimite" that
					// DATE_TIME_FORMAT cannot parse leaves the new token paired with the previous
					// EXP_TOKEN.
					Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}	
		} catch (CommandeException e1) {
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Sends the requested resource names as "listeRessources" in the JSON question, with the token
	 * as a separate "token=" parameter.
	 */
	public static JSONObject getRessource(String codeClient, String token, String[] ressources) throws CommandeException{
		JSONObject jRetour = null;
		try {
			JSONObject question = new JSONObject();
			question.put("termId", Constants.ID_TERM);
			question.put("codeClient", Constants.CODE_CLIENT);	
			question.put("listeRessources",ressources);
			
			Commande commande = new Commande(codeClient);
			commande.addParametre(question);
			commande.setCommande("getRessource");
			commande.addParametre("token="+token);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Same pattern as the later fetch helpers: a Commande for codeClient, one command name and the
	 * token, reply returned as is.
	 */
	public static JSONObject getMC(String codeClient, String token) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getMc");
			commande.addParametre("token="+token);		
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}


	/**
	 * Fetches activities with command "getActivites" and the given token.
	 */
	public static JSONObject getActivite(String codeClient, String token) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getActivites");
			commande.addParametre("token="+token);		
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Fetches OTV passages with command "getPassagesOtv".
	 */
	public static JSONObject getOTV(String codeClient, String token) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getPassagesOtv");
			commande.addParametre("token="+token);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Fetches PV data with command "getPve".
	 */
	public static JSONObject getPV(String codeClient, String token) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getPve");
			commande.addParametre("token="+token);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Fetches FPS data with command "getFps".
	 */
	public static JSONObject getFPS(String codeClient, String token) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getFps");
			commande.addParametre("token="+token);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Fetches the abusive-vehicle records with command "getAbusifs".
	 */
	public static JSONObject getFichesVehiculesAbusifs(String codeClient, String token) throws CommandeException{
			JSONObject jRetour = null;
			try {
				Commande commande = new Commande(codeClient);
				commande.setCommande("getAbusifs");
				commande.addParametre("token="+token);
				
				jRetour = commande.execute();			
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new CommandeException(e.getMessage());
			}
			return jRetour;
	}
	
	
	/**
	 * Unlike the other token fetches, also sends a JSON question naming the object id and document
	 * id.
	 */
	public static JSONObject getDocument(String codeClient, String token, String idObjet, String idDoc) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getDocument");
			commande.addParametre("token="+token);	
			JSONObject question = new JSONObject();
			question.put("idObjet", idObjet);
			question.put("idDocument",idDoc);
			commande.addParametre(question);
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Fetches commune map data with command "getCommunes".
	 */
	public static JSONObject getCartoCommunes(String codeClient, String token) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getCommunes");
			commande.addParametre("token="+token);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}

	/**
	 * Fetches tracker map data with command "getTrackers".
	 */
	public static JSONObject getCartoTrackers(String codeClient, String token) throws CommandeException{
		JSONObject jRetour = null;
		try {
			Commande commande = new Commande(codeClient);
			commande.setCommande("getTrackers");
			commande.addParametre("token="+token);
			
			jRetour = commande.execute();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new CommandeException(e.getMessage());
		}
		return jRetour;
	}
}
