/*
 * Builds the JSON reply for each Bluetooth request. Each handler reads state, updates Constants,
 * calls WS, or runs environement.sh or network.sh through LinuxCommande with a subcommand as the
 * first argument. Most replies carry "reponse" naming the handler and an integer "codeRetour" that
 * is 0 on success. Script output is compared only after line separators are removed and whitespace
 * is trimmed. autoriseConnexion is the one place that issues the session token, writing it into
 * BluetoothServer.token for the server to check.
 */
package com.telroren.logipolVision.bluetoothServer;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.VisionLauncher;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.objets.VisionNetworkManager;
import com.telroren.logipolVision.traitement.LinuxCommande;
import com.telroren.logipolVision.util.DateUtil;
import com.telroren.logipolVision.util.VisionToolkit;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TraitementMessage {
	public static JSONObject getName(String nomTerminal, String adresseTerminal) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "getName");
		jRetour.put("codeRetour", 0);
		jRetour.put("nomTerminal", nomTerminal);
		jRetour.put("adresseTerminal", adresseTerminal);
		return jRetour;
	}

	/**
	 * On a wrong or missing pwd the reply has code 105 and no connexionOk key, rather than
	 * connexionOk false.
	 */
	public static JSONObject authentifie(JSONObject jAuth, String mdp) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "authentifie");
		if (jAuth.has("pwd") && jAuth.getString("pwd").equals(mdp)) {
			jRetour.put("codeRetour", 0);
			jRetour.put("connexionOk", true);
		} else {
			jRetour.put("codeRetour", 105);
		}
		return jRetour;
	}

	/**
	 * On success this replaces BluetoothServer.token with a fresh random UUID, so any earlier
	 * token stops matching. The caller, not this method, sets the timestamp. The reply bundles a
	 * state snapshot (client code, network, version, terminal, date settings). A failure returns
	 * 106 and leaves the token untouched.
	 */
	public static JSONObject autoriseConnexion(JSONObject jAuth, String mdp) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "autoriseConnexion");
		if (jAuth.has("pwd") && jAuth.getString("pwd").equals(mdp)) {
			jRetour.put("codeRetour", 0);
			jRetour.put("connexionOk", true);
			BluetoothServer.token = UUID.randomUUID().toString();
			jRetour.put("token", BluetoothServer.token);
			jRetour.put("codeClient", Constants.CODE_CLIENT);
			jRetour.put("network", VisionNetworkManager.getNetworkInfo());
			jRetour.put("version", Constants.VERSION_VISION_TELROREN);
			jRetour.put("termId", Constants.ID_TERM);
			// dateAuto is true only when the script prints exactly "yes".
			jRetour.put("dateAuto",
					LinuxCommande.runScriptAvecResultat("environement.sh", "isDateAutoSynchro")
							.replace(System.lineSeparator(), "").trim().equals("yes"));
			jRetour.put("date", Constants.DATE_TIME_FORMAT.format(new Date()));
			jRetour.put("heureMajAuto", Constants.TIME_FORMAT.format(Constants.DATE_MAJ_AUTO));
		} else {
			jRetour.put("codeRetour", 106);
		}
		return jRetour;
	}

	public static JSONObject updateConfig(JSONObject jConfig) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "updateConfig");
		// The default "NOT_SET" has 7 characters, so a missing codeClient fails the length test
		// and returns 104.
		String codeClient = jConfig.optString("codeClient", "NOT_SET");
		// Only the length is checked: "ABC123" is accepted and "12345" is refused.
		if (codeClient.length() == 6) {
			Constants.CODE_CLIENT = codeClient;
			// The new code is saved before Chromium is killed and Vision is relaunched, and all of
			// this happens before the reply is returned.
			Constants.saveConfig();
			jRetour.put("codeRetour", 0);
			jRetour.put("configOk", true);
			jRetour.put("codeClient", Constants.CODE_CLIENT);
			LinuxCommande.runScript("environement.sh", "killChromium");
			VisionLauncher.relanceVision();
		} else {
			jRetour.put("codeRetour", 104);
		}
		return jRetour;
	}

	public static JSONObject rafraichitConfig() {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "rafraichitConfig");
		try {
			JSONObject jRetourConfig = WS.checkTSConfig(Constants.CODE_CLIENT);
			boolean configRafraichie = false;
			// optLong reads a missing tsConfig as 0. Only a strictly newer server timestamp
			// triggers a refresh, so equal values leave configRafraichie false.
			if (jRetourConfig.optLong("tsConfig") > Constants.TS_CONFIG) {
				VisionLauncher.rafraichitVision();
				configRafraichie = true;
			}
			jRetour.put("codeRetour", 0);
			jRetour.put("configRafraichie", configRafraichie);
		} catch (CommandeException e) {
			e.printStackTrace();
			// A WS failure is reported as 107 instead of propagating to the server loop.
			jRetour.put("codeRetour", 107);
		}
		return jRetour;
	}

	public static JSONObject getNetworkInfo() {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "getNetworkInfo");
		jRetour.put("codeRetour", 0);
		jRetour.put("network", VisionNetworkManager.getNetworkInfo());
		return jRetour;
	}

	public static JSONObject putWifi(JSONObject jWifiConf) {
		// Missing ssid or pwd become empty strings and are passed to the script as they are.
		String ssid = jWifiConf.optString("ssid");
		String pwd = jWifiConf.optString("pwd");
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "putWifi");
		String[] params = { "setWifi", ssid, pwd };
		String resultat = LinuxCommande.runScriptAvecResultat("network.sh", params)
				.replace(System.lineSeparator(), "").trim();
		boolean bConnecte = resultat.equals("OK");
		jRetour.put("succes", bConnecte);
		// codeRetour is 0 even when the connection fails; the outcome is carried in "succes",
		// which is true only when the script prints "OK".
		jRetour.put("codeRetour", 0);
		return jRetour;
	}

	public static JSONObject changeWifiStatus(JSONObject jConfig) {
		// optBoolean gives false when "actif" is missing, so such a request disables Wi-Fi.
		boolean actif = jConfig.optBoolean("actif");
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "changeWifiStatus");
		String[] params = { actif ? "activeWifi" : "desactiveWifi" };
		LinuxCommande.runScript("network.sh", params);
		jRetour.put("codeRetour", 0);
		return jRetour;
	}

	public static JSONObject redemarreRaspberry() {
		JSONObject jRetour = new JSONObject();
		String[] params = { "reboot" };
		LinuxCommande.runScript("environement.sh", params);
		jRetour.put("reponse", "reboot");
		// codeRetour is 0 whatever the reboot script does.
		jRetour.put("codeRetour", 0);
		return jRetour;
	}

	public static JSONObject shutdownRaspberry() {
		JSONObject jRetour = new JSONObject();
		String[] params = { "shutdown" };
		LinuxCommande.runScript("environement.sh", params);
		jRetour.put("reponse", "shutdown");
		// As with reboot, the reply does not depend on the script's result.
		jRetour.put("codeRetour", 0);
		return jRetour;
	}

	public static JSONObject finCommunication() {
		return null;
	}

	public static JSONObject getConfig() {
		JSONObject jConfig = new JSONObject();
		jConfig.put("codeRetour", 0);
		jConfig.put("codeClient", Constants.CODE_CLIENT);
		jConfig.put("date", Constants.DATE_TIME_FORMAT.format(new Date()));
		return jConfig;
	}

	public static JSONObject checkDate(JSONObject jConfig) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "checkDate");
		String strDate = jConfig.optString("date", "");
		Date date = null;
		boolean aNecessiteMaj = false;
		try {
			// A missing date becomes "", which fails to parse; date then stays null and the system
			// date is left unchanged.
			date = Constants.DATE_TIME_FORMAT.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String strNewDate = null;
		// When DateUtil reports a difference, the date is reformatted with the RPI pattern for the
		// setDate script. The script's output becomes the reported date; otherwise the current
		// local date is reported.
		if (date != null && DateUtil.isDateDifferente(date, new Date(), -1, 1)) {
			String[] params = { "setDate", Constants.DATE_TIME_FORMAT_RPI.format(date) };
			strNewDate = LinuxCommande.runScriptAvecResultat("environement.sh", params);
			aNecessiteMaj = true;
		}
		jRetour.put("aNecessiteMaj", aNecessiteMaj);
		try {
			if (strNewDate == null)
				strNewDate = Constants.DATE_TIME_FORMAT.format(new Date());
			jRetour.put("date", strNewDate.replace(System.lineSeparator(), ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This checks for "active" from checkSynchroDate, unlike autoriseConnexion, which checks
		// for "yes" from isDateAutoSynchro.
		jRetour.put("dateAuto",
				LinuxCommande.runScriptAvecResultat("environement.sh", "checkSynchroDate")
						.replace(System.lineSeparator(), "").trim().equals("active"));
		jRetour.put("codeRetour", 0);
		return jRetour;
	}

	public static JSONObject setDateAuto(JSONObject jConfig) {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "setDateAuto");
		// A missing dateAuto defaults to true and is passed as the string "true" or "false".
		String[] params = { "setDateAuto", String.valueOf(jConfig.optBoolean("dateAuto", true)) };
		LinuxCommande.runScriptAvecResultat("environement.sh", params);
		// The setting script's output is ignored; the state is read again, so the reply shows what
		// actually took effect.
		jRetour.put("dateAuto",
				LinuxCommande.runScriptAvecResultat("environement.sh", "checkSynchroDate")
						.replace(System.lineSeparator(), "").trim().equals("active"));
		jRetour.put("codeRetour", 0);
		return jRetour;
	}

	public static JSONObject envoiSupport() {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "envoiSupport");
		VisionToolkit.envoiAuSupport();
		// codeRetour is 0 whatever envoiAuSupport does.
		jRetour.put("codeRetour", 0);
		return jRetour;
	}

	public static JSONObject checkUpdate() {
		JSONObject jRetour = new JSONObject();
		jRetour.put("reponse", "checkUpdate");
		try {
			jRetour.put("necessiteUpdate", WS.necessiteUpdate());
			jRetour.put("codeRetour", 0);
			// The update runs on its own thread after a 4000 ms pause, so this method returns and
			// the reply is sent without waiting for WS.checkUpdate. The thread starts whether or
			// not an update was reported as needed.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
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
			// If necessiteUpdate throws, no thread is started and the error code is 1, unlike the
			// 100-range codes used elsewhere.
			jRetour.put("codeRetour", 1);
		}
		return jRetour;
	}
}
