/*
 * Runs a small Swing window that keeps Vision running on a PC, lets the user change the client
 * code or reload the configuration, and ends the process when it is closed. At startup and on each
 * restart, the screen configuration for Constants.CODE_CLIENT is fetched from the web service,
 * shared settings in Constants are updated from the reply, and the system browser is opened on a
 * page written to DIR_WORK (index, noConfig or erreur) or on VisionLauncher.URL_VISION_OK. When
 * the call fails and the network is down, an error page is shown, the code polls until the network
 * returns, then restarts through relanceVisionPc.
 */
package com.telroren.logipolVision;

import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.util.ListeCodesErreurs;
import com.telroren.logipolVision.util.VisionToolkit;

import java.awt.Desktop;
import java.awt.Desktop.Action;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.JSONObject;

/**Lanceur Vision pour les PC. Permet de relancer Vision si besoin (et un peu plus)
 */
public class VisionPcLauncher {

	public static void main(String[] args) {
		// Runs before anything else so that the Constants fields read below, starting with
		// CODE_CLIENT for the text field, are prepared first.
		Constants.initPc();
		JFrame frame = new JFrame();

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				// System.exit ends the whole process, whatever other threads are still running.
				System.exit(0);
			};
		});
		JLabel label = new JLabel("Fermez la fenêtre afin d'arrêter Vision", SwingConstants.CENTER);
		// These absolute bounds take effect because the frame layout is set to null further down.
		label.setBounds(0, 10, 300, 30);
		frame.add(label);
		JLabel labelCodeClient = new JLabel("Code client :");
		labelCodeClient.setBounds(10, 40, 80, 30);
		frame.add(labelCodeClient);
		JTextField txtCodeClient = new JTextField(Constants.CODE_CLIENT);
		txtCodeClient.setBounds(90, 40, 60, 30);
		frame.add(txtCodeClient);
		JButton btnCodeClient = new JButton("Valider");
		btnCodeClient.setBounds(160, 40, 80, 30);
		btnCodeClient.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only a code of exactly six characters after trimming is accepted; for example "
				// 123456 " is saved as "123456", while any other length is ignored with nothing
				// saved or restarted.
				if( txtCodeClient.getText().toString().trim().length() == 6 ) {
					Constants.CODE_CLIENT = txtCodeClient.getText().trim();
					// CODE_CLIENT is updated and saved before the restart, since relanceVisionPc
					// queries the web service with that field.
					Constants.saveConfig();
					// Runs on the Swing event thread, so while the restart waits for the network
					// the window stays unresponsive.
					relanceVisionPc();
				}
			}
		});
		frame.add(btnCodeClient);
		JButton btnRechargeConfig = new JButton("Rafraichir la configuration");
		btnRechargeConfig.setBounds(50, 80, 200, 30);
		btnRechargeConfig.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Restarts with the current client code.
				relanceVisionPc();
			}
		});
		frame.add(btnRechargeConfig);

		
		frame.setSize(320, 190);
		frame.setLayout(null);
		frame.setVisible(true);

		// Called on the main thread once the window is visible.
		demarreSurPC();
	}

	/**Démarre Vision sur le PC
	 */
	private static void demarreSurPC()  {
		try {
			JSONObject jConfig = null;
			// A null or "NOT_SET" code skips the web service entirely and only the page for
			// entering a code is generated and shown.
			if( Constants.CODE_CLIENT == null || Constants.CODE_CLIENT.equals("NOT_SET")) {
				// Pas de code client, on affiche la page pour le saisir
				if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
					VisionToolkit.genereHtmlNoConfig();
					Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/noConfig.html"));
				} 
			} else {

				// A CommandeException from this call is handled by the catch at the end, which
				// separates network loss from server errors.
				JSONObject jRetour = WS.getConfigurationEcranPC(Constants.CODE_CLIENT);

				if( jRetour != null ) {
					// Toujours présent.
					System.out.println(jRetour.toString(3));
					// optBoolean yields false for a missing key, so a reply without
					// peutSeConnecter leads to the forbidden-connection page.
					Constants.EN_DEV = jRetour.optBoolean("enDev");
					Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");
					// optInt keeps the current PORT_VPN when portAppel is missing or not a number.
					Constants.PORT_VPN = jRetour.optInt("portAppel", Constants.PORT_VPN);
					
					JSONObject jToken = jRetour.optJSONObject("token");
					if( jToken != null ) {
						Constants.TOKEN = jToken.optString("token");
						try {
							// If the date fails to parse, only the trace is printed and EXP_TOKEN
							// keeps its previous value although TOKEN has already been replaced.
							Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// A missing config, an empty config and a forbidden connection all enter here;
					// the inner test gives the forbidden case priority even when a config is
					// present.
					if( !jRetour.has("config") || jRetour.optJSONObject("config").length() == 0 || Constants.PEUT_SE_CONNECTER == false ) {
						if( !Constants.PEUT_SE_CONNECTER ) {
							VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION));
							if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
								Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
							} 
						} else {
							// Pas de config
							if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
								Desktop.getDesktop().browse(new URI(VisionLauncher.URL_VISION_OK));
							}
						}
					} else {
						// On a une config, donc on construit l'écran
						Constants.TS_CONFIG = jRetour.optLong("tsConfig");
						// tsConfig is stored just above, as 0 when absent, before this timer is
						// started.
						VisionLauncher.lanceTimerCheckConfig();
						jConfig = jRetour.getJSONObject("config");
						File file = VisionLauncher.genereHtml(jConfig);
						// The page is opened only if genereHtml returned a file that exists;
						// otherwise the generation-failure page is shown instead.
						if(file != null && file.exists() ) {

							// La page Vision est prête, on l'affiche.
							if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
								Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/index.html"));
							}
						} else {
							// Erreur de génération de page
							VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_GENERE_PAGE));
							if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
								Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
							}
							return;
						}
					}
				} else {
					// Erreur de récup des infos
					VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_DONNEES));
					if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
						Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
					}
					return;
				}
			}

		} catch( CommandeException | IOException | URISyntaxException ex ) {
			ex.printStackTrace();
			// networkConnected chooses the outcome: offline leads to a connection error, a wait
			// and a restart, online leads to a server error page.
			if( !Constants.networkConnected() ) {
				try {
					VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION));
					if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
						Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
					}
				} catch (IOException | URISyntaxException e) {
					e.printStackTrace();
				} 
				// On attend le retour du réseau avant de relancer
				boolean connected = false;
				// Polls without any pause until networkConnected returns true.
				while( !connected ) {
					connected = Constants.networkConnected();
				}

				// relanceVisionPc has the same catch, so each further outage during a restart adds
				// one more nested call.
				relanceVisionPc();
				return;
			} else {
				try {
					System.out.println(ex);
					VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION_SERVEUR));
					if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
						Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
					}
					// If browse throws, the catch below only prints the trace and the method ends
					// anyway.
					return;
				} catch (IOException | URISyntaxException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	/**Redémarre Vision, en cas de problème, ou en cas de changement de clé
	 */
	public static void relanceVisionPc() {

		// Both calls run before the web service is contacted; unlike demarreSurPC, there is no
		// check for a "NOT_SET" code here, so CODE_CLIENT is sent as it is.
		Constants.videWork();

		Constants.videDataClient();

		JSONObject jConfig = null;
		try {
			// Follows the same decision as demarreSurPC on the reply, without printing it to the
			// console.
			JSONObject jRetour = WS.getConfigurationEcranPC(Constants.CODE_CLIENT);

			if( jRetour != null ) {
				// Toujours présent.
				Constants.EN_DEV = jRetour.optBoolean("enDev");
				Constants.PEUT_SE_CONNECTER = jRetour.optBoolean("peutSeConnecter");
				Constants.PORT_VPN = jRetour.optInt("portAppel", Constants.PORT_VPN);
				JSONObject jToken = jRetour.optJSONObject("token");
				if( jToken != null ) {
					Constants.TOKEN = jToken.optString("token");
					try {
						Constants.EXP_TOKEN = Constants.DATE_TIME_FORMAT.parse(jToken.optString("dateLimite"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// As at startup, a forbidden connection wins over a present config, and a missing
				// or empty config opens URL_VISION_OK.
				if( !jRetour.has("config") || jRetour.optJSONObject("config").length() == 0 || Constants.PEUT_SE_CONNECTER == false ) {
					if( !Constants.PEUT_SE_CONNECTER ) {
						// Erreur de connexion à l'écran...
						VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION));
						if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
							Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
						} 
					} else {
						// Pas de config
						if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
							Desktop.getDesktop().browse(new URI(VisionLauncher.URL_VISION_OK));
						}
					}
				} else {
					// On a une config, donc on construit l'écran
					Constants.TS_CONFIG = jRetour.optLong("tsConfig");
					VisionLauncher.lanceTimerCheckConfig();
					jConfig = jRetour.getJSONObject("config");
					File file = VisionLauncher.genereHtml(jConfig);
					// A null or missing file leads to the generation-failure page rather than the
					// index.
					if(file != null && file.exists() ) {

						// La page Vision est prête, on l'affiche.
						if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
							Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/index.html"));
						}
					} else {
						// Erreur de génération de page
						VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ECHEC_GENERE_PAGE));
						if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
							Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
						}
					}
				}

			} else {
				// Erreur de récup des infos
				VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_RECUPERATION_DONNEES));
				if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
					Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
				}
				return;
			}

		} catch( CommandeException | IOException | URISyntaxException ex ) {
			ex.printStackTrace();
			// Same split as at startup between network loss and a server error.
			if( !Constants.networkConnected() ) {
				try {
					VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION));
					if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
						Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
					}
				} catch (IOException | URISyntaxException e) {
					e.printStackTrace();
				} 
				// On attend le retour du réseau avant de relancer
				boolean connected = false;
				// Busy polling until the network is back; the restart below then runs the whole
				// sequence again, including the clearing calls.
				while( !connected ) {
					connected = Constants.networkConnected();
				}

				// Recursive restart, which may nest again if the next attempt also fails offline.
				relanceVisionPc();
				return;
			} else {
				try {
					System.out.println(ex);
					// Shown when the network is up but the call failed, for example when the
					// server itself cannot be reached.
					VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CONNEXION_SERVEUR));
					if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Action.BROWSE) ) {
						Desktop.getDesktop().browse(new URI("file://"+Constants.DIR_WORK.replace("\\", "/")+"/erreur.html"));
					}
				} catch (IOException | URISyntaxException e) {
					e.printStackTrace();
				}

			}

		}

	}
}
