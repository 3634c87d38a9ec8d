/*
 * Runs a line-based TCP server on port 22110, bound to the address from the system property
 * vision.ipTestServeur, with a fallback when the property is absent. main calls Constants.init
 * before starting it. Each accepted connection goes to a SocketTask whose run is called on the
 * accepting thread, so clients are served one after another. The task sends a greeting, then reads
 * one command per line and answers "code;text" until the client sends logoff or closes the stream.
 */
package com.telroren.logipolVision.tests;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.VisionLauncher;
import com.telroren.logipolVision.communication.CommandeException;
import com.telroren.logipolVision.communication.WS;
import com.telroren.logipolVision.traitement.LinuxCommande;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

public class TestServeur {

	public static void main(String[] args) {
		System.out.println("Debut du test");
		Constants.init();
		TestServeur process = new TestServeur();
		process.go();
		System.out.println("Fin du test");
	}

	private void go() {
		System.out.println("Dans le go");
		try {
			startServer();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void startServer() throws IOException {
		// The fallback applies only when the property is absent; if it is set to an empty string,
		// the check below skips the server and go returns at once.
		String ipVPN = System.getProperty("vision.ipTestServeur", "192.168.1.32");
		final int port = 22110;
		if (ipVPN != null && !ipVPN.equals("")) {
			InetAddress inetAddress = InetAddress.getByName(ipVPN);
			// The second argument is the backlog, so the system queues about one pending
			// connection while a client is being served.
			ServerSocket serverSocket = new ServerSocket(port, 1, inetAddress);
			do {
				Socket socket = serverSocket.accept();
				// run is called directly, not on a new thread, so the next accept waits until this
				// client logs off or disconnects.
				new SocketTask(socket).run();
			} while (true);
		}
	}

	private class SocketTask implements Runnable {

		private Socket socket;

		/** Lecteur du socket, gardé d'un message à l'autre : il a pu lire d'avance les lignes suivantes */
		private BufferedReader in;

		private SocketTask(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			envoie("Vision by Logipol");
			boolean bLogon = true;
			String message;
			while (bLogon) {
				message = reception();
				if (message != null) {
					// Replies start with a code: 0 for success, 100 for an unknown command, 101
					// when the update check fails; logoff is acknowledged before the loop ends.
					if (message.equals("logoff")) {
						envoie("0;OK");
						bLogon = false;
					} else if (message.equals("reboot")) {
						// The reply goes out first because runScript starts the script without
						// waiting for it.
						envoie("0;OK");
						LinuxCommande.runScript(LinuxCommande.SCRIPT_ENVIRONEMENT, LinuxCommande.CMD_REBOOT);
					} else if (message.equals("rafraichitConfig")) {
						VisionLauncher.rafraichitVision();
						envoie("0;OK");
					} else if(message.equals("chercheMaj")) {
						JSONObject jRetour = null;
						try {
							// A CommandeException leaves jRetour null, which leads to the 101
							// reply below.
							jRetour = WS.checkUpdate();
						} catch (CommandeException e) {
							e.printStackTrace();
						}
						if (jRetour != null ) {
							envoie("0;OK");
						} else {
							envoie("101;Impossible de vérifier la màj");
						}
					} else {
						envoie("100;Message inconnu");
					}
				} else {
					// connexion fermée par le client
					bLogon = false;
				}
			} // while bLogon
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private String reception() {
			System.out.println("dans la réception");
			String message = "";
			try {
				if (in == null) in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// readLine returns null at end of stream, which run treats as the client closing
				// the connection.
				message = in.readLine();
			} catch (IOException e) {
				// connexion coupée : comme une fermeture par le client
				message = null;
				e.printStackTrace();
			}
			return message;
		}

		private void envoie(String message) {
			try {
				// Auto-flush makes println send each reply at once; the writer is not closed,
				// since closing it would close the socket's stream.
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				out.println(message);
				System.out.println("Message envoyé : " + message);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Impossible d'envoyer le message " + message);
			}
		}

	}

}
