#!/bin/bash
# Stand-in (bouchon) de environement.sh du boîtier : navigateur, date, fichiers système et infos du Raspberry Pi.
# Il ne lance aucun navigateur, ne redémarre ni n'éteint la machine et ne change pas l'heure : il l'écrit au journal.
. "$(dirname "$0")/commun.sh"

# info_cpu <libellé> <valeur de repli> : "libellé : valeur", depuis /proc/cpuinfo
info_cpu() {
	local v
	v=$(grep -m 1 "^$1" /proc/cpuinfo | cut -d: -f2- | sed 's/^ *//')
	echo "$1 : ${v:-$2}"
}

case "$1" in
	fichierExisteSystem)
		if [ -f "$2" ]; then echo true; else echo false; fi ;;
	removeSystem)
		rm -f "$2" ;;
	isDateAutoSynchro)
		if [ "$(lit_etat dateAuto true)" = true ]; then echo yes; else echo no; fi ;;
	checkSynchroDate)
		if [ "$(lit_etat dateAuto true)" = true ]; then echo active; else echo inactive; fi ;;
	setDateAuto)
		ecrit_etat dateAuto "$2" ;;
	setDate)
		ecrit_etat dateAuto false
		date -d "$2 $3" "+%d/%m/%Y %H:%M" ;;
	getRpiBogoMips)
		info_cpu BogoMIPS "${VISION_BOGOMIPS:-0}" ;;
	getRpiHardware)
		info_cpu Hardware "${VISION_HARDWARE:-$(uname -m)}" ;;
	getRpiModel)
		info_cpu Model "${VISION_MODELE:-$(uname -sr)}" ;;
	getRpiSerial)
		info_cpu Serial "${VISION_SERIE:-$(head -c 16 /etc/machine-id 2>/dev/null)}" ;;
	lanceNav|killChromium|rafraichitNav|reboot|shutdown)
		;;
esac
