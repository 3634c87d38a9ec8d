/*
 * Reads an image content from JSON and renders it as a div wrapping an img whose src is the
 * "image" string, preceded by a background-colour style unless bgTransparent is set.
 */
package com.telroren.logipolVision.objets;

import org.json.JSONObject;

public class ContenuImage implements Contenu{
	private String data;
	private String nomImage;
	private boolean bgTransparent;
	private String bgColor;
	
	public ContenuImage(JSONObject json){
		this.nomImage=json.optString("nomImage");
		data=json.optString("image");
		bgTransparent=json.optBoolean("bgTransparent", false);
		JSONObject jCouleurs=json.optJSONObject("couleurs");
		if(jCouleurs!=null){
			bgColor=jCouleurs.optString("bgColor");
		}
	}
	
	@Override
	public String getHtml() {
		StringBuffer sb=new StringBuffer();
		// A random suffix from 0 to 100000 gives this render its own id, so the style rule targets
		// only this div.
		String id = "image_item_"+Math.round(Math.random()*100000);
		
		if(!bgTransparent){
			sb.append("<style>\n");
			sb.append("#"+id+" { background-color : "+bgColor+"; }\n");
			sb.append("</style>\n");					
		}
		
		sb.append("<div id=\""+id+"\" class=\"vision-img-portlet\">\n");
		sb.append("<img src=\""+data+"\" />");
		sb.append("</div>\n");
		
		return sb.toString();
	}

}
