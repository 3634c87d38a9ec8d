/*
 * Builds a JSON installation report once, at construction: the application name, the current time,
 * version and terminal details, the client code and file listings for three configured
 * directories. dumpRepertoire lists one root, ajouteRepertoire recurses into its subdirectories,
 * and putFichier adds each file as a path relative to that root. The listing is therefore flat,
 * holds files only and leaves out empty directories. On a JSONException the stack trace is printed
 * and the report keeps whatever was filled so far.
 */
package com.telroren.logipolVision.util;

import com.telroren.logipolVision.Constants;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RapportInstallation {

	JSONObject rapport = new JSONObject();

	public RapportInstallation() {
		// Runs before any Constants field is read below.
		Constants.loadConfig();
		try {
			JSONObject jApp;

			jApp = new JSONObject();

			rapport.put("application", "Logipol Vision");
			rapport.put("date", Constants.DATE_TIME_FORMAT.format(new Date()));

			// jApp is attached before it is filled; org.json keeps the object itself, so the later
			// puts still show in the report.
			rapport.put("detailsAppli", jApp);
			jApp.put("versionCode", Constants.VERSION_VISION);
			jApp.put("verificationLevel", Constants.VERIFICATION_LEVEL);
			jApp.put("dl", Constants.SOFTWARE_DL);
			jApp.put("enDev", Constants.EN_DEV);
			// The dateMajAuto key is left out entirely when no date is set.
			if (Constants.DATE_MAJ_AUTO != null) {
				jApp.put("dateMajAuto", Constants.TIME_FORMAT.format(Constants.DATE_MAJ_AUTO));
			}

			jApp.put("idTerm", Constants.ID_TERM);
			jApp.put("network", Constants.networkConnected());

			rapport.put("configTerminal", Constants.RPI_INFO);

			JSONObject jConfig = new JSONObject();
			rapport.put("configAppli", jConfig);
			jConfig.put("codeClient", Constants.CODE_CLIENT);

			rapport.put("repertoires", dumpRepertoires());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	} // constructeur

	/**
	 * 
	 * @return un object JSON représentant les répertoires
	 */
	private JSONObject dumpRepertoires() {
		JSONObject dump = new JSONObject();

		try {
			dump.put("categorie", "Logipol");
			dump.put("vision", dumpRepertoire(new File(Constants.DIR_VISION)));
			dump.put("root", dumpRepertoire(new File(Constants.DIR_ROOT)));
			dump.put("data", dumpRepertoire(new File(Constants.DIR_DATA)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dump;
	} // dumpRepertoires

	private JSONObject dumpRepertoire(File repertoire) {
		JSONObject dump = new JSONObject();
		JSONArray liste = new JSONArray();
		String racine = repertoire.getAbsolutePath();
		File[] lDir;
		try {
			dump.put("racine", racine);
			dump.put("liste", liste);

			lDir = repertoire.listFiles();
			// listFiles returns null if the path is not a readable directory, so the entry keeps
			// its root with an empty list.
			if (lDir == null) {
				return dump;
			}
			for (File file : lDir) {
				if (file.isDirectory()) {
					ajouteRepertoire(liste, file, racine);
				} else {
					putFichier(liste, file, racine);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dump;
	} // dumpRepertoire

	private void ajouteRepertoire(JSONArray liste, File repertoire, String racine) {
		File[] lDir;
		lDir = repertoire.listFiles();
		if (lDir == null) {
			return;
		}
		for (File file : lDir) {
			if (file.isDirectory()) {
				// Every level passes on the top root, so nested files stay relative to it.
				ajouteRepertoire(liste, file, racine);
			} else {
				putFichier(liste, file, racine);
			}
		}

	} // ajouteRepertoire

	private void putFichier(JSONArray liste, File fichier, String racine) {
		String nomFichier = fichier.getAbsolutePath();
		// chemin relatif à la racine
		if (nomFichier.length() > racine.length()) {
			// The +1 drops the separator: root "/opt/app" (8 chars) and "/opt/app/conf/a.txt" give
			// "conf/a.txt".
			nomFichier = nomFichier.substring(racine.length() + 1);
		}
		liste.put(nomFichier);
	} // putFichier

	/**
	 * @return the rapport
	 */
	public JSONObject getRapport() {
		return rapport;
	}

}
