/*
 * Runs shell commands through bash -c and holds, as public constants, the command strings that
 * callers pass in. run starts a process and returns at once without reading its output.
 * runAvecResultat waits for the process to end, then returns its standard output, or null if
 * starting or waiting fails. Both methods prefix sudo when root is true and print the command
 * first.
 */
package com.telroren.logipolVision.traitement;

import com.telroren.logipolVision.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LinuxCommande
{
	/**
	 * Ends with --app= so that the caller appends the address to open; nohup keeps the browser
	 * alive after the launching shell exits.
	 */
	public static final String LANCE_NAV = "DISPLAY=:0 nohup chromium-browser --kiosk --disable-restore-session-state --disable-features=TranslateUI --disable-session-crashed-bubble --check-for-update-interval=1 --simulate-critical-update --user-data-dir=/home/pi/chromium-user-dir --disable-web-security --app=";
	public static final String READ_BLUETOOTH_SERVICE = "cat /etc/systemd/system/bluetooth.target.wants/bluetooth.service";
	/**
	 * Appends " -C" to the end of the line that launches bluetoothd in the unit file; systemd
	 * picks up the edit only after RESTART_DAEMON.
	 */
	public static final String SET_BLUETOOTH_SERVICE_CONF = "sed -i '/ExecStart=\\/usr\\/lib\\/bluetooth\\/bluetoothd/ s/$/ -C/' /etc/systemd/system/bluetooth.target.wants/bluetooth.service";
	public static final String RESTART_DAEMON = "systemctl daemon-reload";
	public static final String RESTART_BLUETOOTH = "systemctl restart bluetooth";
	public static final String SET_PERMISSION_SDP = "chmod 777 /var/run/sdp";
	public static final String IS_DATE_AUTO_SYNCHRO = "timedatectl status | grep 'System clock synchronized:' | awk '{print $4}'";
	public static final String CHECK_SYNCHRO_DATE = "timedatectl status | grep 'NTP service:' | awk '{print $3}'";
	/**
	 * timedatectl set-ntp needs a true or false argument, which this string lacks, so the caller
	 * must append it.
	 */
	public static final String SET_DATE_AUTO = "timedatectl set-ntp";
	public static final String GET_ADRESSE_MAC = "cat /sys/class/net/eth0/address";
	/**
	 * The trailing space in 'inet ' skips inet6 lines, and awk's second field is the IPv4 address.
	 */
	public static final String GET_IP_VPN = "ifconfig tap0 | grep 'inet ' | awk '{print $2}'";
	public static final String GET_IP_WIFI = "ifconfig wlan0 | grep 'inet ' | awk '{print $2}'";
	public static final String GET_IP_ETHERNET = "ifconfig eth0 | grep 'inet ' | awk '{print $2}'";
	public static final String ACTIVE_WIFI = "rfkill unblock wifi";
	public static final String DESACTIVE_WIFI = "rfkill block wifi";
	/**
	 * An empty pattern makes grep print every line of the carrier file, and -s hides read errors,
	 * so a missing file yields empty text instead of error output.
	 */
	public static final String WIFI_ACTIF = "grep -s \"\" /sys/class/net/wlan0/carrier";
	public static final String ETHERNET_ACTIF = "grep -s \"\" /sys/class/net/eth0/carrier";
	public static final String GET_WIFI_CONNECTE = "iwgetid -r";
	public static final String GET_WIFIS_PROCHES = "iwlist wlan0 scan|grep 'SSID\\|Encryption'";
	public static final String KILL_CHROMIUM = "pkill chromium";
	/**
	 * The trailing & backgrounds the script so the shell returns at once, and its output is
	 * appended to majVision.logs in the working directory.
	 */
	public static final String RUN_SHELL_MAJ = "sh " + Constants.DIR_SHELL +"/maj.sh" + " >> majVision.logs &";
	public static final String COPY = "cp";
	public static final String START_OPENVPN = "systemctl start openvpn.service";
	public static final String STOP_OPENVPN = "systemctl stop openvpn.service";
	public static final String REBOOT = "reboot &";
	public static final String SHUTDOWN = "shutdown -h now &";
	
	// Exécute une commande linux sans renvoyer de retour
	public static void run(String commande, boolean root)
	{
		if(root)
		{
			commande = "sudo " + commande;
		}
		
		try
		{
			System.out.println("Exécution commande Linux : " + commande);
			// The returned Process is not kept, so the command runs on its own and its exit status
			// is never checked.
			ProcessBuilder pb = new ProcessBuilder("bash","-c",commande);
			pb.start();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public static String runAvecResultat(String commande, boolean root)
	{
		String retour = null;
		
		if(root)
		{
			commande = "sudo " + commande;
		}
		
		try
		{
			System.out.println("Exécution commande Linux : " + commande);
			ProcessBuilder pb = new ProcessBuilder("bash","-c",commande);
			Process proc = pb.start();
			// Output is read only after the process has exited, so this call blocks for the
			// command's full duration.
			proc.waitFor();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			 // read the output from the command
			String s = null;
			StringBuffer sb = new StringBuffer();
			while ((s = stdInput.readLine()) != null)
			{
				// Lines are joined with "\n" whatever the platform; callers strip them with
				// System.lineSeparator().
				sb.append(s).append("\n");
			}
			retour = sb.toString();
		}
		catch (IOException | InterruptedException e1)
		{
			e1.printStackTrace();
		}
		// String.valueOf logs "null" when the command failed, instead of throwing.
		System.out.println("réponse : " + String.valueOf(retour).replace(System.lineSeparator(), ""));	// Pour nettoyer les logs
		return retour;
	}

}
