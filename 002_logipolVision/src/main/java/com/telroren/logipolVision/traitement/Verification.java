package com.telroren.logipolVision.traitement;

import com.telroren.logipolVision.Constants;

public class Verification
{
	public Verification()
	{
		// Liste des vérifications à faire. Pour le premier lancement, autant tout mettre
		if(verification_1(Constants.VERIFICATION_LEVEL))
		{
			Constants.VERIFICATION_LEVEL = 1;
		}
		// On l'enregistre en fin de méthode au cas où un crash pourrait être détecter dans les prochaines vérifications
		Constants.saveConfig();
	}
	
	/**
	 * 
	 * Exemple de vérification sur une version
	 * 
	 * @param level le level à tester
	 * @return true si c'est éligible pour cette vérification
	 */
	private boolean verification_1(long level)
	{
		boolean bOk = false;
		if(level == 0)
		{
			bOk = true;
		}
		return bOk;
	}
	
}
