/*
 * Tests the PC relaunch of Vision against a local server that is started once for the class and
 * stopped at the end. Before each test, a new root is made and the PC constants and the client
 * code are set again. The tests then check the generated pages, the token and the journal.
 */
package com.telroren.logipolVision;

import static com.telroren.logipolVision.OutilsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Variante PC, sans écran : la page est générée dans work/, aucun navigateur n'est ouvert.
 */
public class VisionPcLauncherTest {

	@BeforeAll
	static void serveur() throws Exception {
		demarreServeur();
	}

	@AfterAll
	static void arret() {
		arreteServeur();
	}

	@BeforeEach
	void racinePc() throws Exception {
		nouvelleRacine(null);
		Constants.initPc();
		// Set after initPc, so this client code is the one in force whatever initPc assigns.
		Constants.CODE_CLIENT = "ABC123";
	}

	@Test
	void relanceGenereLaPageDeLaConfiguration() throws Exception {
		VisionPcLauncher.relanceVisionPc();

		assertTrue(work("index.html").contains("Police municipale d&#39;Exemplia"));
		assertEquals("jeton-exemple-1", Constants.TOKEN);
		assertFalse(journal().contains("lanceNav"));
	}

	@Test
	void terminalNonAutorise() throws Exception {
		// Rewrites the terminal configuration with peutSeConnecter false, so the relaunch must
		// produce the error page with code 1002.
		ecrit("configTerminal", donnee("configTerminal").put("peutSeConnecter", false));

		VisionPcLauncher.relanceVisionPc();

		assertTrue(work("erreur.html").contains("(1002)"));
		// The missing index.html shows that the refusal stops generation before the normal page is
		// written.
		assertFalse(new File(Constants.DIR_WORK, "index.html").exists());
	}
}
