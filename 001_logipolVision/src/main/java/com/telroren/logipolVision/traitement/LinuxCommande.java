/*
 * Starts shell scripts from Constants.DIR_SHELL through "bash -c", naming each script and the
 * subcommand passed as its first argument through the constants. runScript starts the process and
 * returns without waiting. runScriptAvecResultat waits for the script and returns its standard
 * output, or null if starting or waiting fails. Parameters are joined with single spaces into one
 * command string, so bash splits and interprets them as it would typed text.
 */
package com.telroren.logipolVision.traitement;

import com.telroren.logipolVision.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinuxCommande {
	
	public static final String SCRIPT_CERTIFS_VPN = "openvpn.sh"; // gère la copie des certificats vpn
	public static final String SCRIPT_RPI_TEMPS = "temp-pi.sh";   // retourne les températures du cpu et du gpu
	public static final String SCRIPT_MAJ = "maj.sh";
	public static final String SCRIPT_NETWORK = "network.sh"; // gestion du réseau et du wifi
	public static final String SCRIPT_ENVIRONEMENT = "environement.sh"; // gestion date + récupération des infos rpi
	public static final String SCRIPT_BLUETOOTH = "bluetooth.sh";
	
	public static final String CMD_REMPLACEMENT_CERTIFS = "remplacement";
	
	public static final String CMD_START_OPENVPN = "demarreOpenVpn";
	public static final String CMD_STOP_OPENVPN = "stopOpenVpn";
	
	public static final String CMD_SET_WIFI = "setWifi";
	public static final String CMD_WIFI_ACTIF = "wifiActif";
	public static final String CMD_ETHERNET_ACTIF = "ethernetActif";
	public static final String CMD_GET_WIFI_CONNECTE = "getWifiConnecte";
	public static final String CMD_GET_WIFI_PROCHES = "getWifisProches";
	public static final String CMD_MONTE_CARTE_WIFI = "monteCarteWifi";
	public static final String CMD_ACTIVE_WIFI = "activeWifi";
	public static final String CMD_DESACTIVE_WIFI = "desactiveWifi";
	public static final String CMD_GET_ADRESSE_MAC = "getAdresseMac";
	public static final String CMD_GET_IP_VPN = "getIpVpn";
	public static final String CMD_GET_IP_WIFI = "getIpWifi";
	public static final String CMD_GET_IP_ETHERNET = "getIpEthernet";
	
	public static final String CMD_LANCE_NAV = "lanceNav";
	public static final String CMD_RAFRAICHIT_NAV = "rafraichitNav";
	public static final String CMD_KILL_CHROMIUM = "killChromium";
	
	public static final String CMD_IS_DATE_AUTO_SYNC = "isDateAutoSynchro";
	public static final String CMD_CHECK_SYNC_DATE = "checkSynchroDate";
	public static final String CMD_SET_DATE = "setDate";
	public static final String CMD_SET_DATE_AUTO = "setDateAuto";
	
	public static final String CMD_REMOVE = "remove";
	public static final String CMD_REMOVE_SYSTEM = "removeSystem";
	public static final String CMD_FICHIER_EXISTE = "fichierExiste";
	public static final String CMD_FICHIER_EXISTE_SYSTEME = "fichierExisteSystem";
	
	/**
	 * Passed to SCRIPT_ENVIRONEMENT for the reboot command received by the test server.
	 */
	public static final String CMD_REBOOT = "reboot";
	public static final String CMD_SHUTDOWN = "shutdown";

	/**
	 * These four are passed to SCRIPT_ENVIRONEMENT by VisionToolkit.getRpiInfo, which keeps the
	 * text after the first colon of each reply.
	 */
	public static final String CMD_GET_RPI_MODEL = "getRpiModel";
	public static final String CMD_GET_RPI_SERIAL = "getRpiSerial";
	public static final String CMD_GET_RPI_HARDWARE = "getRpiHardware";
	public static final String CMD_GET_RPI_BOGOMIPS = "getRpiBogoMips";
	
	public static final String CMD_SET_NOM = "setNom";

	/**
	 * An empty array leaves strParams as "", so the command ends with a trailing space, e.g.
	 * DIR_SHELL + "/./maj.sh ".
	 */
	public static void runScript(String script) {
		runScript(script, new String[0]);
	}

	/**
	 * A call with exactly one String argument resolves to this overload rather than the varargs
	 * one. A null parameter becomes a one-element array, which String.join renders as the word
	 * "null".
	 */
	public static void runScript(String script, String parametre) {
		String parametres[] = {parametre};
		runScript(script, parametres);
	}
	
	public static void runScript(String script, String... parametres) {
		String strParams = "";
		if (parametres != null && parametres.length > 0) {
			strParams = String.join(" ", parametres);
		}
		// For script "maj.sh" and parameters {"a","b"}, the result is DIR_SHELL + "/./maj.sh a b";
		// the "/./" segment resolves to the same directory as "/".
		final String commande = Constants.DIR_SHELL + "/./" + script + " " + strParams;
		try {
			System.out.println("Exécution script Linux : " + commande);
			// lancement sans attendre la fin du script
			ProcessBuilder pb = new ProcessBuilder("bash", "-c", commande);
			// The Process is not kept: its output is not read and its exit code is never checked.
			pb.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} // runscript

	public static String runScriptAvecResultat(String script) {
		return runScriptAvecResultat(script, new String[0]);
	}

	public static String runScriptAvecResultat(String script, String parametre) {
		String parametres[] = {parametre};
		return runScriptAvecResultat(script, parametres);
	}
	
	/**
	 * A plain array parameter, not varargs, so callers pass an array or use one of the two
	 * overloads above.
	 */
	public static String runScriptAvecResultat(String script, String[] parametres) {
		String retour = null;
		String strParams = "";
		if (parametres != null && parametres.length > 0) {
			strParams = String.join(" ", parametres);
		}
		final String commande = Constants.DIR_SHELL + "/./" + script + " " + strParams;
		try {
			System.out.println("Exécution script Linux : " + commande);
			ProcessBuilder pb = new ProcessBuilder("bash", "-c", commande);
			// Only standard output is collected; the error stream is not redirected into it.
			Process process =  pb.start();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String s = null;
			StringBuffer sb = new StringBuffer();
			// La sortie est lue avant d'attendre la fin du script, qui sinon bloque quand le tube est plein
			while ((s = stdInput.readLine()) != null) {
				// Each line gets a "\n", so output lines "52" and "48" give "52\n48\n", and a
				// script that prints nothing gives "".
				sb.append(s + "\n");
			}
			// The exit code is ignored; a failing script still returns whatever it printed.
			process.waitFor();
			retour = sb.toString();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("réponse : " + retour);
		return retour;
	} // runScriptAvecResultat


} // fin classe
