/*
 * Builds a Contenu from a JSON object by dispatching on its "type" field, which defaults to "URL"
 * when absent. For the MC, ACTIVITE, OTV, PV and CARTO types it also sets the matching refresh
 * timer in TimersManager after constructing the content.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.traitement.TimersManager;

import org.json.JSONObject;

public class ContenuHelper {
	public static Contenu getContenu(JSONObject json){
		Contenu contenu;
		String type=json.optString("type", "URL");
		
		if(type.equals("URL")){
			contenu = new ContenuURL(json);
		}else if(type.equals("TEXTE")){
			contenu = new ContenuTexte(json);
		}else if(type.equals("IMAGE")){
			contenu = new ContenuImage(json);
		}else if(type.equals("MC")){
			contenu = new ContenuMC(json);
			TimersManager.setTimerRafraichitMC();
		}else if(type.equals("ACTIVITE")){
			contenu = new ContenuActivite(json);
			TimersManager.setTimerRafraichitActivite();
		}else if(type.equals("OTV")){
			contenu = new ContenuOTV(json);
			TimersManager.setTimerRafraichitOtv();
		}else if(type.equals("PV")){
			contenu = new ContenuPV(json);
			TimersManager.setTimerRafraichitPv();
		}else if(type.equals("CARTO")){
			contenu = new ContenuMap(json);
			TimersManager.setTimerRafraichitCarto();
		}else{
			// Any other type yields a text content with a fixed message rather than an exception.
			// This includes a differently cased name, since equals is case-sensitive.
			JSONObject jErreur = new JSONObject();
			jErreur.put("type", "TEXTE");
			jErreur.put("texte", "<p>"+"Aucun contenu"+"</p>");
			contenu = new ContenuTexte(jErreur);
		}
		
		return contenu;
	}
}
