/*
 * Records every uncaught throwable as a stack-trace file in the logs directory, then opens an
 * error page in the kiosk browser through a shell script. After that it passes the throwable on to
 * the handler that was the default when this instance was built. The error page comes from
 * VisionToolkit.genereHtmlErreur.
 */
package com.telroren.logipolVision.util;

import com.telroren.logipolVision.Constants;
import com.telroren.logipolVision.traitement.LinuxCommande;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Logs les exceptions. Sensé trouver tous les crash de l'application
 *
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

     // next (default) handler
    private Thread.UncaughtExceptionHandler defaultUEH;


    /**
     * Reads the current default once. Registering this instance as default afterwards keeps the
     * earlier handler as the next one in the chain.
     */
    public CustomExceptionHandler() {
        this.defaultUEH= Thread.getDefaultUncaughtExceptionHandler();

    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
          // Prints the full trace, including any causes, into a string so it can be written as one
          // file.
          Writer stringBuffSync = new StringWriter();
       PrintWriter printWriter = new PrintWriter(stringBuffSync);
       e.printStackTrace(printWriter);
       String stacktrace = stringBuffSync.toString();
       printWriter.close();

       // The file is written before delegating, so the trace is kept whatever the next handler
       // does.
       writeToFile(stacktrace);

        // Aucun gestionnaire par défaut au démarrage : la trace est déjà dans le log
        if (defaultUEH != null) defaultUEH.uncaughtException(t, e);
    }

    /**
     * Creates the logs directory if it is absent and writes one file per crash, named
     * crash_vision_<millis>.log. It then builds and shows the error page. Any exception here is
     * only printed, so the handler itself never throws.
     */
    private void writeToFile(String currentStacktrace) {
        try {
            File dir = new File(Constants.DIR_LOGS);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String filename = "crash_vision_" + System.currentTimeMillis() + ".log";
            File reportFile = new File(dir, filename);
            FileWriter fileWriter = new FileWriter(reportFile);
            fileWriter.append(currentStacktrace);
            fileWriter.flush();
            fileWriter.close();

            // affiche la page d'erreur dans le navigateur en mode kiosque
            LinuxCommande.runScript("environement.sh", "lanceNav", "file://"+ VisionToolkit.genereHtmlErreur(ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_CRASH_JAVA)).getAbsolutePath());
        } catch (Exception e) {
            // Only the message is printed, because throwing from inside the uncaught-exception
            // handler would lose the original crash report.
            System.out.println("ExceptionHandler " + e.getMessage());

        }
    }
}
