/*
 * Tests Vision start-up and HTML generation against the local HTTP server, with a fresh root for
 * each test from nouvelleRacine. Some tests call genereHtml directly with a configuration built by
 * hand and read the file it returns. Others run demarreVision, wait for the browser launch in the
 * script journal, and then check work files, Constants, the VPN listener or the OpenVPN files.
 * Server answers are changed through ecrit before the call that reads them. When a second call
 * must fetch again, Constants.videDataClient clears the cached data in between. The class shares
 * one server process and stops it at the end.
 */
package com.telroren.logipolVision;

import static com.telroren.logipolVision.OutilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.telroren.logipolVision.objets.Cache;
import com.telroren.logipolVision.traitement.LinuxCommande;
import com.telroren.logipolVision.traitement.TimersManager;
import com.telroren.logipolVision.util.FileUtil;

/**
 * Démarrage du boîtier : premier démarrage, démarrage configuré, contenus des portlets,
 * écrans d'erreur et certificats VPN.
 */
public class VisionLauncherTest {

	@BeforeAll
	static void serveur() throws Exception {
		demarreServeur();
	}

	@AfterAll
	static void arret() {
		arreteServeur();
	}

	/**
	 * Builds one grid item of the form {"contenu": {"type": type, cle: valeur}}, where cle is the
	 * field that the portlet type reads.
	 */
	private static JSONObject item(String type, String cle, String valeur) {
		return new JSONObject().put("contenu", new JSONObject().put("type", type).put(cle, valeur));
	}

	@Test
	void genereHtmlEcritLesPagesDeLaConfiguration() throws Exception {
		nouvelleRacine("ABC123");
		// Two pages: the first has two columns and two items (text and URL); the second has a
		// 30-second display delay and one image.
		JSONObject jConfig = new JSONObject().put("leftTitle", "Titre gauche").put("rightTitle", "Titre droit")
				.put("footer", "Pied de page").put("pages", new JSONArray()
						.put(new JSONObject().put("nbColonnes", 2).put("gridItems", new JSONArray()
								.put(item("TEXTE", "texte", "<p>Texte du portlet</p>"))
								.put(item("URL", "url", "http://127.0.0.1/portlet"))))
						.put(new JSONObject().put("delaiAffichage", 30).put("gridItems", new JSONArray()
								.put(item("IMAGE", "image", "data:image/png;base64,AAAA")))));

		String html = lit(VisionLauncher.genereHtml(jConfig).toPath());

		assertTrue(html.contains("<h2 id=\"leftTitle\">Titre gauche</h2>"));
		assertTrue(html.contains("<h2 id=\"rightTitle\">Titre droit</h2>"));
		assertTrue(html.contains("<h2 id=\"vision-footer-text\">Pied de page</h2>"));
		// The footer text is also written on its own to titreFooter.data.
		assertEquals("Pied de page", work("titreFooter.data"));
		assertTrue(html.contains("<p>Texte du portlet</p>"));
		assertTrue(html.contains("src=\"http://127.0.0.1/portlet\""));
		assertTrue(html.contains("<img src=\"data:image/png;base64,AAAA\" />"));
		// data : [idPage, nbColonnes, nbLignes, delaiAffichage, [[idItem, ...], ...]] pour chaque page
		String data = html.substring(html.indexOf("let data = ") + 11, html.indexOf(";\nlet colors"));
		JSONArray jData = new JSONArray(data);
		assertEquals(2, jData.length());
		// Array indices: 1 is nbColonnes, 3 is delaiAffichage, 4 is the item list, one entry per
		// grid item.
		assertEquals(2, jData.getJSONArray(0).getInt(1));
		assertEquals(30, jData.getJSONArray(1).getInt(3));
		assertEquals(2, jData.getJSONArray(0).getJSONArray(4).length());
		assertEquals(1, jData.getJSONArray(1).getJSONArray(4).length());
		for (int i = 0; i < 2; i++) {
			JSONArray page = jData.getJSONArray(i);
			// Every page and item id in the data array must match an element id in the HTML, or
			// the page script would find nothing to show.
			assertTrue(html.contains("id=\"page_logipol_" + page.getLong(0) + "\""));
			for (int j = 0; j < page.getJSONArray(4).length(); j++) {
				assertTrue(html.contains("id=\"item_logipol_" + page.getJSONArray(4).getJSONArray(j).getLong(0) + "\""));
			}
		}

		// configuration sans page, puis une page sans item
		html = lit(VisionLauncher.genereHtml(new JSONObject()).toPath());
		// Missing pages give an empty data array, and a page without gridItems gives an empty item
		// list, instead of failing.
		assertEquals(0, new JSONArray(html.substring(html.indexOf("let data = ") + 11, html.indexOf(";\nlet colors"))).length());
		html = lit(VisionLauncher.genereHtml(new JSONObject().put("pages", new JSONArray().put(new JSONObject()))).toPath());
		jData = new JSONArray(html.substring(html.indexOf("let data = ") + 11, html.indexOf(";\nlet colors")));
		assertEquals(0, jData.getJSONArray(0).getJSONArray(4).length());
	}

	@Test
	void premierDemarrageAfficheLeMotDePasseBluetooth() throws Exception {
		nouvelleRacine(null);
		// A first start generates a five-digit Bluetooth password and saves it in config.json so
		// it survives a restart.
		assertTrue(Constants.MDP_BLUETOOTH.matches("[0-9]{5}"));
		assertEquals(Constants.MDP_BLUETOOTH, FileUtil.deserializeJSON(racine.resolve("data/config.json").toFile()).getString("mdpBluetooth"));

		VisionLauncher.demarreVision();

		// With no client code, start-up opens noConfig.html, which shows that password.
		attendNavigateur("noConfig.html");
		assertTrue(work("noConfig.html").contains("Mot de passe Bluetooth : " + Constants.MDP_BLUETOOTH));
	}

	@Test
	void demarrageConfigureOuvreLaPageEtEcouteLeVpn() throws Exception {
		nouvelleRacine("ABC123");
		// A free port is put in the answer as portAppel, so the VPN listener can bind to it.
		int portVpn = portLibre();
		ecrit("configTerminal", donnee("configTerminal").put("portAppel", portVpn));

		VisionLauncher.demarreVision();

		assertEquals("jeton-exemple-1", Constants.TOKEN);
		assertEquals(portVpn, Constants.PORT_VPN);
		assertEquals("jeton-vpn-exemple", Constants.TOKEN_VPN);
		attendNavigateur("index.html");
		// The apostrophe from the configuration is HTML-escaped as &#39;.
		assertTrue(work("index.html").contains("Police municipale d&#39;Exemplia"));
		for (String timer : new String[] { "timerCheckUpdate", "timerCheckConfig" }) {
			// Both timers are private static fields and must be scheduled after a configured
			// start.
			Field champ = TimersManager.class.getDeclaredField(timer);
			champ.setAccessible(true);
			assertNotNull(champ.get(null), timer);
		}
		attend(() -> ecoute(portVpn), "le serveur VPN n'écoute pas");
		try (Socket s = new Socket("127.0.0.1", portVpn)) {
			// The listener greets each client with a first line of text.
			assertEquals("Vision by Logipol", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
	}

	@Test
	void chaquePortletAfficheLesDonneesDuServeur() throws Exception {
		nouvelleRacine("ABC123");
		JSONObject jRetour = donnee("configTerminal");
		// Adds a page whose item has an unknown type; it renders as "Aucun contenu".
		jRetour.getJSONObject("config").getJSONArray("pages").put(new JSONObject().put("gridItems",
				new JSONArray().put(new JSONObject().put("contenu", new JSONObject().put("type", "INCONNU")))));
		ecrit("configTerminal", jRetour);
		JSONObject jActivites = donnee("getActivites");
		// Values with <, >, &, quotes and a newline check that the data is HTML-escaped, with the
		// newline turned into <br />.
		jActivites.getJSONArray("liste").getJSONObject(0).put("exposeFaits", "Vitesse < 50 & > 30\nRue \"Foch\"")
				.getJSONArray("intervenants").getJSONObject(1).put("nom", "Leroy & Fils");
		ecrit("getActivites", jActivites);
		JSONObject jFps = donnee("getFps");
		jFps.getJSONArray("liste").getJSONObject(0).put("agent", "Martin <Lille>");
		ecrit("getFps", jFps);
		JSONObject jMcs = donnee("getMc");
		jMcs.getJSONArray("liste").getJSONObject(0).put("intervenants", new JSONArray().put("Martin").put("Leroy"));
		ecrit("getMc", jMcs);

		VisionLauncher.demarreVision();

		String html = work("index.html");
		assertTrue(html.contains("Vitesse &lt; 50 &amp; &gt; 30<br />Rue &quot;Foch&quot;"));
		assertTrue(html.contains("Leroy &amp; Fils (B07)"));
		assertTrue(html.contains("Martin &lt;Lille&gt;"));
		// The intervenants array of a main courante is kept as a string array on the parsed
		// object.
		assertArrayEquals(new String[] { "Martin", "Leroy" }, Constants.listeMCs.stream()
				.filter(mc -> mc.getIdentifiant().equals("MC-2026-001")).findFirst().get().getIntervenants());
		assertTrue(html.contains("Bienvenue au poste de police"));
		assertTrue(html.contains("src=\"../vision/images/qrCode.png\""));
		assertTrue(html.contains("vision-img-portlet"));
		assertTrue(html.contains("MC-2026-001") && html.contains("Véhicule garé devant la sortie de l&#39;école."));
		// The document is stored under work/cache/mc-doc-1 and referenced relatively. Its bytes,
		// base64-encoded again, equal the content served by getDocument.
		assertTrue(html.contains("<img src=\"./cache/mc-doc-1\" />"));
		assertArrayEquals(FileUtil.deserializeJSON(donnees.resolve("getDocument_mc-doc-1.json").toFile()).getJSONObject("document")
				.getString("contenu").getBytes(), java.util.Base64.getEncoder().encode(Files.readAllBytes(racine.resolve("work/cache/mc-doc-1"))));
		assertTrue(html.contains("Martin (A12)"));
		assertTrue(html.contains("Famille Durand"));
		assertTrue(html.contains("AB-123-CD"));
		assertTrue(html.contains("IJ-789-KL"));
		assertTrue(html.contains("QR-345-ST"));
		assertTrue(html.contains("class=\"vision-carto\"") && html.contains("class=\"vision-map\""));
		assertTrue(html.contains("Aucun contenu"));
		assertTrue(work("cartoTrackers.json").contains("Patrouille 1"));
	}

	@Test
	void carteDesObjetsEcritChaqueListeDansSonFichier() throws Exception {
		nouvelleRacine("ABC123");
		JSONObject jContenu = new JSONObject().put("type", "CARTO_OBJS");
		// Turns on all six object layers of the object map.
		for (String objet : new String[] { "Activite", "MC", "OTV", "FPS", "PV", "Abusifs" }) {
			jContenu.put("affiche" + objet, true);
		}
		VisionLauncher.genereHtml(new JSONObject().put("pages", new JSONArray().put(new JSONObject()
				.put("gridItems", new JSONArray().put(new JSONObject().put("contenu", jContenu))))));

		assertTrue(work("dataAbusifsListe.json").contains("QR-345-ST"));
		assertTrue(work("dataPvListe.json").contains("AB-123-CD"));
		// The PV list keeps the example PV and leaves out the plate that belongs to the
		// abusive-vehicle list.
		assertFalse(work("dataPvListe.json").contains("QR-345-ST"));
		assertTrue(work("dataOtvListe.json").contains("Famille Durand"));
		// With every layer on, the example data give 12 features, two of them abusive vehicles and
		// two PVs.
		assertEquals(12, new JSONObject(work("cartoObjets.json")).getJSONArray("features").length());
		assertEquals(2, work("cartoObjets.json").split("\"objetType\":\"abusif\"").length - 1);
		assertEquals(2, work("cartoObjets.json").split("\"objetType\":\"pv\"").length - 1);
	}

	@ParameterizedTest
	@CsvSource({ "MC, getMc, Aucune main courante à afficher", "ACTIVITE, getActivites, Aucune activité à afficher",
			"OTV, getPassagesOtv, Aucune OTV à afficher", "PV, getPve, Aucun procès verbal électronique à afficher",
			"FPS, getFps, Aucun forfait post-stationnement à afficher",
			"VEHICULES_ABUSIFS, getAbusifs, Aucun véhicule abusif à afficher" })
	void portletListeVideOuInaccessible(String type, String commande, String messageVide) throws Exception {
		nouvelleRacine("ABC123");
		JSONObject jConfig = new JSONObject().put("pages", new JSONArray().put(new JSONObject()
				.put("gridItems", new JSONArray().put(new JSONObject().put("contenu", new JSONObject().put("type", type))))));

		// An empty list shows that type's empty-list message.
		ecrit(commande, new JSONObject().put("liste", new JSONArray()));
		assertTrue(lit(VisionLauncher.genereHtml(jConfig).toPath()).contains(messageVide));

		// After the cache is cleared and the answer deleted, the server replies 404 and the
		// portlet shows error (1004).
		Constants.videDataClient();
		ecrit(commande, null);
		assertTrue(lit(VisionLauncher.genereHtml(jConfig).toPath()).contains("(1004)"));
	}

	@Test
	void cartesSansConfigurationDeCommune() throws Exception {
		nouvelleRacine("ABC123");
		// An empty getCommunes answer leaves both maps without a commune, so each one is replaced
		// by (1004): two occurrences.
		ecrit("getCommunes", new JSONObject());
		JSONObject jConfig = new JSONObject().put("pages", new JSONArray().put(new JSONObject().put("gridItems", new JSONArray()
				.put(new JSONObject().put("contenu", new JSONObject().put("type", "CARTO")))
				.put(new JSONObject().put("contenu", new JSONObject().put("type", "CARTO_OBJS"))))));

		String html = lit(VisionLauncher.genereHtml(jConfig).toPath());

		assertFalse(html.contains("vision-map") || html.contains("vision-carto"));
		assertEquals(2, html.split("\\(1004\\)").length - 1);
	}

	@ParameterizedTest
	@CsvSource({ "interdit, erreur.html, 1002", "sansConfig, , ", "vide, erreur.html, 1004", "absent, erreur.html, 1003" })
	void ecransDErreur(String cas, String page, String code) throws Exception {
		nouvelleRacine("ABC123");
		if (cas.equals("interdit")) {
			ecrit("configTerminal", donnee("configTerminal").put("peutSeConnecter", false));
		} else if (cas.equals("sansConfig")) {
			ecrit("configTerminal", donnee("configTerminal").put("config", new JSONObject()));
		} else {
			// "vide" stores an empty body, which Commande.execute returns as null (code 1004);
			// "absent" deletes the answer so the server replies 404 (code 1003).
			ecrit("configTerminal", cas.equals("vide") ? "" : null);
		}

		VisionLauncher.demarreVision();

		// An empty configuration opens the fixed URL_VISION_OK page instead of an error page.
		if (page == null) {
			attend(() -> journal().contains("lanceNav " + VisionLauncher.URL_VISION_OK), "lanceNav visionOk");
		} else {
			attendNavigateur(page);
			assertTrue(work(page).contains("(" + code + ")"));
		}
		// In every case no index.html is written.
		assertFalse(new File(racine.resolve("work/index.html").toString()).exists());
	}

	@Test
	void sansReseauAttendPuisRelance() throws Exception {
		nouvelleRacine("ABC123");
		// A free port with nothing listening makes the network look unreachable. The original URLs
		// are saved so that the finally block can restore them.
		int port = portLibre();
		String urlServeur = System.getProperty("vision.urlServeur");
		String urlTestReseau = System.getProperty("vision.urlTestReseau");
		System.setProperty("vision.urlServeur", "http://127.0.0.1:" + port);
		System.setProperty("vision.urlTestReseau", "http://127.0.0.1:" + port + "/checkVersion");
		// demarreVision blocks while the network is down, so it runs on its own thread.
		Thread demarrage = new Thread(VisionLauncher::demarreVision);
		demarrage.start();
		try {
			attendNavigateur("erreur.html");
			assertTrue(work("erreur.html").contains("(1000)"));
			// Error 1000 is shown while start-up keeps waiting.
			assertTrue(demarrage.isAlive());

			// le réseau revient : le port s'ouvre
			demarreServeur(port);
			demarrage.join(15000);
			assertFalse(demarrage.isAlive());
			assertTrue(journal().contains("killChromium"));
			attendNavigateur("index.html");
			assertTrue(journal().contains("openvpn.sh remplacement"));
		} finally {
			// Restored even on failure, so the later tests in the class still reach the shared
			// server.
			System.setProperty("vision.urlServeur", urlServeur);
			System.setProperty("vision.urlTestReseau", urlTestReseau);
		}
	}

	@Test
	void certificatsVpnInstallesPuisMisAJourSelonLesHorodatages() throws Exception {
		nouvelleRacine("ABC123");
		Path dirOpenVpn = Path.of(Constants.DIR_OPENVPN);

		VisionLauncher.demarreVision();

		// The VPN configuration and the three certificate files are written from the server's
		// answers.
		assertEquals("client\ndev tap\nremote 127.0.0.1 1194\n", lit(dirOpenVpn.resolve("client.conf")));
		for (String fichier : new String[] { "ca.crt", "client.crt", "client.key" }) {
			assertTrue(lit(dirOpenVpn.resolve(fichier)).startsWith("-----BEGIN"), fichier);
		}
		JSONObject jConf = FileUtil.deserializeJSON(racine.resolve("data/config.json").toFile());
		// The timestamps received are stored in config.json so that the next start can compare
		// them.
		assertEquals(1765000000000L, jConf.getLong("tsCa"));
		assertEquals(1765000000000L, jConf.getLong("tsCertificatVpn"));
		assertEquals(1765000000000L, jConf.getLong("tsConfigVpn"));
		// The number of "remplacement" entries in the journal counts the files that the OpenVPN
		// script replaced: four on the first start.
		assertEquals(4, journal().split("remplacement").length - 1);

		// mêmes horodatages : rien n'est redemandé
		Constants.init();
		VisionLauncher.demarreVision();
		assertEquals(4, journal().split("remplacement").length - 1);

		// une CA plus récente : elle est redemandée et remplacée
		Files.writeString(dirOpenVpn.resolve("ca.crt"), "ancienne");
		ecrit("configTerminal", donnee("configTerminal").put("tsCA", 1766000000000L));
		Constants.init();
		VisionLauncher.demarreVision();
		assertTrue(journal().split("remplacement").length - 1 > 4);
		assertTrue(lit(dirOpenVpn.resolve("ca.crt")).startsWith("-----BEGIN"));
		assertEquals(1766000000000L, FileUtil.deserializeJSON(racine.resolve("data/config.json").toFile()).getLong("tsCa"));
	}

	@Test
	void sortiesDesScriptsDuBoitier() throws Exception {
		// une longue sortie (beaucoup de Wi-Fi proches) est lue en entier
		nouvelleRacine("ABC123");
		StringBuilder wifis = new StringBuilder();
		// 2000 networks produce a long script output, and the preemptive timeout fails the test if
		// reading it blocks.
		for (int i = 1; i <= 2000; i++) {
			wifis.append(" Wifi-").append(i).append(":on");
		}
		Files.writeString(racine.resolve("appareil.conf"), "VISION_WIFIS_PROCHES=\"" + wifis + "\"\n", StandardOpenOption.APPEND);
		String sortie = assertTimeoutPreemptively(Duration.ofSeconds(15),
				() -> LinuxCommande.runScriptAvecResultat("network.sh", "getWifisProches"));
		assertTrue(sortie.contains("ESSID:\"Wifi-2000\""));

		// une adresse MAC illisible : pas d'identifiant, l'écran d'erreur 1005
		Files.writeString(racine.resolve("appareil.conf"), "VISION_MAC=00:11\n", StandardOpenOption.APPEND);
		VisionLauncher.main(null);
		// Clears any default uncaught-exception handler left set, so later tests do not use it.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(Constants.ID_TERM);
		attendNavigateur("erreur.html");
		assertTrue(work("erreur.html").contains("(1005)"));
	}

	@Test
	void cacheGardeLesDocumentsLesPlusRecents() throws Exception {
		nouvelleRacine("ABC123");
		File dirCache = new File(Constants.DIR_CACHE);
		long maintenant = System.currentTimeMillis();
		for (int i = 0; i < 205; i++) {
			File document = new File(dirCache, "doc-" + i);
			FileUtil.setFile(document, "document " + i);
			// doc-i is dated (205 − i) minutes ago: doc-0 is the oldest, at 205 minutes, and
			// doc-204 the newest, at 1 minute.
			document.setLastModified(maintenant - (205 - i) * 60000L);
		}

		// Building the cache prunes the folder to 200 files by age, so the five oldest, doc-0 to
		// doc-4, are deleted.
		new Cache();

		assertEquals(200, dirCache.list().length);
		assertFalse(new File(dirCache, "doc-4").exists());
		assertTrue(new File(dirCache, "doc-5").exists() && new File(dirCache, "doc-204").exists());
	}
}
