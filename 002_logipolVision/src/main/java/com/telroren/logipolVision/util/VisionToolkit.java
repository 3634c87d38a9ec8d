/*
 * Gathers board hardware details from /proc/cpuinfo into JSON, writes an HTML error page into the
 * work directory, and decodes Base64 text. getRpiInfo runs four grep commands and keeps the text
 * after the first colon of each line. It also adds the network configuration and the software
 * version. genereHtmlErreur builds the whole page in memory and then writes it as UTF-8; the crash
 * handler opens the returned file in the browser. The methods are static and share no state.
 */
package com.telroren.logipolVision.util;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.traitement.LinuxCommande;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.json.JSONObject;

public class VisionToolkit {

    /**
     * Renvoi les données materielles d'un raspberry Pi
     *
     * @return un JSONObject contenant les données materielles
     */
    public static JSONObject getRpiInfo() {
        JSONObject jRetour = new JSONObject();

        // bogomips
        String bogoMips = LinuxCommande.runAvecResultat("grep -m 1 BogoMIPS /proc/cpuinfo", false);
        // When the line has no colon, indexOf returns -1 and +1 gives 0, so the whole line is
        // kept, trimmed. For example, "BogoMIPS\t: 38.40" becomes "38.40".
        bogoMips = bogoMips.substring(bogoMips.indexOf(":")+1).trim();
        jRetour.put("bogoMips", bogoMips);


        // Hardware
        String hardware = LinuxCommande.runAvecResultat("grep -m 1 Hardware /proc/cpuinfo", false);
        hardware = hardware.substring(hardware.indexOf(":")+1).trim();
        jRetour.put("hardware", hardware);

        // Model name
        String model = LinuxCommande.runAvecResultat("grep -m 1 Model /proc/cpuinfo", false);
        // grep matches "Model" anywhere in a line and is case-sensitive, so -m 1 keeps the first
        // such line.
        model = model.substring(model.indexOf(":")+1).trim();
        jRetour.put("model", model);

        // Serial
        String serial = LinuxCommande.runAvecResultat("grep -m 1 Serial /proc/cpuinfo", false);
        serial = serial.substring(serial.indexOf(":")+1).trim();
        jRetour.put("serial", serial);

        // NetworkConfig
        jRetour.put("network", Constants.NETWORK_CONFIG);

        // Version soft vision
        jRetour.put("visionSoftware", Constants.VERSION_VISION_TELROREN);

        return jRetour;
    }


    /**
     * Créé un fichier Html avec le message d'une erreur
     *
     * @param erreur String[]
     * @return file l'objet File créé
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public static File genereHtmlErreur(String[] erreur) throws FileNotFoundException, UnsupportedEncodingException {

        // The file name is fixed, so each call overwrites the previous error page.
        File file = new File(Constants.DIR_WORK+"/erreur.html");
        StringBuffer sbHtml = new StringBuffer();

        sbHtml.append("<!DOCTYPE html>\n");
        sbHtml.append("<html>\n");
        sbHtml.append("<head>\n");
        sbHtml.append("<meta charset=\"utf-8\" />\n");
        sbHtml.append("<title>LogipolVision</title>\n");
        sbHtml.append("<link rel=\"stylesheet\" href=\"../vision/css/global.css\" />\n");
        sbHtml.append("<link rel=\"stylesheet\" href=\"../vision/css/noNetworkStyle.css\" />\n");
        sbHtml.append("</head>\n");
        sbHtml.append("<body>\n");


        sbHtml.append("<div class=\"mainDivNoConf\">\n");

        sbHtml.append("<div>\n");
        // The erreur array needs at least two entries: index 0 is the title and index 1 is the
        // detail. Both are inserted into the markup exactly as given.
        sbHtml.append("<h2>"+erreur[0]+"</h2>\n");
        sbHtml.append("<h3>"+erreur[1]+"</h3>\n");
        sbHtml.append("</div>\n");

        sbHtml.append("<div>\n");
        sbHtml.append("<img src=\"../vision/images/qrCode.png\" alt=\"\">\n");
        sbHtml.append("</div>\n");

        sbHtml.append("</div>\n");

        sbHtml.append("<div class=\"erreur-footer\">\n");
        sbHtml.append("<span>Version : "+ Constants.VERSION_VISION_TELROREN+"</span>\n");
        sbHtml.append("</div>\n");

        sbHtml.append("</body>\n");
        sbHtml.append("</html>\n");

        // This creates or truncates the file but does not create DIR_WORK. It throws
        // FileNotFoundException if the directory is missing. The UTF-8 encoding matches the meta
        // charset.
        PrintWriter writer = new PrintWriter(file, "UTF-8");
        writer.println(sbHtml.toString());
        writer.close();

        return file;
    }


    /**
     * Converti une chaine base64 en byte array
     *
     * @param base64 base 64 string
     * @return byte[]
     */
    public static byte[] base64ToByteArray(String base64) {
        // The basic decoder rejects line breaks and characters outside the Base64 alphabet with
        // IllegalArgumentException.
        byte[] retour = Base64.getDecoder().decode(base64);

        return retour;
    }

}
