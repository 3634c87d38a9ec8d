package com.telroren.logipolVision.bluetoothServer;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.VisionLauncher;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.objets.VisionNetworkManager;
import com.telroren.logipolVision.traitement.LinuxCommande;
import com.telroren.logipolVision.util.DateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TraitementMessage {
	
	/**
	 * retourne les informations sur le terminal
	 * @param nomTerminal
	 * @param adresseTerminal
	 * @return
	 */
	public static JSONObject getName(String nomTerminal, String adresseTerminal) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "getName");
		jRetour.put("codeRetour", 0);
		jRetour.put("nomTerminal", nomTerminal);
		jRetour.put("adresseTerminal", adresseTerminal);
		return jRetour;
	}
	
	/**
	 * Authentification d'un client
	 * @param jAuth
	 * @return
	 */
	public static JSONObject authentifie(JSONObject jAuth, String mdp) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "authentifie");
		
		if (jAuth.has("pwd") && jAuth.getString("pwd").equals(mdp)) {
			jRetour.put("codeRetour", 0);
			jRetour.put("connexionOk", true);
			BluetoothServer.token = UUID.randomUUID().toString();
			jRetour.put("token", BluetoothServer.token);
			jRetour.put("codeClient", Constants.CODE_CLIENT);
			jRetour.put("network", VisionNetworkManager.getNetworkInfo());
			jRetour.put("version", Constants.VERSION_VISION_TELROREN);
			jRetour.put("termId", Constants.ID_TERM);
			jRetour.put("dateAuto", LinuxCommande.runAvecResultat("timedatectl status | grep 'System clock synchronized:' | awk '{print $4}'" , false).replace(System.lineSeparator(), "").trim().equals("yes"));
			jRetour.put("date", Constants.DATE_TIME_FORMAT.format(new Date()));
			jRetour.put("heureMajAuto", Constants.TIME_FORMAT.format(Constants.DATE_MAJ_AUTO));
		} else {
			jRetour.put("codeRetour", 105);
		}
		return jRetour;
	}
	
	/**
	 * Met à jour la config Logipol Vision suivant les données du client Android :
	 * - Code client
	 * @param jConfig
	 * @return
	 */
	public static JSONObject updateConfig(JSONObject jConfig) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "updateConfig");
		
		String codeClient = jConfig.optString("codeClient", "NOT_SET");
		if (codeClient.length() == 6) {
			// Si le code client est bon, on l'enregistre
			Constants.CODE_CLIENT = codeClient;
			Constants.saveConfig();
			jRetour.put("codeRetour", 0);
			jRetour.put("configOk", true);
			jRetour.put("codeClient", Constants.CODE_CLIENT);
			
			// Relance Vision
			LinuxCommande.run("pkill chromium", false);
			VisionLauncher.relanceVision();
		} else {
			jRetour.put("codeRetour", 104);
		}
		
		return jRetour;
	}
	
	/**
	 * Rafraichit la config Logipol Vision
	 * @return
	 */
	public static JSONObject rafraichitConfig() {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "rafraichitConfig");
		
		try {
			
			JSONObject jRetourConfig = WS.checkTSConfig(Constants.CODE_CLIENT);
			
			boolean configRafraichie;
			
			// On check si la config a été rafraichie
			if (jRetourConfig.optLong("tsConfig") > Constants.TS_CONFIG) {
				VisionLauncher.rafraichitVision();
				configRafraichie = true;
			} else {
				configRafraichie = false;
			}		
			
			jRetour.put("codeRetour", 0);
			jRetour.put("configRafraichie", configRafraichie);
			
		} catch (CommandeException e) {
			e.printStackTrace();
			jRetour.put("codeRetour", 107);
		}		
		
		return jRetour;
	}
	
	
	/**
	 * retourne les informations réseaux
	 * @return
	 */
	public static JSONObject getNetworkInfo() {
		
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "getNetworkInfo");
		jRetour.put("codeRetour", 0);
		jRetour.put("network", VisionNetworkManager.getNetworkInfo());
		return jRetour;
	}
	
	/**
	 * Enregistre le Wifi
	 * @return
	 */
	public static JSONObject putWifi(JSONObject jWifiConf) {
		String ssid = echappeSed(jWifiConf.optString("ssid"));
		String pwd = echappeSed(jWifiConf.optString("pwd"));
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "putWifi");
		
		LinuxCommande.run("sed -i 's/ssid=.*/ssid=\"" + ssid +"\"/g' " + Constants.WIFI_CONFIG_FILE, true);
		String commande = "sed -i";
		
		if (pwd.length() > 0) {
			LinuxCommande.run(commande + " 's/key_mgmt=.*/psk=\"\"/g' " + Constants.WIFI_CONFIG_FILE, true);
			
			commande += " 's/psk=.*/psk=\"" + pwd +"\"/g' " + Constants.WIFI_CONFIG_FILE;
		} else {
			// On change la clef
			commande += " 's/psk=.*/key_mgmt=NONE/g' " + Constants.WIFI_CONFIG_FILE;
		}
		
		LinuxCommande.run(commande, true);
		
		
		jRetour.put("codeRetour", 0);
				
		return jRetour;
	}
	
	/**
	 * Echappe une valeur pour un remplacement sed placé entre apostrophes dans le shell
	 */
	private static String echappeSed(String valeur) {
		return valeur.replace("\\", "\\\\").replace("/", "\\/").replace("&", "\\&").replace("'", "'\\''");
	}
	
	/**
	 * (Dé)Active/(Dé)Sactive le Wifi
	 * @return
	 */
	public static JSONObject changeWifiStatus(JSONObject jConfig) {
		boolean actif = jConfig.optBoolean("actif");
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "changeWifiStatus");
		
		if (actif) {
			LinuxCommande.run("rfkill unblock wifi", true);
		} else {
			LinuxCommande.run("rfkill block wifi", true);
		}
		
		jRetour.put("codeRetour", 0);
				
		return jRetour;
	}
	
	/**
	 * redémarre un périphérique Raspberry
	 */
	public static JSONObject redemarreRaspberry() {
			
		JSONObject jRetour = new JSONObject();
		
		LinuxCommande.run("reboot &", true);
		
		jRetour.put("reponse", "reboot");
		jRetour.put("codeRetour", 0);
		
	    return jRetour;
	}
	
	
	/**
	 * Eteint le raspberry
	 * @return
	 */
	public static JSONObject shutdownRaspberry() {
		
		JSONObject jRetour = new JSONObject();
		
		LinuxCommande.run("shutdown -h now &", true);
		
		jRetour.put("reponse", "shutdown");
		jRetour.put("codeRetour", 0);
		
	    return jRetour;
	}
	
	
	/**
	 * Fin de la communication entre le client et le serveur
	 */
	public static JSONObject finCommunication() {
		JSONObject jRetour = new JSONObject();
		
		return null;
	}
	
	
	/**
	 * Retourne la config du raspberry
	 */
	public static JSONObject getConfig() {
		
		JSONObject jConfig = new JSONObject();
		
		jConfig.put("codeRetour", 0);
		jConfig.put("codeClient", Constants.CODE_CLIENT);
		jConfig.put("date", Constants.DATE_TIME_FORMAT.format(new Date()));
		
		return jConfig;
	}
	
	
	/**
	 * Vérifie la date, et la MAJ si elle est différente
	 * Renvoi aussi la date auto
	 * @param jConfig
	 * @return
	 */
	public static JSONObject checkDate(JSONObject jConfig) {
		
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "checkDate");
		
		// On verifie si la date reçue est différente de la date courante
		String strDate = jConfig.optString("date", "");
		Date date = null;
		boolean aNecessiteMaj = false;
		try {
			date = Constants.DATE_TIME_FORMAT.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String strNewDate = null;
		
		if (date!=null && DateUtil.isDateDifferente(date, new Date(), -1, 1)) {
			aNecessiteMaj=true;
			// Date différente => on MAJ
			LinuxCommande.run("timedatectl set-ntp false", true);
			strNewDate = LinuxCommande.runAvecResultat("date --set \"" + Constants.DATE_TIME_FORMAT_RPI.format(date)+ "\" \"+%d/%m/%Y %H:%M\"", true);
		}

		jRetour.put("aNecessiteMaj", aNecessiteMaj);
		try {
			if (strNewDate == null) {
				// Si la date n'a pas été MAJ
				strNewDate = Constants.DATE_TIME_FORMAT.format(new Date());
			}
			jRetour.put("date", strNewDate.replace(System.lineSeparator(), ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		jRetour.put("dateAuto", LinuxCommande.runAvecResultat("timedatectl status | grep 'NTP service:' | awk '{print $3}'" , false).replace(System.lineSeparator(), "").trim().equals("active"));
		jRetour.put("codeRetour", 0);
		
		
		return jRetour;
	}
	
	/**
	 * Active/désactive la MAJ auto de la date
	 * renvoi l'état courant de la date auto
	 * @param jConfig
	 * @return
	 */
	public static JSONObject setDateAuto(JSONObject jConfig) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "setDateAuto");
		
		if (jConfig.optBoolean("dateAuto", true)) {
			LinuxCommande.runAvecResultat("timedatectl set-ntp true", true);
			
		} else {
			LinuxCommande.runAvecResultat("timedatectl set-ntp false", true);
		}
		
		jRetour.put("dateAuto", LinuxCommande.runAvecResultat("timedatectl status | grep 'NTP service:' | awk '{print $3}'" , false).replace(System.lineSeparator(), "").trim().equals("active"));
		jRetour.put("codeRetour", 0);
		return jRetour;
	}
	
	
	/**
	 * Appel le WS pour vérifier si une maj est nécessaire
	 * @return
	 */
	public static JSONObject checkUpdate() {
		
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "checkUpdate");
		
		try {
			boolean necessite = WS.necessiteUpdate();
			jRetour.put("necessiteUpdate", necessite);
			jRetour.put("codeRetour", 0);
			
			// On lance la vérification de MAJ dans un processus parallèle
			// Comme ça on a le temps de quitter la connexion avant que se termine correctement la MAJ
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						// On attend 4 secondes
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					
						WS.checkUpdate();
					} catch (CommandeException e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			
		} catch (JSONException | CommandeException e) {
			e.printStackTrace();
			jRetour.put("codeRetour", 1);
		}
		
		return jRetour;
	}

}
