package com.telroren.logipolVision.util;

/**
 * Maps numeric error codes to a French title and message for display to the user.
 */
public class ListeCodesErreurs {

    /**
     * Codes run from 1000 upward, and getErreur compares them by value, so each field's current
     * value decides which branch matches.
     */
    public static int CODE_ERR_CONNEXION = 1000;
    public static int CODE_ECHEC_GENERE_PAGE = 1001;
    public static int CODE_INTERDIT_CONNEXION = 1002;
    public static int CODE_ERR_CONNEXION_SERVEUR = 1003;
    public static int CODE_ERR_RECUPERATION_DONNEES = 1004;
    public static int CODE_ERR_TERM_ID = 1005;
    public static int CODE_ERR_CRASH_JAVA = 1006;

    public static int CODE_ERR_RECUPERATION_RESSOURCE = 1004;

    /**
     * Tests the code against the fields in order and the first match wins; returns a two-element
     * array with the title at index 0 and the message with the code in parentheses at index 1,
     * e.g. 1002 gives "Connexion impossible" and "L'appareil n'est pas autorisé à se connecter
     * (1002)".
     */
    public static String[] getErreur(int codeErreur) {
        String titre;
        String erreur;

        if(codeErreur == CODE_ERR_CONNEXION) {
            titre = "Connexion internet indisponible";
            erreur = "Connectez un câble réseau à l'appareil LogipolVision ou installez l'application afin de configurer une connexion WIFI";
        } else if(codeErreur == CODE_ECHEC_GENERE_PAGE) {
            titre = "Une erreur s'est produite";
            erreur = "Impossible de générer la page web";
        }
        else if(codeErreur == CODE_INTERDIT_CONNEXION) {
            titre = "Connexion impossible";
            erreur = "L'appareil n'est pas autorisé à se connecter";
        }
        else if(codeErreur == CODE_ERR_CONNEXION_SERVEUR) {
            titre = "Connexion impossible";
            erreur = "Le serveur Logipol est indisponible, veuillez réessayer ultérieurement";
        }
        else if(codeErreur == CODE_ERR_RECUPERATION_DONNEES) {
            titre = "Erreur lors de la récupération des données";
            erreur = "Le serveur Logipol est indisponible, veuillez réessayer ultérieurement";
        }
        else if(codeErreur == CODE_ERR_TERM_ID) {
            titre = "Erreur lors de l'initalisation des données";
            erreur = "Une erreur s'est produite lors de l'initialisation du produit, veuillez contacter le support technique Telroren";
        }
        else if(codeErreur == CODE_ERR_CRASH_JAVA) {
            titre = "Erreur logicielle";
            // This message embeds an HTML line break, so it only shows as two lines where the text
            // is rendered as HTML.
            erreur = "Le logiciel Vision a rencontré un problème et doit fermer. Veuillez redémarrer l'appareil.<br />Si le problème persiste, veuillez contacter le support technique Telroren";
        }
        else if(codeErreur == CODE_ERR_RECUPERATION_RESSOURCE) {
            titre = "Erreur lors de la récupération des données";
            erreur = "La ressource demandée est inaccessible";
        }
        else {
            titre = "Une erreur s'est produite";
            erreur = "Erreur";
        }

        // The code is appended to every message, including the fallback, so the user can report
        // which error occurred.
        return new String[] {titre, erreur+" ("+codeErreur+")"};
    }
}
