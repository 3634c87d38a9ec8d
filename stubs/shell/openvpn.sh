#!/bin/bash
# Stand-in (bouchon) de openvpn.sh du boîtier : les fichiers sont copiés pour de vrai dans le dossier OpenVPN
# (réglage VISION_DIR_OPENVPN, /etc/openvpn par défaut) ; le service est un état conservé dans etat-appareil.
. "$(dirname "$0")/commun.sh"
DIR_OPENVPN="${VISION_DIR_OPENVPN:-/etc/openvpn}"

case "$1" in
	remplacement)
		mkdir -p "$DIR_OPENVPN"
		cp "$2" "$DIR_OPENVPN/$3" ;;
	stopOpenVpn)
		ecrit_etat openvpn arrete ;;
	demarreOpenVpn)
		ecrit_etat openvpn demarre ;;
esac
