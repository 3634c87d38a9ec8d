#!/bin/bash
# Stand-in (bouchon) de bluetooth.sh du boîtier : le nom Bluetooth est conservé dans etat-appareil.
. "$(dirname "$0")/commun.sh"

case "$1" in
	setNom)
		ecrit_etat nomBluetooth "$2" ;;
esac
