#!/bin/bash
# Stand-in (bouchon) des scripts du boîtier Vision : partie commune, lue par chaque script.
# Racine Vision : le programme lance les scripts depuis <racine>/vision/shell.
RACINE=$(cd "$(dirname "$0")/../.." && pwd)
# Réglages facultatifs (VISION_DIR_OPENVPN, VISION_IP_VPN, ...) : variables d'environnement ou fichier appareil.conf
[ -f "$RACINE/appareil.conf" ] && . "$RACINE/appareil.conf"
JOURNAL="$RACINE/journal-appareil.txt"
ETAT="$RACINE/etat-appareil"

# Chaque appel est écrit au journal
echo "$(date '+%Y-%m-%d %H:%M:%S') $(basename "$0") $*" >> "$JOURNAL"

# lit_etat <cle> <defaut>
lit_etat() {
	local v
	v=$(grep -s "^$1=" "$ETAT" | tail -n 1 | cut -d= -f2-)
	echo "${v:-$2}"
}

# ecrit_etat <cle> <valeur>
ecrit_etat() {
	touch "$ETAT"
	grep -v "^$1=" "$ETAT" > "$ETAT.tmp"
	echo "$1=$2" >> "$ETAT.tmp"
	mv "$ETAT.tmp" "$ETAT"
}
