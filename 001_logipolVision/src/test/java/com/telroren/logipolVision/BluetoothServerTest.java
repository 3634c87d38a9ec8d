/*
 * Runs the Bluetooth configuration service end to end, with no real device. A local HTTP server
 * and a fresh unconfigured root are prepared, and Vision is started. BluetoothServer then runs on
 * its own emulated BlueCove stack, while the test thread joins a second emulated stack that plays
 * the phone. The service URL is discovered once and kept in a static field. Each test opens
 * connections with connecte, sends "action=name;json" requests through envoie and action, and
 * closes with deconnecte. The tests rely on the server registering its service again after every
 * disconnection, and on the token from autoriseConnexion for protected actions.
 */
package com.telroren.logipolVision;

import static com.telroren.logipolVision.OutilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.telroren.logipolVision.bluetoothServer.BluetoothServer;
import com.telroren.logipolVision.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration par Bluetooth : BluetoothServer sur l'émulateur de BlueCove, le téléphone étant un
 * second appareil émulé.
 */
public class BluetoothServerTest {

	/**
	 * Filled once in serveur by service discovery and reused by every connecte call in both tests.
	 */
	private static String url;

	/**
	 * Per-connection state: connecte replaces all three and deconnecte closes them, so they are
	 * only valid between those two calls.
	 */
	private StreamConnection connexion;
	private InputStream in;
	private OutputStream out;

	@BeforeAll
	static void serveur() throws Exception {
		// Must run before nouvelleRacine: that method copies the example answers only when the
		// server's data folder already exists.
		demarreServeur();
		nouvelleRacine(null);
		// Vision starts on a root with no client code, so the phone flow begins as on a first
		// start and autoriseConnexion reports NOT_SET.
		VisionLauncher.demarreVision();
		// The in-process emulator server has to run before any emulated stack is created, since
		// both stacks register with it.
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				// BluetoothServer.main runs on its own thread with its own emulated device. An
				// IOException is only printed here, so a failed start shows up as the discovery
				// assertion below.
				BluetoothServer.main(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		// Binds the test thread to a separate emulated device, which acts as the phone connecting
		// to the Vision device.
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Looks for the short UUID 0x1101 on the emulated devices and returns a connection URL, or
		// null when no device offers it.
		url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID("1101", true),
				ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		assertNotNull(url, "service 1101 introuvable");
	}

	@AfterAll
	static void arret() {
		arreteServeur();
	}

	/** Ouvre une connexion, une fois le service de nouveau enregistré : le serveur se relance après chaque déconnexion */
	private void connecte() throws IOException {
		// Reset so the polling lambda opens a fresh connection. Once one attempt succeeds, later
		// polls keep that connection instead of opening another.
		connexion = null;
		attend(() -> {
			try {
				if (connexion == null)
					connexion = (StreamConnection) Connector.open(url);
			} catch (IOException e) {
				// service pas encore relancé
			}
			return connexion != null;
		}, "le serveur Bluetooth n'accepte pas de nouvelle connexion");
		in = connexion.openInputStream();
		out = connexion.openOutputStream();
	}

	/**
	 * Closing all three ends the session on the phone side; the next connecte waits for the server
	 * to accept again.
	 */
	private void deconnecte() throws IOException {
		in.close();
		out.close();
		connexion.close();
	}

	/** Envoie une requête et lit la réponse : codeRetour=n;{json} */
	private String envoie(String requete) throws IOException {
		out.write(requete.getBytes(StandardCharsets.UTF_8));
		out.flush();
		StringBuilder sb = new StringBuilder();
		byte[] buffer = new byte[4096];
		// Keeps reading until the accumulated text ends with "}" (a JSON body) or ";" (a bare code
		// such as "codeRetour=103;"), since one reply can arrive over several reads.
		do {
			int n = in.read(buffer);
			sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
		} while (!sb.toString().endsWith("}") && !sb.toString().endsWith(";"));
		return sb.toString();
	}

	private JSONObject action(String action, JSONObject json) throws IOException {
		// Requests use the wire form "action=<name>;<json>".
		String reponse = envoie("action=" + action + ";" + json);
		assertTrue(reponse.startsWith("codeRetour="), reponse);
		// The body is everything after the first ";", so the code header must not itself contain
		// one.
		JSONObject jRetour = new JSONObject(reponse.substring(reponse.indexOf(";") + 1));
		// Index 11 is the length of "codeRetour=". For "codeRetour=0;{...}" this yields "0", which
		// must match the codeRetour inside the JSON body.
		assertEquals(reponse.substring(11, reponse.indexOf(";")), String.valueOf(jRetour.getInt("codeRetour")));
		return jRetour;
	}

	@Test
	void configurationParLeTelephone() throws Exception {
		// Walks the phone's whole setup sequence on one connection, in the order a phone would use
		// it.
		connecte();
		assertTrue(action("getName", new JSONObject()).getString("nomTerminal").startsWith("Vision-"));
		// Authentication succeeds with code 0; the token itself comes only from autoriseConnexion
		// with the Bluetooth password generated at start.
		assertEquals(0, action("authentification", new JSONObject().put("pwd", "CHANGE_ME")).getInt("codeRetour"));
		JSONObject jConnexion = action("autoriseConnexion", new JSONObject().put("pwd", Constants.MDP_BLUETOOTH));
		assertTrue(jConnexion.getBoolean("connexionOk"));
		assertEquals("NOT_SET", jConnexion.getString("codeClient"));
		String token = jConnexion.getString("token");
		// Protected actions get a copy of this object, made with new JSONObject(jToken.toMap()),
		// so extra keys never leak into later requests.
		JSONObject jToken = new JSONObject().put("token", token);

		JSONObject jReseau = action("getNetworkInfo", jToken).getJSONObject("network");
		assertEquals("Logipol-Bureau", jReseau.getJSONArray("wifisProches").getJSONObject(0).getString("nom"));
		assertTrue(action("putWifi", new JSONObject(jToken.toMap()).put("ssid", "Maison").put("pwd", "secret")).getBoolean("succes"));
		assertEquals("Maison", action("getNetworkInfo", jToken).getJSONObject("network").getString("nomWifi"));
		action("changeWifiStatus", new JSONObject(jToken.toMap()).put("actif", false));
		// Wi-Fi deactivation runs a device script asynchronously, so the test polls the script
		// journal.
		attend(() -> journal().contains("network.sh desactiveWifi"), "desactiveWifi");

		// Automatic date is turned off first so that checkDate applies the phone's date. The
		// dd/MM/yyyy input "01/02/2030 10:20" becomes setDate 2030-02-01 10:20:00.
		assertFalse(action("setDateAuto", new JSONObject(jToken.toMap()).put("dateAuto", false)).getBoolean("dateAuto"));
		JSONObject jDate = action("checkDate", new JSONObject(jToken.toMap()).put("date", "01/02/2030 10:20"));
		assertTrue(jDate.getBoolean("aNecessiteMaj"));
		assertEquals("01/02/2030 10:20", jDate.getString("date"));
		assertTrue(journal().contains("environement.sh setDate 2030-02-01 10:20:00"));
		String maintenant = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
		// The current time in the same format needs no update.
		assertFalse(action("checkDate", new JSONObject(jToken.toMap()).put("date", maintenant)).getBoolean("aNecessiteMaj"));

		assertFalse(action("checkUpdate", jToken).getBoolean("necessiteUpdate"));
		action("envoiSupport", jToken);
		// envoiSupport makes the device post its configuration exactly once to the server's
		// uploadConfig command.
		assertEquals(1, recus("uploadConfig").size());
		action("reboot", jToken);
		action("shutdown", jToken);
		attend(() -> journal().contains("environement.sh reboot") && journal().contains("environement.sh shutdown"), "reboot, shutdown");

		// Code client : il est enregistré et l'écran est relancé avec la configuration du serveur
		assertEquals(0, action("config", new JSONObject(jToken.toMap()).put("codeClient", "ABC123")).getInt("codeRetour"));
		// The client code is persisted in data/config.json before the screen is relaunched.
		assertEquals("ABC123", FileUtil.deserializeJSON(racine.resolve("data/config.json").toFile()).getString("codeClient"));
		attendNavigateur("index.html");
		JSONObject jRafraichit = action("rafraichitConfig", jToken);
		// The configuration has just been loaded, so a refresh reports nothing new.
		assertFalse(jRafraichit.getBoolean("configRafraichie"));
		deconnecte();

		// le serveur accepte une nouvelle connexion
		connecte();
		// A successful request on a new connection shows that the service was registered again
		// after deconnecte.
		assertEquals(0, action("getName", new JSONObject()).getInt("codeRetour"));
		deconnecte();
	}

	@Test
	void erreurs() throws Exception {
		connecte();
		// A request without the "action=" prefix gets the bare code 103 with no JSON, so the raw
		// reply is compared.
		assertEquals("codeRetour=103;", envoie("getName;{}"));
		assertEquals(105, action("authentification", new JSONObject().put("pwd", "faux")).getInt("codeRetour"));
		assertEquals(106, action("autoriseConnexion", new JSONObject().put("pwd", "faux")).getInt("codeRetour"));
		// Without a token, or with a wrong one, protected actions return 102.
		assertEquals(102, action("reboot", new JSONObject()).getInt("codeRetour"));
		assertEquals(102, action("reboot", new JSONObject().put("token", "faux")).getInt("codeRetour"));
		String token = action("autoriseConnexion", new JSONObject().put("pwd", Constants.MDP_BLUETOOTH)).getString("token");
		// With a valid token, an unknown action returns 100; a malformed client code in config
		// returns 104.
		assertEquals(100, action("inconnue", new JSONObject().put("token", token)).getInt("codeRetour"));
		assertEquals(104, action("config", new JSONObject().put("token", token).put("codeClient", "ABC")).getInt("codeRetour"));
		// un corps illisible ne fait pas tomber le serveur
		assertEquals("codeRetour=105;", assertTimeoutPreemptively(Duration.ofSeconds(15),
				() -> envoie("action=authentification;pas du json")).substring(0, 15));
		// chaque réponse est envoyée par la même boucle de réception
		long receptions = Thread.getAllStackTraces().values().stream().mapToLong(pile -> Arrays.stream(pile)
				.filter(f -> f.getClassName().equals(BluetoothServer.class.getName()) && f.getMethodName().equals("receiveData")).count())
				.max().getAsLong();
		assertEquals(1, receptions);
		deconnecte();

		// un token inutilisé depuis plus de 3 jours est refusé, même sur une nouvelle connexion
		Field tsToken = BluetoothServer.class.getDeclaredField("tsToken");
		tsToken.setAccessible(true);
		// 4 × 24 × 3600 × 1000 = 345,600,000 ms, so the token looks last used four days ago.
		tsToken.set(null, System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
		connecte();
		assertEquals(102, action("inconnue", new JSONObject().put("token", token)).getInt("codeRetour"));
		// une nouvelle autorisation donne un token valide
		token = action("autoriseConnexion", new JSONObject().put("pwd", Constants.MDP_BLUETOOTH)).getString("token");
		// A token from a new autoriseConnexion passes the check again, so the unknown action
		// returns 100.
		assertEquals(100, action("inconnue", new JSONObject().put("token", token)).getInt("codeRetour"));
		deconnecte();
	}
}
