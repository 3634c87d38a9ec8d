/*
 * Runs one client session of the vision socket server over a line-based text protocol: after a
 * signature line, each received line is split into a command and one argument, and a coded reply
 * line is sent back. Only the socket registered in the shared static VisionSocketServer.socket
 * field is served, and that field is cleared when the session ends. A client must send a login
 * with the expected token before any command other than login or logoff is accepted. Commands can
 * write the footer title file, refresh the configuration, check for an update or reboot the
 * machine.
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
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class SocketThread extends Thread {
	
	private Socket s;
	
	/** Lecteur du socket, gardé d'un message à l'autre : il a pu lire d'avance les lignes suivantes */
	private BufferedReader in;
	
	/** Constructeur */
	public SocketThread(Socket s) {
		this.s = s;
	}
	
	/** Corps du thread -> déroulement des opérations */
	@Override
	public void run() {
		
		//On envoie la signature du serveur
		envoie("Vision by Logipol");
		
		// Any other connection gets code 104 and is closed at once, so at most the registered
		// client holds a session.
		if(VisionSocketServer.socket == s) {
		
			String message;
			boolean bLogon = true;
			// Set by a matching login token and cleared by a bad token or a logoff; every command
			// other than login and logoff needs it, otherwise the reply is 103.
			boolean connexionVerifiee = false;
			
			// Bouclage tant que non "coupure"
			while(bLogon) {
				
				String commande = "";
				message = reception();
				System.out.println("Message reçu : "+message);
				
				// reception returns null on end of stream, on a read timeout or on a read error,
				// and each of these ends the session.
				if(message == null) {
					bLogon = false;
				} else {
				
					// Les espaces échappés sont protégés avant le découpage
					message = message.replaceAll("\\\\ ", "\\$\\$\\$\\$");
					// Example: "login a\ b" becomes "login a$$$$b", which splits into two
					// parameters, and params[1] turns back into "a b"; only params[1] is restored,
					// and any further words are ignored.
					String[] params = message.split(" ");
					
					// A message with no space is itself the command.
					if(params == null || params.length == 1) commande = message;
					else commande = params[0];
					
					if(commande.equals("login")) {
						if(params.length > 1) {
							String token = params[1].replace("$$$$", " ");
							
							if(token.equals(Constants.TOKEN_VPN)) {
								connexionVerifiee = true;
								envoie("0 OK");
							} else {
								connexionVerifiee = false;
								envoie("102 Token\\ invalide");
							}
						} else {
							envoie("100 Paramètre\\ token\\ absent");
						}
					}else if(commande.equals("logoff")) {
						envoie("0 OK");
						connexionVerifiee = false;
						bLogon = false;
					}else if(connexionVerifiee) {
						
						if(commande.equals("logoff")) {
							envoie("0 OK");
							bLogon = false;
						}else if (commande.equals("ping")) {
							if(connexionVerifiee) {
								envoie("0 pong");
							}
						} else if (commande.equals("nouveauMessage")) {
							if(params.length > 1) {
								String nouveauMessage = params[1].replace("$$$$", " ");
								
								System.out.println(nouveauMessage);
								
								File fileFooterTitre = new File(Constants.DIR_WORK+"/titreFooter.data");
								try {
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
							// The reply is sent and the loop is told to stop before the reboot
							// script is started.
							envoie("0 OK");
							bLogon = false;
							LinuxCommande.runScript("environement.sh", "reboot");
						}else if (commande.equals("rafraichitConfig")) {
							VisionLauncher.rafraichitVision();
							envoie("0 OK");
						}else if (commande.equals("chercheMaj")) {
							JSONObject jRetour = null;
							try {
								jRetour = WS.checkUpdate();
							} catch (CommandeException e) {
								e.printStackTrace();
							}
							// jRetour stays null when checkUpdate throws, so both a failure and a
							// null result give code 101.
							if(jRetour == null) {
								envoie("101 Impossible\\ de\\ vérifier\\ la\\ màj");
							}else {
								envoie("0 OK");
							}
						}else {
							envoie("100 Commande\\ inconnue\\ ["+commande+"]");
						}
					}else if(!connexionVerifiee) {
						envoie("103 Non\\ authentifie");
					}
					
				}
				
			}
			
			// Frees the shared slot so that a later connection can be served.
			VisionSocketServer.socket = null;
			
		}else {
			envoie("104 Un\\ client\\ est\\ déjà\\ connecté\\ au\\ serveur");
		}
		
		
		// Une fois la boucle cloturé -> fermeture socket
		try {
			s.close();
		} catch (IOException e) {
			e.printStackTrace();			
		}
	}
	
	/** Lit un message envoyé par le client */
	private String reception() {
		System.out.println("dans la réception");
		String message = "";
		
		try {
			if(in == null) in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			message = in.readLine();
			
		} catch (SocketTimeoutException e) {
			// A read timeout set on the socket is reported to the client with code 105 before the
			// session ends.
			envoie("105 Session\\ expirée");
			message = null;
			e.printStackTrace();
		} catch (IOException e) {
			message = null;
			e.printStackTrace();
		}
		
		return message;
	}
	
	
	/** Envoie la réponse au client */
	private void envoie(String message) {  
		try {
			// Autoflush makes println send each reply at once as a single line; a failed write is
			// only logged, and the caller carries on.
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println(message);
			System.out.println("Message envoyé : " + message);
			
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Impossible d'envoyer le message " + message);
		}
	}

}
