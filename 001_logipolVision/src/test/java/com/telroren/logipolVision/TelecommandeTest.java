package com.telroren.logipolVision;

import static com.telroren.logipolVision.OutilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telroren.logipolVision.tests.TestServeur;
import com.telroren.logipolVision.visionSocketServer.VisionSocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pilotage à distance : le serveur socket du VPN démarré par VisionLauncher, et tests.TestServeur.
 */
public class TelecommandeTest {

	private static int portVpn;

	@BeforeAll
	static void serveur() throws Exception {
		demarreServeur();
		nouvelleRacine("ABC123");
		portVpn = portLibre();
		// The served terminal configuration names the VPN port, so demarreVision() listens on a
		// port known to be free.
		ecrit("configTerminal", donnee("configTerminal").put("portAppel", portVpn));
		VisionLauncher.demarreVision();
		attend(() -> ecoute(portVpn), "le serveur VPN n'écoute pas");
		// La sonde est acceptée avant ce client, qui lit la bannière : ensuite, clientVpn() voit la session libre
		new Client(portVpn).close();
	}

	@AfterAll
	static void arret() {
		arreteServeur();
	}

	/** Un client du socket : il lit la bannière à la connexion */
	private static class Client implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;

		Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
			// The server sends this banner first, and every Client construction asserts it.
			assertEquals("Vision by Logipol", in.readLine());
		}

		String envoie(String message) throws IOException {
			out.println(message);
			return in.readLine();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** Un client du VPN, une fois la session précédente fermée par le serveur */
	private static Client clientVpn() throws IOException {
		// The session counts as free once VisionSocketServer.socket is back to null. A client
		// arriving earlier is refused with 104.
		attend(() -> VisionSocketServer.socket == null, "session précédente ouverte");
		return new Client(portVpn);
	}

	@Test
	void pilotageParLeVpn() throws Exception {
		try (Client client = clientVpn()) {
			assertEquals("0 OK", client.envoie("login jeton-vpn-exemple"));
			assertEquals("0 pong", client.envoie("ping"));
			// deux messages envoyés d'un coup
			client.out.print("ping\nping\n");
			client.out.flush();
			assertEquals("0 pong", client.in.readLine());
			assertEquals("0 pong", client.in.readLine());
			// Spaces inside an argument are escaped with a backslash. The file receives the
			// unescaped text.
			assertEquals("0 OK", client.envoie("nouveauMessage Un\\ message"));
			assertEquals("Un message", work("titreFooter.data"));
			ecrit("configTerminal", donnee("configTerminal").put("config", donnee("configTerminal").getJSONObject("config").put("leftTitle", "Nouveau titre")));
			assertEquals("0 OK", client.envoie("rafraichitConfig"));
			assertTrue(work("index.html").contains("Nouveau titre"));
			attend(() -> journal().contains("environement.sh rafraichitNav"), "rafraichitNav");
			assertEquals("0 OK", client.envoie("chercheMaj"));
			assertEquals("0 OK", client.envoie("logoff"));
			// After logoff the server closes the connection, so readLine returns null.
			assertNull(client.envoie("ping"));
		}
		try (Client client = clientVpn()) {
			assertEquals("0 OK", client.envoie("login jeton-vpn-exemple"));
			assertEquals("0 OK", client.envoie("reboot"));
			assertNull(client.envoie("ping"));
			attend(() -> journal().contains("environement.sh reboot"), "reboot");
		}
	}

	@Test
	void erreursDuVpn() throws Exception {
		try (Client client = clientVpn()) {
			assertEquals("103 Non\\ authentifie", client.envoie("ping"));
			assertEquals("100 Paramètre\\ token\\ absent", client.envoie("login"));
			assertEquals("102 Token\\ invalide", client.envoie("login faux"));
			assertEquals("0 OK", client.envoie("login jeton-vpn-exemple"));
			assertEquals("101 Message\\ absent", client.envoie("nouveauMessage"));
			assertEquals("100 Commande\\ inconnue\\ [inconnue]", client.envoie("inconnue"));
			// The second client still reads the banner in its constructor, then gets the 104
			// refusal as its next line.
			try (Client second = new Client(portVpn)) {
				assertEquals("104 Un\\ client\\ est\\ déjà\\ connecté\\ au\\ serveur", second.in.readLine());
			}
			assertEquals("0 OK", client.envoie("logoff"));
		}
	}

	@Test
	void testServeur() throws Exception {
		nouvelleRacine("ABC123");
		// Must be set before TestServeur starts. It listens on the fixed port 22110.
		System.setProperty("vision.ipTestServeur", "127.0.0.1");
		Thread serveur = new Thread(() -> TestServeur.main(null));
		// Daemon, so the server thread does not keep the test JVM alive.
		serveur.setDaemon(true);
		serveur.start();
		attend(() -> ecoute(22110), "TestServeur n'écoute pas");

		try (Client client = new Client(22110)) {
			assertEquals("100;Message inconnu", client.envoie("inconnu"));
			assertEquals("0;OK", client.envoie("rafraichitConfig"));
			attend(() -> journal().contains("environement.sh rafraichitNav"), "rafraichitNav");
			assertEquals("0;OK", client.envoie("chercheMaj"));
			assertEquals("0;OK", client.envoie("reboot"));
			attend(() -> journal().contains("environement.sh reboot"), "reboot");
			assertEquals("0;OK", client.envoie("logoff"));
		}

		// une connexion coupée net : le client suivant est servi
		try (Client coupe = new Client(22110)) {
			// A linger of 0 makes close() send a reset instead of a normal close, so the
			// connection drops abruptly.
			coupe.socket.setSoLinger(true, 0);
		}
		// Fails if the server is still stuck on the dropped connection after 15 s.
		assertTimeoutPreemptively(Duration.ofSeconds(15), () -> new Client(22110).close());
	}
}
