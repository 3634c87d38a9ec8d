package com.telroren.logipolVision.visionSocketServer;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.objets.VisionNetworkManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class VisionSocketServer {

	/**
	 *	LANCEMENT DU DEMARRAGE DU SERVEUR
	 */
	public static void main(String[] args) throws IOException{
		VisionSocketServer socketServer = new VisionSocketServer();
		socketServer.startServer();
	}


	/*
	 *	DEMARRAGE DU SERVEUR D'ECOUTE VPN
	 */
	private void startServer() throws IOException {
		System.out.println("--- Démarrage du serveur d'écoute VPN ---");

		String ipVPN = VisionNetworkManager.getIpVPN();
		if (ipVPN == null || ipVPN.equals("")) {

		} else {


			InetAddress inetAddress = InetAddress.getByName(ipVPN);

			// ECOUTE SUR UNE ADRESSE DONNEE
			ServerSocket serverSocket = new ServerSocket(Constants.PORT_VPN, 1, inetAddress);
			System.out.println(" Ecoute sur " + ipVPN + ":" + Constants.PORT_VPN);

			// traitement des connexions une par une sur l'adresse VPN
			while(true){
				Socket socket = serverSocket.accept();
				SocketTask socketTask = new SocketTask(socket);
				socketTask.run();
				
				
			}			

		}

		System.out.println("--- Fin du serveur d'écoute VPN ---");
	}
}
