package com.telroren.logipolVision.objets;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Document rattaché à une MC
 */
@SuppressWarnings( "serial" )
public class Document implements Serializable {

    /** Id de l'objet associé */
    private String idObjet;
    /** Identifiant unique du document */
    private String id;
    /** Commentaires sur le document */
    private String commentaires;
    /** Nom du document */
    private String nom;

    /**
     * Constructeur
     * 
     * @param jPhoto
     *            un JSONObject
     * @param sauvegarde
     *            true si on sauvegarde le contenu du document / false sinon
     */
    public Document(JSONObject jPhoto, boolean sauvegarde) {
        if (jPhoto != null) {
            this.id = jPhoto.optString("id");
            this.nom = jPhoto.optString("nom");
            this.commentaires = jPhoto.optString("commentaires");
            // Stocker le contenu en cache
            if (sauvegarde) {
                Cache cache = new Cache();
                try {
                    cache.putDocument(this, jPhoto.optString("contenu"));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Document(String id) {
        this.id = id;
    }

    public Document(String id, String commentaires) {
        this.id = id;
        this.commentaires = commentaires;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getIdObjet() {
        return idObjet;
    }

    public String getNom() {
        return nom;
    }

    public String getCommentaires() {
        return commentaires;
    }

    public void setCommentaires(String commentaires) {
        this.commentaires = commentaires;
    }

    public String getId() {
        return id;
    }

}
