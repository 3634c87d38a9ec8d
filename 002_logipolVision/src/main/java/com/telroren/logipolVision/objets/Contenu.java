/*
 * Declares the single method a display block uses to return its HTML fragment.
 */
package com.telroren.logipolVision.objets;

public interface Contenu {
    public String getHtml();

}
