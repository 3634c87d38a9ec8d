package com.telroren.logipolVision.util;

import java.util.Base64;

public class Base64Coder {

	/**
	 * Décode un texte base64 découpé en lignes
	 */
	public static byte[] decodeLines(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

}
