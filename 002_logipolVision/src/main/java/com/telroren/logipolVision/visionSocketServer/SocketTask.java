/*
 * Serves one connected client over a line-based text protocol: it sends a greeting, then reads one
 * command per line and answers each with a numeric status code followed by text. It stops on
 * logoff, on reboot or at end of stream, and then closes the socket. A client must first send
 * login with the expected token; until then every other command except logoff gets code 103. Once
 * authenticated, the client can write the footer message file, start a reboot, call
 * VisionLauncher.rafraichitVision or query WS.checkUpdate. run() drives the loop, reading through
 * reception() and replying through envoie().
 */
package com.telroren.logipolVision.visionSocketServer;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.VisionLauncher;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.traitement.LinuxCommande;
import com.telroren.logipolVision.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

public class SocketTask  implements Runnable {

	private Socket socket;	
	
	// Lecteur du socket, gardé d'un message à l'autre : il a pu lire d'avance les lignes suivantes
	private BufferedReader in;
	
	public SocketTask(Socket socket) {
		this.socket = socket;
	}
	
	public void run() {

		envoie("Vision by Logipol");

		boolean bLogon = true;
		// Authentication holds per connection; a failed login resets it to false.
		boolean connexionVerifiee = false;
		while(bLogon) {

			String message = reception();
			if(message != null) {
				// Escaped spaces become a placeholder so the split keeps them inside one
				// parameter, e.g. "nouveauMessage Bonjour\ tout" gives params ["nouveauMessage",
				// "Bonjour$$$$tout"], later restored to "Bonjour tout".
				message = message.replaceAll("\\\\ ", "\\$\\$\\$\\$");
				String[] params = message.split(" ");
				
				String commande = "";
				if (params != null && params.length != 1) {
					commande = params[0];
				} else {
					// A line without spaces is taken whole as the command.
					commande = message;
				}
				
				if (commande.equals("login")){
					if (params.length > 1) {
						
						String token = params[1].replace("$$$$", " ");
						if (token.equals(Constants.TOKEN_VPN)) {

							connexionVerifiee = true;
							envoie("0 OK");			
							
						} else {
							connexionVerifiee = false;
							// Replies escape their spaces with a backslash, matching the input
							// convention.
							envoie("102 Token\\ invalide");
						}
						
					} else {
						envoie("100 Paramètre\\ token\\ absent");
					}

				} else if (commande.equals("logoff")){
					envoie("0 OK");			
					connexionVerifiee = false;
					bLogon = false;

				} else if (connexionVerifiee) {

					if (commande.equals("logoff")){
						envoie("0 OK");			
						bLogon = false;

					} else if (commande.equals("ping")){
						if (connexionVerifiee) {
							envoie("0 pong");
						}
						
					} else if (commande.equals("nouveauMessage")) {
						if (params.length > 1) {
							String nouveauMessage = params[1].replace("$$$$", " ");
							System.out.println(nouveauMessage);
							
							// on met à jour le fichier de message dans le répertoire de travail
							File fileFooterTitre = new File(Constants.DIR_WORK + "/titreFooter.data");
							try {
								// Replaces the file content with the message; on failure the
								// client gets code 101.
								FileUtil.setFile(fileFooterTitre, nouveauMessage);
								envoie("0 OK");
								
							} catch (IOException e) {
								e.printStackTrace();
								envoie("101 Message\\ non\\ enregistré");
							}
						} else {
							envoie("101 Message\\ absent");
						}
						
					} else if (commande.equals("reboot")) {
						
						// The reply is sent before the reboot command starts, so the client
						// receives it.
						envoie("0 OK");
						bLogon = false;
						LinuxCommande.run("reboot &", true);
						
					} else if (commande.equals("rafraichitConfig")) {
						
						VisionLauncher.rafraichitVision();	

						envoie("0 OK");
						
					} else if (commande.equals("chercheMaj")) {
					
							JSONObject jRetour = null;
							try {
								jRetour = WS.checkUpdate();
							} catch (CommandeException e) {
								e.printStackTrace();
							}
							// jRetour stays null when checkUpdate throws, so both failure paths
							// answer 101.
							if (jRetour != null) {
								envoie("0 OK");
							} else {
								envoie("101 Impossible\\ de\\ vérifier\\ la\\ màj");
							}
					
					} else {
						envoie("100 Commande\\ inconnue\\ [" + commande + "]");
					}
				} else if (!connexionVerifiee) {
					envoie("103 Non\\ authentifie");			
				}
				

			} else {
				// fin du flux : le client s'est déconnecté
				bLogon = false;
			}
		}

		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 *   PERMET DE RECEVOIR UN MESSAGE SUR LE SOCKET
	 */
	private String reception() {
		System.out.println("dans la réception");
		String message = "";
		try {
			//Récupération de l'input
			if (in == null) in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// readLine returns null at end of stream, which ends the loop in run().
			message = in.readLine() ;


		}catch (IOException e) {
			// connexion coupée : comme une fermeture par le client
			message = null;
			e.printStackTrace();
		}
		return message;
	}	

	/*
	 *   PERMET D'ENVOYER UN MESSAGE SUR LE SOCKET
	 */
	private void envoie(String message) {
		try {
			// Auto-flush makes println send at once; the writer is left open because closing it
			// would close the socket's output stream.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println(message);
			System.out.println("Message envoyé : " + message);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Impossible d'envoyer le message " + message);
		}	
	}
}
