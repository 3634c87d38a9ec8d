/*
 * Reads a JSON configuration into titles, a colour object and a list of Page objects, then renders
 * the pages two ways: as concatenated HTML and as a nested array literal describing each page's
 * grid. The constructor fills everything through init, so both renderers see the loaded pages.
 */
package com.telroren.logipolVision.objets;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisionConfig
{
	private String leftTitre;
	private String rightTitre;
	private String footerTitre;
	private JSONObject jCouleurs;
	private List<Page> listPages = new ArrayList<Page>();
	
	public VisionConfig(JSONObject jConfig)
	{
		init(jConfig);
	}
	
	private void init(JSONObject jConfig)
	{
		// A missing leftTitle gives "LogipolVision" and a missing rightTitle gives an empty
		// string; footer uses optString's own empty default, while jCouleurs stays null when
		// "couleurs" is absent or not an object.
		this.leftTitre = jConfig.optString("leftTitle", "LogipolVision");
		rightTitre = jConfig.optString("rightTitle", "");
		footerTitre = jConfig.optString("footer");
		jCouleurs = jConfig.optJSONObject("couleurs");
		// Without "pages" the list stays empty; when present, getJSONArray throws if it is not an
		// array, and each element must be an object.
		if(jConfig.has("pages"))
		{
			JSONArray jPages = jConfig.getJSONArray("pages");
			for(int i = 0; i < jPages.length(); i++)
			{
				JSONObject jPage = jPages.getJSONObject(i);
				listPages.add(new Page(jPage));
			}
		}
	}
	
	public StringBuffer getGrilleHtml()
	{
		StringBuffer sb = new StringBuffer();
		for(Page page : listPages)
		{
			sb.append(page.getPageHtml());
		}
		return sb;
	}
	
	/**
	 * Produces text shaped like [[id,cols,rows,delay,[[id,col,row,w,h,refresh],...]],...] with
	 * ",\n" after every entry; since that separator is two characters long, deleting the last two
	 * removes only the trailing one.
	 */
	public String getDataAffichage()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for(Page page : listPages)
		{
			sb.append("[");
			sb.append(page.getId()).append(",");
			sb.append(page.getNbColonnes()).append(",");
			sb.append(page.getNbLignes()).append(",");
			sb.append(page.getDelaiAffichage()).append(",");
			sb.append("[");
			for(GridItem item : page.getListeGridItems())
			{
				sb.append("[");
				sb.append(item.getId()).append(",");
				sb.append(item.getColonne()).append(",");
				sb.append(item.getLigne()).append(",");
				sb.append(item.getLargeur()).append(",");
				sb.append(item.getHauteur()).append(",");
				sb.append(item.getDelaiRefresh());
				sb.append("]");
				sb.append(",\n");
			}
			// Retire le dernier séparateur, s'il y a des items
			if(!page.getListeGridItems().isEmpty()) sb.delete(sb.length() - 2, sb.length());
			sb.append("]");
			sb.append("],\n");
		}
		// Same two-character trim at page level; with no pages the result is "[]", and a page with
		// no items gives [[id,c,l,d,[]]].
		if(!listPages.isEmpty()) sb.delete(sb.length() - 2, sb.length());
		sb.append("]");
		return sb.toString();
	}

	public JSONObject getJCouleurs()
	{
		return jCouleurs;
	}

	public String getLeftTitre()
	{
		return leftTitre;
	}

	public String getRightTitre()
	{
		return rightTitre;
	}

	public String getFooterTitre()
	{
		return footerTitre;
	}
}
