/*
 * Stand-in (bouchon) du serveur Logipol, pour faire tourner Vision sur cette machine.
 * Lancement : java stubs/ServeurLogipol.java <port> <dossier de données>
 *
 * Il parle le protocole de communication.Commande : POST sur /<commande>, paramètres en formulaire
 * (cle=valeur, codeClient, json). Il répond à chaque commande par le fichier <commande>.json du dossier
 * de données (404 s'il n'existe pas). Pour getDocument, le fichier getDocument_<idDocument>.json est
 * pris s'il existe. Ce que reçoivent uploadConfig et uploadLogs est gardé dans le dossier, sous
 * recu_<commande>_<horodatage>.json.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServeurLogipol {

	private static File dossier;

	public static void main(String[] args) throws IOException {
		dossier = new File(args[1]);
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		serveur.createContext("/", ServeurLogipol::traite);
		serveur.start();
		System.out.println("Serveur Logipol (stand-in) sur 127.0.0.1:" + args[0] + ", données : " + dossier.getAbsolutePath());
	}

	private static void traite(HttpExchange echange) throws IOException {
		String commande = echange.getRequestURI().getPath().substring(1);
		Map<String, String> parametres = new HashMap<String, String>();
		String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String parametre : corps.split("&")) {
			int i = parametre.indexOf('=');
			if (i > 0) {
				parametres.put(URLDecoder.decode(parametre.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(parametre.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		String json = parametres.getOrDefault("json", "{}");
		System.out.println(echange.getRequestMethod() + " " + commande + " " + parametres.keySet());

		if (commande.startsWith("upload")) {
			Files.writeString(new File(dossier, "recu_" + commande + "_" + System.currentTimeMillis() + ".json").toPath(), json);
		}

		File fichier = new File(dossier, commande + ".json");
		Matcher m = Pattern.compile("\"idDocument\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		if (commande.equals("getDocument") && m.find() && new File(dossier, "getDocument_" + m.group(1) + ".json").isFile()) {
			fichier = new File(dossier, "getDocument_" + m.group(1) + ".json");
		}

		byte[] reponse = fichier.isFile() ? Files.readAllBytes(fichier.toPath()) : null;
		echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (reponse == null) {
			echange.sendResponseHeaders(404, -1);
		} else {
			echange.sendResponseHeaders(200, reponse.length == 0 ? -1 : reponse.length);
			OutputStream out = echange.getResponseBody();
			out.write(reponse);
			out.close();
		}
		echange.close();
	}
}
