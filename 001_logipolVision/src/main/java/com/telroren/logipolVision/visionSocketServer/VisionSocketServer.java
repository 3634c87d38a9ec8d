/*
 * Listens on the VPN address returned by VisionNetworkManager, port Constants.PORT_VPN with a
 * backlog of one, and hands each accepted connection to its own SocketThread.
 */
package com.telroren.logipolVision.visionSocketServer;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.objets.VisionNetworkManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class VisionSocketServer{
	
	/**
	 * Static and shared; holds the first accepted socket and is never reset in this class.
	 */
	public static Socket socket = null;
	
	public static void main(String[] args) throws IOException {
		VisionSocketServer socketServer = new VisionSocketServer();
		socketServer.startServer();
	}
	
	
	private void startServer() throws IOException {
		System.out.println("--- Démarrage du serveur d'écoute VPN ---");

		String ipVPN = VisionNetworkManager.getIpVPN();
		
		// A null or empty address skips listening entirely.
		if(ipVPN != null && !ipVPN.equals("")) {
			InetAddress inetAddress = InetAddress.getByName(ipVPN);
			
			// Déclare un serverSocket en écoute
			ServerSocket serverSocket = new ServerSocket ( Constants.PORT_VPN,1,inetAddress); // file d'attente d'une connexion
			System.out.println(" Ecoute sur "+ipVPN+":"+Constants.PORT_VPN);
			
			// Boucle qui reste en écoute tout le temps
			while(true) {
				Socket s = serverSocket.accept();
				
				// Seul le premier client connecté est servi
				if(VisionSocketServer.socket == null) VisionSocketServer.socket = s;
				
				// Reads on this socket that block past 30 seconds throw SocketTimeoutException.
				s.setSoTimeout(30000); //30sec
				
				SocketThread socketThread = new SocketThread(s);
				socketThread.start();
			}
		}
		
		
		// Reached only when there is no VPN address, because the accept loop never exits.
		System.out.println("--- Fin du serveur d'écoute VPN ---");
	}
	
	

}
