package com.telroren.logipolVision;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telroren.logipolVision.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Outils des tests : une racine Vision temporaire (user.home) avec les vues et les scripts stand-in du boîtier,
 * le serveur Logipol stand-in (stubs/ServeurLogipol.java) sur une copie des données de l'exemple, et le journal
 * des scripts du boîtier.
 */
public class OutilsTest {

	public static final Path PROJET = Paths.get("").toAbsolutePath();

	public static Path racine;

	public static Path donnees;

	public static int portServeur;

	private static Process serveur;

	/**
	 * Démarre le serveur stand-in, et pointe Commande et le test de connexion sur lui
	 */
	public static void demarreServeur() throws Exception {
		// The data directory must exist first, because the server process receives its path as an
		// argument.
		donnees = Files.createTempDirectory("serveur");
		portServeur = portLibre();
		demarreServeur(portServeur);
		// Set only once the server listens. Commande rereads vision.urlServeur on each call.
		System.setProperty("vision.urlServeur", "http://127.0.0.1:" + portServeur);
		System.setProperty("vision.urlTestReseau", "http://127.0.0.1:" + portServeur + "/checkVersion");
	}

	public static void demarreServeur(int port) throws Exception {
		// Runs the single-file source with the JVM running the tests. The working directory is the
		// project, so the relative stubs/ServeurLogipol.java path resolves.
		serveur = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServeurLogipol.java",
				String.valueOf(port), donnees.toString()).directory(PROJET.toFile()).inheritIO().start();
		// The hook stops the process even if the JVM ends without running @AfterAll.
		Runtime.getRuntime().addShutdownHook(new Thread(serveur::destroy));
		attend(() -> ecoute(port), "le serveur stand-in ne démarre pas");
	}

	/** Vrai si un serveur écoute sur ce port de 127.0.0.1 */
	public static boolean ecoute(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void arreteServeur() {
		serveur.destroy();
	}

	/**
	 * Nouvelle racine Vision et données de l'exemple, puis Constants.init() comme au démarrage du boîtier
	 *
	 * @param codeClient le code client déjà configuré, ou null pour un premier démarrage
	 */
	public static void nouvelleRacine(String codeClient) throws IOException {
		Path home = Files.createTempDirectory("vision");
		// Every call starts from a new empty temp home. Constants.init() runs below, after
		// user.home points at it.
		System.setProperty("user.home", home.toString());
		racine = home.resolve("logipolWeb");
		copie(PROJET.resolve("vision"), racine.resolve("vision"));
		copie(PROJET.resolve("stubs/shell"), racine.resolve("vision/shell"));
		Constants.DIR_OPENVPN = home.resolve("openvpn").toString();
		Files.writeString(racine.resolve("appareil.conf"), "VISION_DIR_OPENVPN=" + Constants.DIR_OPENVPN + "\n");
		// donnees is null until demarreServeur() has run. Otherwise the server data is reset to
		// the example copy, so ecrit() changes from one test don't carry into the next.
		if (donnees != null) {
			try (Stream<Path> fichiers = Files.list(donnees)) {
				for (Path fichier : fichiers.collect(Collectors.toList())) {
					Files.delete(fichier);
				}
			}
			copie(PROJET.resolve("stubs/exemple"), donnees);
		}
		// With null, no config.json is written, as on a first boot.
		if (codeClient != null) {
			Files.createDirectories(racine.resolve("data"));
			Files.writeString(racine.resolve("data/config.json"), new JSONObject().put("codeClient", codeClient).toString());
		}
		// Clears the client data held by Constants before init() reads the new root.
		Constants.videDataClient();
		Constants.init();
	}

	private static void copie(Path source, Path destination) throws IOException {
		try (Stream<Path> chemins = Files.walk(source)) {
			// Natural order puts a directory before the paths inside it, so createDirectories runs
			// before any file is copied into it.
			for (Path chemin : chemins.sorted(Comparator.naturalOrder()).collect(Collectors.toList())) {
				Path cible = destination.resolve(source.relativize(chemin).toString());
				if (Files.isDirectory(chemin)) {
					Files.createDirectories(cible);
				} else {
					Files.copy(chemin, cible, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	/** Réponse du serveur stand-in à une commande */
	public static JSONObject donnee(String commande) throws IOException {
		return FileUtil.deserializeJSON(donnees.resolve(commande + ".json").toFile());
	}

	/** Change la réponse du serveur stand-in à une commande (null : la commande n'a plus de réponse, 404) */
	public static void ecrit(String commande, Object contenu) throws IOException {
		File fichier = donnees.resolve(commande + ".json").toFile();
		if (contenu == null) {
			fichier.delete();
		} else {
			FileUtil.setFile(fichier, contenu.toString());
		}
	}

	/** Ce que le serveur stand-in a reçu pour une commande d'envoi */
	public static List<JSONObject> recus(String commande) throws IOException {
		try (Stream<Path> fichiers = Files.list(donnees)) {
			// Matches files named recu_<commande>_... sorted by name, so get(0) is the first in
			// name order.
			return fichiers.filter(f -> f.getFileName().toString().startsWith("recu_" + commande + "_")).sorted()
					.map(f -> new JSONObject(lit(f))).collect(Collectors.toList());
		}
	}

	/** Contenu d'un fichier, vide s'il n'existe pas */
	public static String lit(Path fichier) {
		try {
			// A missing file reads as empty, so journal() can be polled before any script has
			// written to it.
			return Files.exists(fichier) ? Files.readString(fichier) : "";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Contenu d'un fichier du dossier work */
	public static String work(String nom) {
		return lit(racine.resolve("work").resolve(nom));
	}

	/** Journal des scripts du boîtier */
	public static String journal() {
		return lit(racine.resolve("journal-appareil.txt"));
	}

	/** Attend que le navigateur soit lancé sur un fichier du dossier work */
	public static void attendNavigateur(String fichier) {
		attend(() -> journal().contains("lanceNav file://" + racine.resolve("work").resolve(fichier)), "lanceNav " + fichier);
	}

	/** Attend une condition (scripts et serveurs tournent à côté), 15 secondes au plus */
	public static void attend(BooleanSupplier condition, String message) {
		// Polls every 50 ms until the deadline. The condition is evaluated once more for the
		// assertion, so a late success still passes.
		long fin = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < fin) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set. The loop still runs until the condition holds or
				// the deadline passes.
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(condition.getAsBoolean(), message);
	}

	public static int portLibre() throws IOException {
		// Port 0 asks the system for a free port. The port is released on close, so it is only
		// free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
