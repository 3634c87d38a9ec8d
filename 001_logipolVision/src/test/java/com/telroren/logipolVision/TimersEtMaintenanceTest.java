/*
 * Tests the scheduled tasks and maintenance paths against the local HTTP server, which is started
 * once for the class. Before each test, a fresh root configured with client code ABC123 is
 * created, and Vision runs until it opens index.html. Tests rewrite the server's stored answers
 * with ecrit. They then build timer tasks from TimersManager's nested classes by reflection and
 * run them once on the test thread. Results are read back from work files, Constants, the data
 * sent to the server, or the script journal. A security manager records exit statuses requested
 * from WS instead of letting them stop the test JVM.
 */
package com.telroren.logipolVision;

import static com.telroren.logipolVision.OutilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.util.CustomExceptionHandler;
import com.telroren.logipolVision.util.FileUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Base64;
import java.util.Date;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Timers de données et de configuration, mise à jour, rapport au support et gestionnaire de crash.
 */
public class TimersEtMaintenanceTest {

	/** Statut de la dernière sortie demandée par WS, que le gestionnaire de sécurité empêche */
	private static Integer sortie;

	@BeforeAll
	static void serveur() throws Exception {
		demarreServeur();
		// checkPermission is left empty so that every other permission check passes; only
		// checkExit is intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int statut) {
				// Walks the frames of the current thread. An exit is blocked only when a WS frame
				// is on the stack, so exits requested elsewhere go through.
				if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().equals(WS.class.getName())))) {
					sortie = statut;
					// Throwing from checkExit prevents System.exit from finishing, after the
					// status has been stored in sortie.
					throw new SecurityException("sortie de la JVM des tests");
				}
			}
		});
	}

	@AfterAll
	static void arret() {
		arreteServeur();
	}

	@BeforeEach
	void demarrage() throws Exception {
		// Each test gets a new temporary root, so work files, logs and config.json never carry
		// over between tests.
		nouvelleRacine("ABC123");
		VisionLauncher.demarreVision();
		// Waiting for index.html ensures the start-up data files exist before a test changes the
		// server answers and reruns a task.
		attendNavigateur("index.html");
	}

	/** Exécute une fois la tâche d'un timer, sans attendre sa période */
	private static void execute(String tache) throws Exception {
		// tache is the simple name of a nested class, for example "GetPvs", which loads
		// TimersManager$GetPvs through its no-argument constructor; setAccessible allows a
		// non-public one.
		Constructor<?> constructeur = Class.forName("com.telroren.logipolVision.traitement.TimersManager$" + tache).getDeclaredConstructor();
		constructeur.setAccessible(true);
		((TimerTask) constructeur.newInstance()).run();
	}

	/** Remplace le premier élément de la liste d'une commande du serveur */
	private static void changePremier(String commande, String cle, Object valeur) throws Exception {
		// Read, change in place, write back: the other entries of the list keep their example
		// values.
		JSONObject jRetour = donnee(commande);
		jRetour.getJSONArray("liste").getJSONObject(0).put(cle, valeur);
		ecrit(commande, jRetour);
	}

	@Test
	void timersDeDonneesReecriventLesFichiers() throws Exception {
		// Each answer gets a value absent from the example data, so finding it in a work file
		// proves that the task rewrote that file.
		changePremier("getMc", "identifiant", "MC-2026-099");
		changePremier("getActivites", "identifiant", "ACT-099");
		changePremier("getPassagesOtv", "agent", "Durand");
		changePremier("getPve", "immatriculation", "ZZ-999-ZZ");
		changePremier("getPve", "localisation", new JSONObject().put("lattitude", 50.9).put("longitude", 3.1));
		changePremier("getFps", "immatriculation", "YY-888-YY");
		changePremier("getAbusifs", "vehicule", new JSONObject().put("immatriculation", "XX-777-XX"));
		ecrit("getTrackers", new JSONObject(donnee("getTrackers").toString().replace("Patrouille 1", "Patrouille 3")));

		// Runs each task once, synchronously, in this order.
		for (String tache : new String[] { "GetMCs", "GetActivites", "GetOtvs", "GetPvs", "GetFps", "GetAbusifs", "GetGps", "GetCarto" }) {
			execute(tache);
		}

		assertTrue(work("dataMc.json").contains("MC-2026-099") && work("dataMcListe.json").contains("MC-2026-099"));
		assertTrue(work("dataActivite.json").contains("ACT-099") && work("dataActiviteListe.json").contains("ACT-099"));
		assertTrue(work("dataOtvListe.json").contains("Durand"));
		assertTrue(work("dataPvListe.json").contains("ZZ-999-ZZ"));
		// The original plate has disappeared, so the list file was replaced rather than appended
		// to.
		assertFalse(work("dataPvListe.json").contains("AB-123-CD"));
		assertTrue(work("dataFpsListe.json").contains("YY-888-YY"));
		assertTrue(work("dataAbusifsListe.json").contains("XX-777-XX"));
		assertTrue(work("cartoTrackers.json").contains("Patrouille 3"));
		// The localisation object becomes a point written as [longitude, latitude], here
		// [3.1,50.9].
		assertTrue(work("cartoObjets.json").contains("[3.1,50.9]"));
		// The number of occurrences is the number of split pieces minus one: two abusive-vehicle
		// features.
		assertEquals(2, work("cartoObjets.json").split("\"objetType\":\"abusif\"").length - 1);
	}

	@Test
	void timerDeDonneesListeVideOuErreurDuServeur() throws Exception {
		// la liste affichée au démarrage est remplacée par la liste vide
		ecrit("getPve", new JSONObject().put("liste", new JSONArray()));
		// An empty list replaces the list shown at start with the empty-list message.
		execute("GetPvs");
		assertTrue(work("dataPvListe.json").contains("Aucun procès verbal électronique à afficher"));

		// Cached client data is cleared so that the next run asks the server again. A deleted
		// answer makes the server reply 404, shown as error (1004).
		Constants.videDataClient();
		ecrit("getPve", null);
		execute("GetPvs");
		assertTrue(work("dataPvListe.json").contains("(1004)"));
	}

	@Test
	void timerDeConfigurationRafraichitQuandElleEstPlusRecente() throws Exception {
		// Only the configuration body changes; getTSConfigEcran still returns the old timestamp,
		// so the task must leave the page alone.
		ecrit("configTerminal", donnee("configTerminal").put("config", donnee("configTerminal").getJSONObject("config").put("leftTitle", "Nouveau titre")));

		// même horodatage : rien ne change
		execute("CheckConfigTask");
		assertFalse(work("index.html").contains("Nouveau titre"));

		// A larger tsConfig than the one stored makes the task fetch the configuration, regenerate
		// index.html and refresh the browser.
		ecrit("getTSConfigEcran", donnee("getTSConfigEcran").put("tsConfig", 1766000000000L));
		execute("CheckConfigTask");
		assertTrue(work("index.html").contains("Nouveau titre"));
		attend(() -> journal().contains("environement.sh rafraichitNav"), "rafraichitNav");
	}

	@Test
	void timerDeConfigurationTerminalInterdit() throws Exception {
		// When connection is refused, the task switches to the error page with code 1002 and the
		// browser is killed.
		ecrit("getTSConfigEcran", donnee("getTSConfigEcran").put("peutSeConnecter", false));
		execute("CheckConfigTask");
		attendNavigateur("erreur.html");
		assertTrue(work("erreur.html").contains("(1002)"));
		attend(() -> journal().contains("environement.sh killChromium"), "killChromium");
	}

	@Test
	void timerQuotidienRenouvelleLeJetonExpire() throws Exception {
		// Date(0) is the epoch, so the token counts as expired and the daily task renews it from
		// configTerminal.
		Constants.EXP_TOKEN = new Date(0);
		JSONObject jRetour = donnee("configTerminal");
		jRetour.getJSONObject("token").put("token", "jeton-exemple-2");
		ecrit("configTerminal", jRetour);

		execute("CheckUpdateTask");

		assertEquals("jeton-exemple-2", Constants.TOKEN);
		assertTrue(Constants.EXP_TOKEN.after(new Date()));
	}

	@Test
	void miseAJour() throws Exception {
		// With the example answers, no update is needed and no archive is downloaded.
		assertFalse(WS.necessiteUpdate());
		assertFalse(WS.checkUpdate().has("miseAJour"));
		assertFalse(new File(Constants.DIR_WORK, "update.zip").exists());

		// versionOk false with a new versionApk makes an update necessary. The test expects
		// checkUpdate to end in a CommandeException while an exit with status 0 is recorded.
		ecrit("checkVersion", new JSONObject().put("versionOk", false).put("versionApk", 2));
		assertTrue(WS.necessiteUpdate());
		assertThrows(CommandeException.class, WS::checkUpdate);

		assertEquals(0, sortie);
		// The archive saved in the work folder is the base64-decoded fichier field of the
		// getUpdate answer.
		assertArrayEquals(Base64.getDecoder().decode(donnee("getUpdate").getString("fichier")),
				Files.readAllBytes(new File(Constants.DIR_WORK, "update.zip").toPath()));
		assertEquals(2, FileUtil.deserializeJSON(racine.resolve("data/config.json").toFile()).getLong("versionVision"));
		attend(() -> journal().contains("environement.sh killChromium") && journal().contains("maj.sh"), "killChromium, maj.sh");
	}

	@Test
	void rapportAuSupportAuDemarrageAvecDesLogs() throws Exception {
		// A crash log present at start is uploaded to support and deleted only when the upload
		// succeeds.
		File log = new File(Constants.DIR_LOGS, "crash_vision_1.log");
		FileUtil.setFile(log, "trace de la panne");

		// l'envoi des logs échoue : ils sont gardés
		JSONObject jUploadLogs = donnee("uploadLogs");
		// Without an uploadLogs answer, the upload fails and the log file stays.
		ecrit("uploadLogs", null);
		VisionLauncher.demarreVision();
		assertTrue(log.exists());

		ecrit("uploadLogs", jUploadLogs);
		VisionLauncher.demarreVision();

		assertFalse(log.exists());
		assertEquals("Logipol Vision", recus("uploadConfig").get(0).getString("application"));
		JSONObject jLogs = recus("uploadLogs").get(0);
		assertEquals("ABC123", jLogs.getJSONObject("entete").getString("codeClient"));
		assertEquals("crash_vision_1.log", jLogs.getJSONArray("logs").getJSONObject(0).getString("nom"));
		assertEquals("trace de la panne", jLogs.getJSONArray("logs").getJSONObject(0).getString("contenu"));
	}

	@Test
	void crashEcritUnLogEtAfficheLErreur() throws Exception {
		// The handler is installed for all threads. join returns only after the dying thread has
		// run it, so the log exists when the checks begin.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		Thread panne = new Thread(() -> {
			throw new IllegalStateException("panne de test");
		});
		panne.start();
		panne.join();

		// Exactly one file matches the crash log name pattern in the fresh root's log folder.
		File[] logs = new File(Constants.DIR_LOGS).listFiles((dir, nom) -> nom.matches("crash_vision_[0-9]+\\.log"));
		assertEquals(1, logs.length);
		assertTrue(FileUtil.getStringFromFile(logs[0]).contains("IllegalStateException: panne de test"));
		attendNavigateur("erreur.html");
		assertTrue(work("erreur.html").contains("(1006)"));
	}
}
