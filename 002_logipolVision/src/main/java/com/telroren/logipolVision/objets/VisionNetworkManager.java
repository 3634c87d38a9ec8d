/*
 * Collects the device's network state into JSON for two views: a login view with cable and wifi
 * carrier flags plus the three interface addresses, and a fuller view that adds the wifi name, the
 * network flag from Constants, nearby networks and the addresses as an array. Each value comes
 * from a shell command run through LinuxCommande.runAvecResultat, and nothing is cached, so every
 * request reruns every command.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.traitement.LinuxCommande;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisionNetworkManager
{

	/**
	 * Runs the scan as root and splits its output just before each "Encryption" line, keeping the
	 * word, so each chunk describes one network. For example, "Encryption key:on" followed by
	 * ESSID:"Abc" gives {securise:true, nom:"Abc"}. A chunk that lacks either line, such as any
	 * text before the first Encryption line, is dropped, and a null result gives an empty array.
	 */
	private static JSONArray getSSIDsProches()
	{
		JSONArray jSSIDs = new JSONArray();
		String retour = LinuxCommande.runAvecResultat(LinuxCommande.GET_WIFIS_PROCHES, true);
		if(retour != null)
		{
			String[] strs = retour.split("(?=Encryption)");
			for(String str : strs)
			{
				JSONObject jWifi = new JSONObject();
				String[] strLines = str.split(System.lineSeparator());
				for(String line : strLines)
				{
					if(line.trim().startsWith("Encryption"))
					{
						jWifi.put("securise", line.trim().endsWith("on"));
					}
					else if(line.trim().startsWith("ESSID"))
					{
						String ssidLine = line.trim();
						// Takes the text between the first and last double quote, so a name that
						// contains quotes stays whole.
						jWifi.put("nom", ssidLine.substring(ssidLine.indexOf("\"") + 1, ssidLine.lastIndexOf("\"")));
					}
				}
				if(jWifi.has("nom") && jWifi.has("securise"))
				{
					jSSIDs.put(jWifi);
				}
			}
		}
		else
		{
			return jSSIDs;
		}
		return jSSIDs;
	}
	
	public static JSONObject getNetworkInfoLogin()
	{
		JSONObject jRetour = new JSONObject();
		jRetour.put("ethernetConnecte", ethernetConnected());
		jRetour.put("wifiConnecte", wifiEnabled());
		jRetour.put("ipEthernet", getIpEth());
		jRetour.put("ipVpn",getIpVPN());
		jRetour.put("ipWifi", getIpWifi());
		return jRetour;
	}
	
	public static JSONObject getNetworkInfo()
	{
		JSONObject jRetour = new JSONObject();
		jRetour.put("ethernet", ethernetConnected());
		// The SSID is queried only when the wifi carrier check returns some text.
		boolean wifiConnected = wifiEnabled();
		jRetour.put("wifi", wifiConnected);
		if(wifiConnected)
		{
			jRetour.put("nomWifi", getWifiSSID());
		}
		jRetour.put("network", Constants.networkConnected());
		jRetour.put("wifisProches", getSSIDsProches());
		jRetour.put("ip", getIp());
		return jRetour;
	}
	
	private static boolean ethernetConnected()
	{
		// Le fichier carrier contient 1 si le câble est branché
		String retour = LinuxCommande.runAvecResultat(LinuxCommande.ETHERNET_ACTIF, false);
		// Keeping only the digits turns "1\n" into 1. Empty output, which grep -s gives for a
		// missing file, counts as unplugged.
		String chiffres = retour.replaceAll( "[^0-9]", "");
		if(chiffres.isEmpty())
			return false;
		int codeRetour = Integer.valueOf(chiffres);
		if(codeRetour == 1)
			return true;
		else
			return false;
	}
	
	private static boolean wifiEnabled()
	{
		String retour = LinuxCommande.runAvecResultat(LinuxCommande.WIFI_ACTIF, false);
		// Any non-blank output counts as enabled; only empty output gives false.
		return (!retour.replace(System.lineSeparator(), "").trim().equals("") ? true : false);
	}
	
	private static String getWifiSSID()
	{
		String retour = LinuxCommande.runAvecResultat(LinuxCommande.GET_WIFI_CONNECTE, false);
		return retour.replace(System.lineSeparator(), "");
	}
	
	private static String getIpEth() {
		String retour = LinuxCommande.runAvecResultat(LinuxCommande.GET_IP_ETHERNET, false);
		return retour.replace(System.lineSeparator(), "").trim();
	}
	
	private static String getIpWifi() {
		String retour = LinuxCommande.runAvecResultat(LinuxCommande.GET_IP_WIFI, false);
		return retour.replace(System.lineSeparator(), "").trim();
	}
	
	public static String getIpVPN() {
		String retour = LinuxCommande.runAvecResultat(LinuxCommande.GET_IP_VPN, false);
		return retour.replace(System.lineSeparator(), "").trim();
	}
	
	/**
	 * The array order is Ethernet, wifi, VPN, and an interface with no IPv4 line gives an empty
	 * string.
	 */
	private static String[] getIp() {
		String eth0Ip = LinuxCommande.runAvecResultat(LinuxCommande.GET_IP_ETHERNET, false).replace(System.lineSeparator(), "");
		String wlan0Ip = LinuxCommande.runAvecResultat(LinuxCommande.GET_IP_WIFI, false).replace(System.lineSeparator(), "");
		String tap0Ip = LinuxCommande.runAvecResultat(LinuxCommande.GET_IP_VPN, false).replace(System.lineSeparator(), "");
		return new String[] {eth0Ip, wlan0Ip, tap0Ip};
	}
}
