#!/bin/bash
# Démarre un programme de Logipol Vision sur cette machine, avec les stand-ins de stubs/.
# Usage : ./demarre.sh vision | pc | testserveur
# Réglages (variables d'environnement) :
#   VISION_HOME     user.home du programme (défaut : $HOME) ; la racine Vision est $VISION_HOME/logipolWeb
#   VISION_DONNEES  dossier de données du serveur stand-in (défaut : <racine>/serveur, copie de stubs/exemple)
#   PORT_SERVEUR    port du serveur stand-in (défaut : 8380)
#   PORT_EMU        port du registre RMI de l'émulateur Bluetooth (défaut : 8390)
#   URL_TEST_RESEAU adresse du test de connexion (défaut : le serveur stand-in)
set -e
cd "$(dirname "$0")"
PROJET=$(pwd)

case "$1" in
	vision) CLASSE=com.telroren.logipolVision.VisionLauncher ;;
	pc) CLASSE=com.telroren.logipolVision.VisionPcLauncher ;;
	testserveur) CLASSE=com.telroren.logipolVision.tests.TestServeur ;;
	*) echo "Usage : $0 vision | pc | testserveur"; exit 1 ;;
esac

VISION_HOME=${VISION_HOME:-$HOME}
RACINE=$VISION_HOME/logipolWeb
PORT_SERVEUR=${PORT_SERVEUR:-8380}
PORT_EMU=${PORT_EMU:-8390}
URL_SERVEUR=http://127.0.0.1:$PORT_SERVEUR
URL_TEST_RESEAU=${URL_TEST_RESEAU:-$URL_SERVEUR/checkVersion}

# Construction : classes et dépendances (target/classes, target/lib)
mvn -q -DskipTests package

# Bibliothèques npm des vues
if [ ! -d target/npm/node_modules/leaflet-easyprint ]; then
	npm install --prefix target/npm --no-save --no-audit --no-fund jquery@3.8.0 leaflet@1.9.4 jQuery.print@1.5.1 leaflet-easyprint@2.1.9
fi

# Installation des vues et des scripts du boîtier dans la racine Vision
mkdir -p "$RACINE/vision/shell" "$RACINE/vision/js/leaflet/easyPrint"
cp -r vision/. "$RACINE/vision/"
cp -p stubs/shell/*.sh "$RACINE/vision/shell/"
NPM=target/npm/node_modules
cp $NPM/jquery/dist/jquery.js "$RACINE/vision/js/"
cp -r $NPM/leaflet/dist/. "$RACINE/vision/js/leaflet/"
cp $NPM/jQuery.print/jQuery.print.js "$RACINE/vision/js/leaflet/easyPrint/"
cp $NPM/leaflet-easyprint/dist/bundle.js "$RACINE/vision/js/leaflet/easyPrint/leaflet.easyPrint.js"

# Données du serveur stand-in
if [ -z "$VISION_DONNEES" ]; then
	VISION_DONNEES=$RACINE/serveur
	[ -d "$VISION_DONNEES" ] || cp -r stubs/exemple "$VISION_DONNEES"
fi

# À l'arrêt : le programme d'abord, puis les stand-ins (hors du groupe de processus, ils ne reçoivent pas Ctrl-C)
PIDS=""
PROGRAMME=""
arrete() {
	set +e
	trap - EXIT INT TERM
	[ -n "$PROGRAMME" ] && kill $PROGRAMME 2>/dev/null && wait $PROGRAMME
	kill $PIDS 2>/dev/null
	exit
}
trap arrete EXIT INT TERM
setsid java stubs/ServeurLogipol.java "$PORT_SERVEUR" "$VISION_DONNEES" &
PIDS="$PIDS $!"
setsid java -cp "target/lib/*" com.intel.bluetooth.emu.EmuServer --port "$PORT_EMU" &
PIDS="$PIDS $!"
sleep 3

LANCEUR=""
if [ "$1" = pc ] && [ -z "$DISPLAY" ]; then
	LANCEUR="xvfb-run -a"
fi
$LANCEUR java -Duser.home="$VISION_HOME" \
	-Dvision.urlServeur="$URL_SERVEUR" \
	-Dvision.urlTestReseau="$URL_TEST_RESEAU" \
	-Dvision.ipTestServeur=127.0.0.1 \
	-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$PORT_EMU" \
	-cp "target/classes:target/lib/*" $CLASSE &
PROGRAMME=$!
wait $PROGRAMME
