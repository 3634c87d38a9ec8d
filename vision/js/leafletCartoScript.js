/*
 * Cartes des portlets CARTO_OBJS (.vision-carto) : les objets de cartoObjets.json (activités, MC, OTV, FPS, PV,
 * véhicules abusifs),
 * chacun dans la couleur de son type. Utilise creeCarteVision de leafletScript.js.
 */

var couleursObjetsVision = { activite: "couleurActivite", mc: "couleurMC", otv: "couleurOTV", fps: "couleurFPS", pv: "couleurPV", abusif: "couleurAbusifs" };

$(".vision-carto").each(function() {
	var vision = creeCarteVision(this);
	var rafraichit = function() {
		chargeJsonVision("cartoObjets.json", function(objets) {
			dessinePointsVision(vision, objets, function(objet) {
				return vision.reglages[couleursObjetsVision[objet.objetType]];
			}, function() { return null; });
		});
	};
	rafraichit();
	setInterval(rafraichit, vision.reglages.delaiRafraichissement * 1000);
});
