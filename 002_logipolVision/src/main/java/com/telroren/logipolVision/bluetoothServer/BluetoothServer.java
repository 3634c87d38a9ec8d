/*
 * Runs a Bluetooth SPP server that serves one client at a time. It reads text requests of the form
 * "action=<name>;<json>" and answers each with "codeRetour=<n>;<json>". startServer opens the
 * service and waits for a connection, then hands control to receiveData, which loops until the
 * client closes the stream. Afterwards the streams are closed and main is called again to wait for
 * the next client. Apart from getName and authentification, every request must carry a JSON
 * "token" equal to the static token set by TraitementMessage.authentifie, and tsToken must be less
 * than three days old; each accepted request renews it.
 */
package com.telroren.logipolVision.bluetoothServer;

import com.telroren.logipolVision.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothServer {
	
    private final static String ACTION_AUTH = "authentification";
    private final static String ACTION_CONFIG = "config";
    private final static String ACTION_RAFRAICHIT_CONFIG = "rafraichitConfig";
    private final static String ACTION_GET_NETWORK_INFO = "getNetworkInfo";
    private final static String ACTION_PUT_WIFI = "putWifi";
    private final static String ACTION_CHANGE_WIFI_STATUS = "changeWifiStatus";
    private final static String ACTION_CHECK_DATE = "checkDate";
    private final static String ACTION_CHECK_UPDATE = "checkUpdate";
    private final static String ACTION_SET_DATE_AUTO = "setDateAuto";
    private final static String ACTION_REBOOT = "reboot";
    private final static String ACTION_SHUTDOWN = "shutdown";
    private final static String MOT_DE_PASSE = "MOT_DE_PASSE_A_CONFIGURER";
    private final static String GET_NAME = "getName";
	
	/**
	 * Static so main can set them before startServer runs; receiveData later reads them for the
	 * getName reply.
	 */
	private static String nomTerminal;
	private static String adresseTerminal;
	private StreamConnectionNotifier streamConnNotifier;
	private StreamConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	// Token de validation pour communiquer avec Vision
	protected static String token = null;
	/**
	 * Epoch milliseconds of the last successful authentication or token-checked request. The value
	 * 0 means it was never set, and checkTimestamp treats that as valid.
	 */
	private static long tsToken = 0;
	
    public static void main(String[] args) throws IOException {

        LocalDevice localDevice = LocalDevice.getLocalDevice();
        adresseTerminal = localDevice.getBluetoothAddress();
        // Uses the last four characters of the terminal id, so an id of "ABC12345" gives
        // "Vision-2345". An id shorter than four characters makes substring throw.
        nomTerminal = "Vision-" + Constants.ID_TERM.substring(Constants.ID_TERM.length()-4);
        
        System.out.println("--- Configuration locale du serveur Bluetooth ---");
        System.out.println("Adresse : " + localDevice.getBluetoothAddress());
        System.out.println("Nom terminal / nom bluetooth : " + nomTerminal + " / " + localDevice.getFriendlyName());

        BluetoothServer sampleSPPServer = new BluetoothServer();
        sampleSPPServer.startServer();
    }

    private void startServer() throws IOException{

        // Create a UUID for SPP
        UUID uuid = new UUID("1101", true);
        // Create the servicve url
        String connectionString = "btspp://localhost:" + uuid +";name=Logipol Vision Configuration Bluetooth";

        // open server url
        streamConnNotifier = (StreamConnectionNotifier)Connector.open( connectionString );

        System.out.println("Serveur de configuration bluetooth Logipol Vision démarré. En attente de connexions");
        
    	// Blocks until a client connects. Only this connection is served until receiveData
    	// returns.
    	connection = streamConnNotifier.acceptAndOpen();

        RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
        System.out.println("Appareil connecté : " + dev.getFriendlyName(true) + " (" + dev.getBluetoothAddress() + ")");
  
        inputStream = connection.openInputStream();
        outputStream = connection.openOutputStream();

        // Returns only at end of stream or after an IOException, which receiveData catches and
        // prints.
        receiveData();
    	
        System.out.println("\nPériphérique Bluetooth déconnecté");
        
        streamConnNotifier.close();
		inputStream.close();
		outputStream.close();
		connection.close();
        
        // On relance le serveur
        main(null);
    	
    }
    
	/**
	 * Writes the reply as UTF-8 and flushes it right away so the client receives it. The log keeps
	 * only the part before the first ';'.
	 */
	private void sendData(String message) throws IOException{
		System.out.println("Message envoyé au client : [" + sansDonnees(message) + "]" );
		byte[] msgBuffer = message.getBytes("UTF-8");
        outputStream.write(msgBuffer);
        outputStream.flush();
    }
	
	/**
	 * This overload does not flush. When doitRecevoir is true it re-enters receiveData, nesting a
	 * new read loop inside the caller's.
	 */
	private void sendData(String message, boolean doitRecevoir) throws IOException{
		System.out.println("\n... On envoi au client le message : " + sansDonnees(message) + " ...");
		byte[] msgBuffer = message.getBytes("UTF-8");
        outputStream.write(msgBuffer);
        if(doitRecevoir)
        	receiveData();
    }
	
	// Ne garde que la partie avant le premier ';' : les données JSON peuvent contenir mots de passe ou token
	private static String sansDonnees(String message) {
		// For "codeRetour=0;{"token":"x"}" this returns "codeRetour=0", so the JSON body never
		// reaches the console.
		int fin = message.indexOf(";");
		return fin < 0 ? message : message.substring(0, fin);
	}
    
    public void receiveData() throws IOException {
    	byte buffer[] = new byte[4096];
    	try {

    		while (true) {

    			// Each read result is handled as one complete request, decoded with the platform
    			// default charset.
    			int bytes = inputStream.read(buffer);
    			if (bytes == -1) {    
    				break;
    			}
    			String readMessage = new String(buffer, 0, bytes);
    			System.out.println("Message reçu du client : [" + sansDonnees(readMessage) + "]");
    			
    			if (checkRequete(readMessage)) {
    				
    				// For "action=config;{"token":"t"}", action is "config". The JSON body is
    				// everything after the first ';', even if the body itself contains ';'.
    				String[] data = readMessage.split(";");
    				String[] params = data[0].split("=");
    				String action = params[1];
    				
    				JSONObject json = null;
    				JSONObject jRetour = null;
    				
    				try {
						// With no ';' in the message, indexOf returns -1, so substring(0) yields
						// the whole message. Parsing then fails and the catch substitutes an empty
						// object.
						json = new JSONObject(readMessage.substring(readMessage.indexOf(";")+1));
					} catch (JSONException e) {
						System.out.println(e);
						// Corps absent ou illisible : traité comme un objet vide
						json = new JSONObject();
					}
    				
    				// On doit se lancer par le get name
    				if (action.equals(GET_NAME)) {
    					jRetour = TraitementMessage.getName(nomTerminal, adresseTerminal);

    				} else if (action.equals(ACTION_AUTH)) {
	    				// When it returns codeRetour 0, authentifie has also replaced the static
	    				// token. That is why the timestamp is reset only in that case.
	    				jRetour = TraitementMessage.authentifie(json, MOT_DE_PASSE);
	    				// Un nouveau token est valide 3 jours
	    				if (jRetour.getInt("codeRetour") == 0) {
	    					tsToken = new Date().getTime();
	    				}
	    				
	    			} else if (json.has("token") && json.getString("token").equals(token) && checkTimestamp()) {
	    				
	    				// Date token valide
	    				tsToken = new Date().getTime();

	    				// Reached only with a matching, unexpired token, so each handler below
	    				// runs authenticated.
	    				if (action.equals(ACTION_CONFIG)) {
		    				jRetour = TraitementMessage.updateConfig(json);
		    				
		    			} else if (action.equals(ACTION_RAFRAICHIT_CONFIG)) {
		    				jRetour = TraitementMessage.rafraichitConfig();
		    				
		    			} else if (action.equals(ACTION_REBOOT)) {
		    				jRetour = TraitementMessage.redemarreRaspberry();
		    				
		    			} else if (action.equals(ACTION_SHUTDOWN)) {
		    				jRetour = TraitementMessage.shutdownRaspberry();
		    				
		    			} else if (action.equals(ACTION_GET_NETWORK_INFO)) {
		    				jRetour = TraitementMessage.getNetworkInfo();

		    			} else if (action.equals(ACTION_PUT_WIFI)) {
		    				jRetour = TraitementMessage.putWifi(json);
		    				
		    			} else if (action.equals(ACTION_CHANGE_WIFI_STATUS)) {
		    				jRetour = TraitementMessage.changeWifiStatus(json);
		    				
		    			} else if (action.equals(ACTION_CHECK_DATE)) {
		    				jRetour = TraitementMessage.checkDate(json);
		    				
		    			} else if (action.equals(ACTION_CHECK_UPDATE)) {
		    				jRetour = TraitementMessage.checkUpdate();
		    				
		    			} else if (action.equals(ACTION_SET_DATE_AUTO)) {
		    				jRetour = TraitementMessage.setDateAuto(json);
		    				
		    			} else {
		    				
		    				// Code 100 means an authenticated but unrecognised action.
		    				jRetour = new JSONObject();
		    				jRetour.put("codeRetour", 100);
		    				jRetour.put("erreur", "Action inconnue [" + action + "]");
		    			}
	    				
	    			} else {
	    				// Token dépassé
	    				jRetour = new JSONObject();
        				// Code 102 covers a missing token, a token that does not match, and a
        				// token older than three days.
        				jRetour.put("codeRetour", 102);
        				jRetour.put("erreur", "Token dépassé");
	    			}
    				
    				
    				if (jRetour != null) {
    					// The return code is repeated as a prefix so the client can read it
    					// without parsing the JSON.
    					sendData("codeRetour=" + jRetour.getInt("codeRetour") + ";" + jRetour.toString());
    				} else {
    					// Code 101 is sent when a handler returns null.
    					sendData("codeRetour=101;");
    				}
    				
       				
    			} else {
    				
    				// La requête à mal été reçue
    				sendData("codeRetour=103;");
    			}
    		}

    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	} 		
    }
    
    /**
     * Accepts text that starts with "action" and has a non-blank value after the first '=' of the
     * first ';' segment. "action=;{}" splits to ["action"] and is rejected with 103, while
     * "actionX=a" passes.
     */
    private boolean checkRequete(String requete) {
    	boolean requeteValide = false;
    	
    	if(requete.startsWith("action")) {
    		String[] data = requete.split(";");
    		if (data.length > 0) {
    			
    			String[] params = data[0].split("=");
    			
    			if (params.length > 1 && !params[1].trim().equals(""))
    				requeteValide = true;
        	}
    	}
    	
    	return requeteValide;
    }
    
    /**
     * Returns true when no token time is recorded, or when now is not after tsToken plus three
     * calendar days. A token used Monday at 10:00 stays valid until Thursday at 10:00.
     */
    private boolean checkTimestamp() {
    	boolean tsOk = true;
    	
    	if (tsToken > 0) {
    		Date dateToken = new Date(tsToken);
    		
    		// Le token reste valide 3 jours après sa dernière utilisation
    		Calendar c = Calendar.getInstance();
    		c.setTime(dateToken);
    		c.add(Calendar.DATE, 3);
    		Date dateValidite = c.getTime();
    		
    		if(new Date().after(dateValidite)) {
    			tsOk = false;
    		}
    	}
    	
    	return tsOk;
    }
}
