#!/bin/bash
# Stand-in (bouchon) de maj.sh du boîtier : la mise à jour (work/update.zip) n'est pas installée, l'appel est écrit au journal.
. "$(dirname "$0")/commun.sh"
