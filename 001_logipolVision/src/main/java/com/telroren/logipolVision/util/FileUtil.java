/*
 * Reads and writes whole files as UTF-8 text, with the JSON load and save built on the string
 * helpers.
 */
package com.telroren.logipolVision.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class FileUtil {

	public static JSONObject deserializeJSON(File file) throws IOException {
		return new JSONObject(getStringFromFile(file));
	}

	public static void serializeJSON(File file, JSONObject json) throws IOException {
		// String.valueOf writes a null json as the text "null" instead of throwing.
		setFile(file, String.valueOf(json));
	}

	public static String getStringFromFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void setFile(File file, byte[] contenu) throws IOException {
		// Files.write with no options creates the file, or truncates an existing one, before
		// writing.
		Files.write(file.toPath(), contenu);
	}

	public static void setFile(File file, String contenu) throws IOException {
		setFile(file, String.valueOf(contenu).getBytes(StandardCharsets.UTF_8));
	}

}
