/*
 * Script principal de la page Vision (work/index.html).
 * La page définit espacePortlets, data et colors, puis appelle init().
 * data : [[idPage, nbColonnes, nbLignes, delaiAffichage, [[idItem, colonne, ligne, largeur, hauteur, delaiRefresh], ...]], ...]
 */

// Tableaux rafraichis depuis les fichiers data*.json du dossier work (écrits par les timers)
var tableauxVision = [
	[".mc_table.vision-liste", "dataMcListe.json"],
	[".mc_table.vision-mc-no-documents:not(.vision-liste)", "dataMcNoDocs.json"],
	[".mc_table:not(.vision-liste):not(.vision-mc-no-documents)", "dataMc.json"],
	[".activite_table.vision-liste", "dataActiviteListe.json"],
	[".activite_table:not(.vision-liste)", "dataActivite.json"],
	[".otv_table", "dataOtvListe.json"],
	[".pv_table", "dataPvListe.json"],
	[".fps_table", "dataFpsListe.json"],
	[".abusifs_table", "dataAbusifsListe.json"]
];

var pageCourante = -1;

function init() {
	appliqueCouleurs();

	for (var i = 0; i < data.length; i++) {
		var page = document.getElementById("page_logipol_" + data[i][0]);
		page.style.gridTemplateColumns = "repeat(" + data[i][1] + ", 1fr)";
		page.style.gridTemplateRows = "repeat(" + data[i][2] + ", 1fr)";
		page.style.gap = espacePortlets + "px";
		page.style.padding = espacePortlets + "px";

		var items = data[i][4];
		for (var j = 0; j < items.length; j++) {
			var item = document.getElementById("item_logipol_" + items[j][0]);
			item.style.gridColumn = items[j][1] + " / span " + items[j][3];
			item.style.gridRow = items[j][2] + " / span " + items[j][4];
		}
	}

	pageSuivante();
	horloge();
	setInterval(horloge, 1000);
	setInterval(rafraichitFooter, 10 * 1000);
	setInterval(rafraichitTableaux, 30 * 1000);
}

function appliqueCouleurs() {
	if (!colors) {
		return;
	}
	if (colors.header) {
		document.getElementById("header").style.backgroundColor = colors.header;
	}
	if (colors.footer) {
		document.getElementById("footer").style.backgroundColor = colors.footer;
	}
	if (colors.texte) {
		document.getElementById("header").style.color = colors.texte;
		document.getElementById("footer").style.color = colors.texte;
	}
	if (colors.fond) {
		document.body.style.backgroundColor = colors.fond;
	}
}

// Affiche une page à la fois, pendant son délai d'affichage
function pageSuivante() {
	if (data.length == 0) {
		return;
	}
	if (pageCourante >= 0) {
		document.getElementById("page_logipol_" + data[pageCourante][0]).style.display = "none";
	}
	pageCourante = (pageCourante + 1) % data.length;
	document.getElementById("page_logipol_" + data[pageCourante][0]).style.display = "grid";
	document.getElementById("vision-num-page").textContent = "Page " + (pageCourante + 1) + " / " + data.length;
	// Les cartes de la page recalculent leur taille
	window.dispatchEvent(new Event("resize"));
	setTimeout(pageSuivante, data[pageCourante][3] * 1000);
}

function horloge() {
	var maintenant = new Date();
	document.getElementById("horloge").textContent = maintenant.toLocaleDateString("fr-FR") + " " + maintenant.toLocaleTimeString("fr-FR");
}

// Le texte du pied de page peut être changé par le serveur (titreFooter.data)
function rafraichitFooter() {
	$.ajax({ url: "titreFooter.data", dataType: "text", cache: false }).done(function(texte) {
		$("#vision-footer-text").text(texte);
	});
}

function rafraichitTableaux() {
	tableauxVision.forEach(function(tableau) {
		var tables = $(tableau[0]);
		if (tables.length > 0) {
			$.ajax({ url: tableau[1], dataType: "json", cache: false }).done(function(json) {
				tables.html(json.data);
			});
		}
	});
}

// Recharge les iframes des portlets URL toutes les delaiRefresh secondes
function ajouteReloadIframe() {
	data.forEach(function(page) {
		page[4].forEach(function(item) {
			var iframe = $("#item_logipol_" + item[0] + " iframe");
			if (iframe.length > 0 && item[5] > 0) {
				setInterval(function() {
					iframe.attr("src", iframe.attr("src"));
				}, item[5] * 1000);
			}
		});
	});
}
