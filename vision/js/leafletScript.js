/*
 * Cartes des portlets CARTO (.vision-map) : fond de carte et limites de la commune (cartoCommune.json),
 * position des trackers (cartoTrackers.json). Les réglages viennent du bloc caché vision_<id>_data.
 * creeCarteVision et chargeJsonVision servent aussi à leafletCartoScript.js.
 */

function chargeJsonVision(fichier, traitement) {
	$.ajax({ url: fichier, dataType: "json", cache: false }).done(traitement);
}

function creeCarteVision(element) {
	var reglages = JSON.parse(document.getElementById("vision_" + element.id + "_data").textContent);
	var carte = L.map(element.id);
	L.tileLayer(reglages.tilleServeur, { attribution: reglages.osmCopyright }).addTo(carte);
	var limites = L.latLngBounds([reglages.dMinY, reglages.dMinX], [reglages.dMaxY, reglages.dMaxX]);
	if (reglages.autoZoom) {
		carte.fitBounds(limites);
	} else {
		carte.setView(limites.getCenter(), reglages.zoom);
	}
	return { carte: carte, reglages: reglages, calque: L.layerGroup().addTo(carte) };
}

// Dessine les points d'une FeatureCollection dans le calque de la carte
function dessinePointsVision(vision, json, couleur, libelle) {
	vision.calque.clearLayers();
	(json.features || []).forEach(function(objet) {
		var c = objet.geometry.coordinates;
		var point = L.circleMarker([c[1], c[0]], { radius: vision.reglages.taillePoints, color: couleur(objet), fillOpacity: 0.8 });
		if (libelle(objet) && vision.carte.getZoom() >= vision.reglages.zoomLimiteLabels) {
			point.bindTooltip(libelle(objet), { permanent: true });
		}
		vision.calque.addLayer(point);
	});
}

$(".vision-map").each(function() {
	var vision = creeCarteVision(this);
	chargeJsonVision("cartoCommune.json", function(commune) {
		if (commune.contour) {
			L.geoJSON(commune.contour, { style: { fill: false } }).addTo(vision.carte);
		}
	});
	var rafraichit = function() {
		chargeJsonVision("cartoTrackers.json", function(trackers) {
			dessinePointsVision(vision, trackers, function() { return "#00468c"; }, function(tracker) {
				return vision.reglages.afficheLabels && tracker.properties ? tracker.properties.nom : null;
			});
		});
	};
	rafraichit();
	setInterval(rafraichit, vision.reglages.delaiRafraichissement * 1000);
});
