#!/bin/bash
# Stand-in (bouchon) de network.sh du boîtier : réseau filaire, Wi-Fi et VPN.
# Les valeurs viennent de cette machine ou des réglages ; le Wi-Fi est un état conservé dans etat-appareil.
# Il ne touche jamais au réseau de la machine.
. "$(dirname "$0")/commun.sh"

# Première interface réseau autre que lo
INTERFACE=$(ls /sys/class/net 2>/dev/null | grep -v '^lo$' | head -n 1)

case "$1" in
	getAdresseMac)
		echo "${VISION_MAC:-$(cat /sys/class/net/$INTERFACE/address 2>/dev/null || echo 00:00:00:00:00:01)}" ;;
	ethernetActif)
		if [ "$(cat /sys/class/net/$INTERFACE/carrier 2>/dev/null)" = 1 ]; then echo 1; else echo 0; fi ;;
	getIpEthernet)
		ip -4 -o addr show dev "$INTERFACE" 2>/dev/null | awk '{print $4}' | cut -d/ -f1 | head -n 1 ;;
	getIpVpn)
		echo "${VISION_IP_VPN:-127.0.0.1}" ;;
	wifiActif)
		[ "$(lit_etat wifi off)" = on ] && echo 1 ;;
	getIpWifi)
		[ "$(lit_etat wifi off)" = on ] && echo "$VISION_IP_WIFI" ;;
	getWifiConnecte)
		lit_etat ssid "" ;;
	getWifisProches)
		# paires au format iwlist : Encryption key, puis ESSID
		for wifi in ${VISION_WIFIS_PROCHES:-Logipol-Bureau:on Logipol-Invites:off}; do
			echo "                    Encryption key:${wifi##*:}"
			echo "                    ESSID:\"${wifi%:*}\""
		done ;;
	setWifi)
		ecrit_etat ssid "$2"
		ecrit_etat wifi on
		echo OK ;;
	activeWifi)
		ecrit_etat wifi on ;;
	desactiveWifi)
		ecrit_etat wifi off ;;
	monteCarteWifi)
		;;
esac
