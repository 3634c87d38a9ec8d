package com.telroren.logipolVision.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client HTTP du serveur Logipol : la commande est envoyée en POST sur
 * urlServeur/commande, avec ses paramètres (cle=valeur, codeClient, json)
 * encodés comme un formulaire. Le serveur répond par un objet JSON, ou par rien.
 */
public class Commande {

	/**
	 * Adresse du serveur Logipol, que la propriété vision.urlServeur remplace
	 */
	private static final String URL_SERVEUR = "http://provisioning.portail-ecran.example";

	/**
	 * Délai de lecture d'une commande, et celui de la configuration du terminal que le serveur doit construire
	 */
	private static final int DELAI_LECTURE = 30 * 1000;
	/**
	 * The configuration read waits 120 s instead of 30 s. The connect timeout always uses
	 * DELAI_LECTURE.
	 */
	private static final int DELAI_LECTURE_CONFIGURATION = 120 * 1000;

	private String commande;

	private List<String> parametres = new ArrayList<String>();

	private JSONObject jParametres = new JSONObject();

	private boolean configuration;

	public Commande() {
	}

	public Commande(String codeClient) {
		// Stored as cle=valeur so that execute() can split it at the first '='.
		addParametre("codeClient=" + codeClient);
	}

	/**
	 * @param configuration true pour la demande de configuration du terminal (réponse plus longue à attendre)
	 */
	public Commande(String codeClient, boolean configuration) {
		this(codeClient);
		this.configuration = configuration;
	}

	public void setCommande(String commande) {
		this.commande = commande;
	}

	/**
	 * @param parametre un paramètre de la forme cle=valeur
	 */
	public void addParametre(String parametre) {
		parametres.add(parametre);
	}

	/**
	 * Keys are merged into the single object sent as the json field. A key added twice keeps its
	 * last value.
	 */
	public void addParametre(JSONObject json) {
		for (String cle : json.keySet()) {
			jParametres.put(cle, json.get(cle));
		}
	}

	public JSONObject execute() throws CommandeException {
		HttpURLConnection conn = null;
		try {
			StringBuffer sbCorps = new StringBuffer();
			for (String parametre : parametres) {
				// Each parameter must contain '='. Without one, indexOf returns -1 and substring
				// throws StringIndexOutOfBoundsException. Only the first '=' splits, so a value
				// may itself contain '='.
				int i = parametre.indexOf("=");
				sbCorps.append(encode(parametre.substring(0, i))).append("=").append(encode(parametre.substring(i + 1))).append("&");
			}
			// The json field is always sent last, as {} when no JSON parameter was added. The
			// trailing '&' of each cle=valeur pair separates it from this field.
			sbCorps.append("json=").append(encode(jParametres.toString()));

			// The vision.urlServeur property is read on every call, so it can be changed between
			// commands.
			conn = (HttpURLConnection) new URL(System.getProperty("vision.urlServeur", URL_SERVEUR) + "/" + commande).openConnection();
			conn.setConnectTimeout(DELAI_LECTURE);
			conn.setReadTimeout(configuration ? DELAI_LECTURE_CONFIGURATION : DELAI_LECTURE);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(sbCorps.toString().getBytes(StandardCharsets.UTF_8));
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new CommandeException("Commande " + commande + " : réponse " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			String reponse = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			// Pas de réponse du serveur
			if (reponse.trim().isEmpty()) {
				// An empty or blank body is not an error, so callers must handle null.
				return null;
			}
			return new JSONObject(reponse);
		} catch (IOException | JSONException e) {
			throw new CommandeException("Commande " + commande + " : " + e.getMessage());
		} finally {
			// La connexion est libérée, que la commande réussisse ou non
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encode(String valeur) {
		return URLEncoder.encode(valeur, StandardCharsets.UTF_8);
	}

}
