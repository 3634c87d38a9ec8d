package com.telroren.logipolVision.communication;

/**
 * Erreur lors de l'exécution d'une commande sur le serveur Logipol
 */
@SuppressWarnings("serial")
public class CommandeException extends Exception {

	public CommandeException(String message) {
		super(message);
	}

}
