/*
 * Static helpers for the device. getRpiInfo and getRpiTemps run environment and temperature
 * scripts and parse their text into JSONObjects. Two methods write fixed HTML pages into
 * Constants.DIR_WORK, one for an error and one for a device waiting for configuration.
 * envoiAuSupport sends an installation report and then the log files through WS, deleting logs
 * once sent. Small helpers cover base64 decoding, checking a double and making a five-digit
 * Bluetooth code.
 */
package com.telroren.logipolVision.util;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.traitement.LinuxCommande;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisionToolkit {
	
	/**
	 * Each script answer keeps only the text after its first colon, trimmed: "Model : X\n" gives
	 * "X". Without a colon, indexOf returns -1, so the whole output is kept. A null result from a
	 * failed script throws NullPointerException at substring.
	 */
	public static JSONObject getRpiInfo() {
		JSONObject jRetour = new JSONObject();
		
		String bogoMips = LinuxCommande.runScriptAvecResultat(LinuxCommande.SCRIPT_ENVIRONEMENT, LinuxCommande.CMD_GET_RPI_BOGOMIPS);
		bogoMips = bogoMips.substring(bogoMips.indexOf(":")+1).trim();
		jRetour.put("bogoMips", bogoMips);
		
		String hardware = LinuxCommande.runScriptAvecResultat(LinuxCommande.SCRIPT_ENVIRONEMENT, LinuxCommande.CMD_GET_RPI_HARDWARE);
		hardware = hardware.substring(hardware.indexOf(":")+1).trim();
		jRetour.put("hardware", hardware);

		String model = LinuxCommande.runScriptAvecResultat(LinuxCommande.SCRIPT_ENVIRONEMENT, LinuxCommande.CMD_GET_RPI_MODEL);
		model = model.substring(model.indexOf(":")+1).trim();
		jRetour.put("model", model);

		String serial = LinuxCommande.runScriptAvecResultat(LinuxCommande.SCRIPT_ENVIRONEMENT, LinuxCommande.CMD_GET_RPI_SERIAL);
		serial = serial.substring(serial.indexOf(":")+1).trim();
		jRetour.put("serial", serial);

		// These two values come from Constants as they are, not from any script.
		jRetour.put("network", Constants.NETWORK_CONFIG);
		jRetour.put("visionSoftware", Constants.VERSION_VISION_TELROREN);
		
		return jRetour;
	} // getRpiInfo
	
	public static JSONObject getRpiTemps() {
		JSONObject jRetour = new JSONObject();
		String rpiTemps = LinuxCommande.runScriptAvecResultat(LinuxCommande.SCRIPT_RPI_TEMPS);
		// première ligne : cpu, deuxième ligne : gpu
		String[] temps = rpiTemps.split(System.lineSeparator());
		if (temps.length > 0) {
			jRetour.put("cpuTemp", Integer.parseInt(temps[0].trim()));
		}
		if (temps.length > 1) {
			jRetour.put("gpuTemp", Integer.parseInt(temps[1].trim()));
		}
		System.out.println(jRetour);
		return jRetour;
	} // getRpiTemps
	
	/**
	 * erreur needs at least two elements: [0] becomes the h2 title and [1] the h3 subtitle,
	 * inserted without HTML escaping. erreur.html is overwritten on each call, and the
	 * "../vision/..." links resolve from the page's own directory.
	 */
	public static File genereHtmlErreur (String[] erreur) throws FileNotFoundException, UnsupportedEncodingException {
		File file = new File(Constants.DIR_WORK + "/erreur.html");
		StringBuffer sbHtml = new StringBuffer("<!DOCTYPE html>\n");
		sbHtml.append("<html>\n");
		sbHtml.append("<head>\n");
		sbHtml.append("<meta charset=\"utf-8\" />\n");
		sbHtml.append("<title>LogipolVision</title>\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\"../vision/css/global.css\" />\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\"../vision/css/noNetworkStyle.css\" />\n");
		sbHtml.append("</head>\n");
		sbHtml.append("<body>\n");
		sbHtml.append("<div class=\""+"mainDivNoConf"+"\">\n");
		sbHtml.append("<div>\n");
		sbHtml.append("<h2>"+ erreur[0] + "</h2>\n");
		sbHtml.append("<h3>"+ erreur[1] + "</h3>\n");
		sbHtml.append("</div>\n");
		sbHtml.append("<div>\n");
		sbHtml.append("<img src=\"../vision/images/qrCode.png\" "+"alt="+"\"\"" + ">\n");
		sbHtml.append("</div>\n");
		sbHtml.append("</div>\n");
		sbHtml.append("<div class=\"" +"erreur-footer"+ "\">\n");
		sbHtml.append("<span>Version : " + Constants.VERSION_VISION_TELROREN + "</span>\n");
		sbHtml.append("</div>\n");
		sbHtml.append("</body>\n");
		sbHtml.append("</html>\n");
		
		// The writer creates or truncates the file in UTF-8, matching the page's meta charset. A
		// missing DIR_WORK gives FileNotFoundException.
		PrintWriter writer = new PrintWriter(file, "UTF-8");
		writer.println(sbHtml.toString());
		writer.close();
		return file;
	} // genereHtmlErreur

	/**
	 * Same layout as the error page, with a fixed heading, Constants.MDP_BLUETOOTH shown in the
	 * subtitle, and its own stylesheet and footer class.
	 */
	public static File genereHtmlNoConfig () throws FileNotFoundException, UnsupportedEncodingException {
		File file = new File(Constants.DIR_WORK + "/noConfig.html");
		StringBuffer sbHtml = new StringBuffer("<!DOCTYPE html>\n");
		sbHtml.append("<html>\n");
		sbHtml.append("<head>\n");
		sbHtml.append("<meta charset=\"utf-8\" />\n");
		sbHtml.append("<title>LogipolVision</title>\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\"../vision/css/global.css\" />\n");
		sbHtml.append("<link rel=\"stylesheet\" href=\"../vision/css/noConfStyle.css\" />\n");
		sbHtml.append("</head>\n");
		sbHtml.append("<body>\n");
		sbHtml.append("<div class=\""+"mainDivNoConf"+"\">\n");
		sbHtml.append("<div>\n");
		sbHtml.append("<h2>Le produit Vision de Logipol V5 est en attente de configuration</h2>\n");
		sbHtml.append("<h3>Mot de passe Bluetooth : " + Constants.MDP_BLUETOOTH + "</h3>\n");
		sbHtml.append("</div>\n");
		sbHtml.append("<div>\n");
		sbHtml.append("<img src=\"../vision/images/qrCode.png\" "+"alt="+"\"\"" + ">\n");
		sbHtml.append("</div>\n");
		sbHtml.append("</div>\n");
		sbHtml.append("<div class=\"" +"no-config-footer"+ "\">\n");
		sbHtml.append("<span>Version : " + Constants.VERSION_VISION_TELROREN + "</span>\n");
		sbHtml.append("</div>\n");
		sbHtml.append("</body>\n");
		sbHtml.append("</html>\n");
		
		PrintWriter writer = new PrintWriter(file, "UTF-8");
		writer.println(sbHtml.toString());
		writer.close();
		return file;
	} // genereHtmlNoConfig
	
	public static byte[] base64ToByteArray(String base64) {
		// The basic decoder throws IllegalArgumentException on characters outside the standard
		// base64 alphabet.
		return Base64.getDecoder().decode(base64);
	}
	
	public static void envoiAuSupport() {
		System.out.println("----> Envoie du rapport au serveur");
		RapportInstallation rapport = new RapportInstallation();

		try {
			// If the report fails with CommandeException, the catch below is reached and no logs
			// are sent.
			JSONObject objetRetour = WS.envoiSupport(rapport.getRapport());
			System.out.println("----> Rapport envoyé " + objetRetour);

			JSONArray listeDesLogs = new JSONArray();
			File repertoireErreurs = new File(Constants.DIR_LOGS);
			File[] listeFichiersErreur = repertoireErreurs.listFiles();
			// listFiles returns null when DIR_LOGS is missing or is not a directory; an empty
			// array then yields no logs.
			if (listeFichiersErreur == null) {
				listeFichiersErreur = new File[0];
			}
			for (File fichierErreur : listeFichiersErreur) {
				// The suffix test matches any name ending in "log", not only ".log" files.
				if (fichierErreur.getName().endsWith("log")) {
					try {
						JSONObject logObjet = new JSONObject();
						logObjet.put("nom", fichierErreur.getName());
						logObjet.put("contenu", FileUtil.getStringFromFile(fichierErreur));
						listeDesLogs.put(logObjet);
					} catch (IOException e) {
						System.out.println("----> " + e.getMessage());
						e.printStackTrace();
					}
				} // if fichier.log
			} // for fichierErreur

			if (listeDesLogs.length() > 0) {
				JSONObject jEnTete = new JSONObject();
				jEnTete.put("application", "LogipolVision");
				jEnTete.put("termId", Constants.ID_TERM);
				jEnTete.put("codeClient", Constants.CODE_CLIENT);
				JSONObject logsObjet = new JSONObject();
				logsObjet.put("blabla", repertoireErreurs.getAbsoluteFile());
				logsObjet.put("entete", jEnTete);
				logsObjet.put("logs", listeDesLogs);
				System.out.println("----> Envoie des logs au serveur");
				objetRetour = WS.envoiLogs(logsObjet);
				System.out.println("----> Logs envoyés " + objetRetour);
				// Les logs ne sont supprimés qu'une fois envoyés
				for (int i = 0; i < listeDesLogs.length(); i++) {
					new File(repertoireErreurs, listeDesLogs.getJSONObject(i).getString("nom")).delete();
				}
			}
		} catch (JSONException | CommandeException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * False only for NaN and positive or negative infinity; every finite value, including -0.0,
	 * passes.
	 */
	public static boolean doubleIsCorrect(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return false;
		} else {
			return true;
		}
	}
	
	public static String genereMdpBluetooth() {
		String numbers = "1234567890";
		SecureRandom random = new SecureRandom();
		char[] password = new char[5];
		for(int i = 0; i < 5; i++) {
			// Each of the five characters is drawn uniformly from the ten digits, giving 100000
			// possible codes; leading zeros are kept because the result is a String.
			password[i] = numbers.charAt(random.nextInt(numbers.length()));
		}
		return new String(password);
	}

}
