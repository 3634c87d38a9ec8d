/*
 * Builds JSON summaries of the device's network state by running the network.sh script through
 * LinuxCommande with different arguments and parsing its text output. getNetworkInfoLogin and
 * getNetworkInfo are the public entry points, and each calls the private probes for ethernet, wifi
 * and addresses. getNetworkInfo also adds Constants.networkConnected and a scan of nearby wifis.
 * No state is kept between calls, and each probe runs the script again.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.traitement.LinuxCommande;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisionNetworkManager {

	private static JSONArray getSSIDsProches(){
		JSONArray jSSIDs=new JSONArray();
		String retour=LinuxCommande.runScriptAvecResultat("network.sh", "getWifisProches");
		if(retour!=null){
			// The lookahead split keeps "Encryption" at the start of each chunk, so each chunk
			// starts one network's block; any text before the first such line forms a chunk that
			// the check below drops.
			String[] strs=retour.split("(?=Encryption)");
			for(String str:strs){
				JSONObject jWifi=new JSONObject();
				String[] strLines=str.split(System.lineSeparator());

				for(String line:strLines){
					if(line.trim().startsWith("Encryption")){
						// Any trimmed line ending in "on", as in "Encryption key:on", makes the
						// network count as secured.
						jWifi.put("securise",(line.trim().endsWith("on")));
					}else if(line.trim().startsWith("ESSID")){
						String ssidLine=line.trim();
						// The name is taken between the first and last double quote, so
						// ESSID:"Maison" gives Maison.
						jWifi.put("nom",ssidLine.substring(ssidLine.indexOf("\"")+1,ssidLine.lastIndexOf("\"")));
					}
				}
				// Only chunks that yielded both a name and a security flag are added.
				if(jWifi.has("nom")&&jWifi.has("securise")){
					jSSIDs.put(jWifi);
				}
			}
		}
		return jSSIDs;


	}

	public static JSONObject getNetworkInfoLogin(){
		JSONObject jRetour= new JSONObject();
		jRetour.put("ethernetConnecte", ethernetConnected());
		jRetour.put("wifiConnecte", wifiEnabled());

		jRetour.put("ipEthernet", getIpEth());
		jRetour.put("ipVpn", getIpVPN());
		jRetour.put("ipWifi", getIpWifi());

		return jRetour;
	}

	public static JSONObject getNetworkInfo(){
		JSONObject jRetour = new JSONObject();

		jRetour.put("ethernet",ethernetConnected());
		boolean wifiConnected=wifiEnabled();
		jRetour.put("wifi",wifiConnected);
		if(wifiConnected){
			jRetour.put("nomWifi", getWifiSSID());
		}
		jRetour.put("network",Constants.networkConnected());
		jRetour.put("wifisProches", getSSIDsProches());
		jRetour.put("ip",getIp());
		return jRetour;
	}

	private static boolean ethernetConnected(){
		String retour=LinuxCommande.runScriptAvecResultat("network.sh", "ethernetActif");
		// Every non-digit is stripped before parsing, so "1\n" gives 1; any other number means not
		// connected.
		int codeRetour=Integer.valueOf(retour.replaceAll("[^0-9]", ""));
		if(codeRetour==1)return true;
		return false;
	}
	private static boolean wifiEnabled(){
		String retour=LinuxCommande.runScriptAvecResultat("network.sh", "wifiActif");
		// Wifi counts as enabled when any non-blank text remains after line separators are
		// removed.
		return !(retour.replace(System.lineSeparator(), "").trim().equals(""));
	}

	private static String getWifiSSID(){
		String retour=LinuxCommande.runScriptAvecResultat("network.sh", "getWifiConnecte");
		return retour.replace(System.lineSeparator(), "");
	}

	//Retounre l'adresse IP de Eth0
	private static String getIpEth(){
		return LinuxCommande.runScriptAvecResultat("network.sh","getIpEthernet").replace(System.lineSeparator(), "").trim();
	}

	//Retounre l'adresse IP de wlan0
	private static String getIpWifi(){
		return LinuxCommande.runScriptAvecResultat("network.sh","getIpWifi").replace(System.lineSeparator(), "").trim();
	}

	//Retounre l'adresse IP de tap0
	public static String getIpVPN(){
		return LinuxCommande.runScriptAvecResultat("network.sh","getIpVpn").replace(System.lineSeparator(), "").trim();
	}

	/**
	 *
	 * @return une liste de 3 adresses IP ["Eth0","Wlan0","Tap0"]
	 */
	private static String[] getIp(){
		// Unlike getIpEth and the other address getters, these values are not trimmed.
		String eth0Ip=LinuxCommande.runScriptAvecResultat("network.sh","getIpEthernet").replace(System.lineSeparator(), "");
		String wlan0Ip=LinuxCommande.runScriptAvecResultat("network.sh","getIpWifi").replace(System.lineSeparator(), "");
		String tap0Ip=LinuxCommande.runScriptAvecResultat("network.sh","getIpVpn").replace(System.lineSeparator(), "");

		return new String[]{eth0Ip,wlan0Ip,tap0Ip};
	}

}
