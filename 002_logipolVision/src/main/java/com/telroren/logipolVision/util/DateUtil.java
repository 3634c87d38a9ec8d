package com.telroren.logipolVision.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The shared SimpleDateFormat fields hold parse state, so every method that uses them is
 * synchronized. toStringDate builds its own format and needs no lock.
 */
public class DateUtil {

    /**
     * XXX accepts either "Z" or an offset with a colon, such as "+01:00".
     */
    static SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    static SimpleDateFormat rfc3339_1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static SimpleDateFormat rfc3339_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sss");

                /**
                 * Converti une et transforme la chaine en date
                 *
                 * @param pChaine chaine a convertir
                 * @return la date ou null si la chaine est vide ou null
                 */
                public static synchronized Date getDate(final String pChaine) {

                    // Null, empty and unparseable strings all give null. Only a parse failure
                    // prints a trace.
                    if(pChaine != null && !"".equals(pChaine)) {

                        try {
                           Date date = rfc3339.parse(pChaine);
                            return date;

                        } catch(ParseException pe) {
                            pe.printStackTrace();
                        }
                    }

                    return null;
                }


    /**
     * Converti une et transforme la chaine en date
     *
     * @param pChaine chaine a convertir
     * @return la date ou null si la chaine est vide ou null
     */
    public static synchronized Date getDateSeconde(final String pChaine) {

        if(pChaine != null && !"".equals(pChaine)) {

            try {
                Date date = rfc3339_1.parse(pChaine);
                return date;

            } catch(ParseException pe) {
                pe.printStackTrace();
            }
        }

        return null;
    }

                /**
                 * Converti le date en sring dans la timeZon
                 *
                 * @param date date
                 * @param tz timeZone
                 * @return
                 */
                public static String toStringDate(final Date date, final TimeZone tz) {
                    if (date == null) return null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

                    if (tz != null) {
                        sdf.setTimeZone(tz);
                    }

                    String retour = sdf.format(date);

                    return retour;
                }


                /**
                 * Transforme la string en date
                 *
                 * @param sDate
                 * @return date
                 */
                public static synchronized Date toDate(final String sDate) {
                    if (sDate == null) return null;

                    try {
                        return rfc3339.parse(sDate);
                    } catch (ParseException e) {
                        // Unlike getDate, an empty string also ends here and gives null, with
                        // nothing printed.
                        return null;
                    }
                }


    /**
     * Transforme la string en date
     *
     * @param sDate
     * @return date
     */
    public static synchronized Date toDateZ(final String sDate) {
        if (sDate == null) return null;
        String ss = sDate;
        // Without a trailing "Z", the text is read in the JVM default time zone.
        SimpleDateFormat sdf = rfc3339_2;

        if(ss.endsWith("Z")) {
            ss = ss.substring(0, ss.length()-1);
            // le 'Z' designe l'heure UTC
            sdf = (SimpleDateFormat) rfc3339_2.clone();
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        try {
            return sdf.parse(ss);
        } catch (ParseException e) {
            return null;
        }
    }


    /**
     * Retourne vrai si la différence entre la date distante et la date locale est supérieur à la tolerance
     * @param dateDistante date venant d'un serveur
     * @param dateLocale date local
     * @param iTolereInf difference inf en dehors de la quelle la date est differente
     * @param iTolereSup difference max en dehors de la quelle la date est differente
     * @return vrai si la date est differente
     */
    public static boolean isDateDifferente(final Date dateDistante, final Date dateLocale, final int iTolereInf, final int iTolereSup) {

        // Both bounds are inclusive, and iTolereInf is added as given, so it is normally negative.
        // With -5 and 5, a remote date within five minutes either side of the local one gives
        // false. Null dates throw.
        Date toleranceInf = ajouteMinutes(dateLocale, iTolereInf);
        Date toleranceSup = ajouteMinutes(dateLocale, iTolereSup);

        if(dateDistante.before(toleranceInf) || dateDistante.after(toleranceSup)) {
            return true;
        }

        return false;
    }


    /**
     * Ajouter une duree a une date donnee
     *
     * @param date Date
     * @param minutes Minutes
     * @return nouvelle date avec le delai ajoute
     */
    public static Date ajouteMinutes(final Date date, final int minutes) {
        // Adding minutes moves the instant by exactly that many minutes.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);

        return cal.getTime();
    }



    /**
     * Parse une date au format RFC3339
     *
     * @param pdateString
     * @return une Date
     */
    public static synchronized Date parseRFC3339Date(final String pdateString) {
        // Surrounding spaces are ignored. A blank or null string gives null.
        String dateString = pdateString;
        if (dateString != null) {
            dateString = dateString.trim();

            if ("".equals(dateString)) {
                dateString = null;
            }
        }

        if (dateString == null) {
            return null;
        }

        Date d = null;
        try {
            if (dateString.endsWith("Z")) {
                try {
                    // The literal Z is only valid with the zone forced to UTC.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    s.setTimeZone(TimeZone.getTimeZone("UTC"));
                    d = s.parse(dateString);
                } catch (ParseException pe) {
                    // Only the first three fraction digits are kept, so ".123456Z" becomes ".123Z"
                    // and lenient SSSSSS reads 123 milliseconds.
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.getDefault());
                    s.setTimeZone(TimeZone.getTimeZone("UTC"));
                    s.setLenient(true);
                    // les fractions au-dela des millisecondes sont ignorees
                    d = s.parse(dateString.replaceFirst("(\\.[0-9]{3})[0-9]+", "$1"));
                }
            } else {
                String firstPart = null;
                String secondPart = null;

                // The offset starts at the last '+' if there is one, otherwise at the last '-'. So
                // "-05:00" is found even though the date part also contains '-'.
                if (dateString.lastIndexOf('+') == -1) {
                    int iPart = dateString.lastIndexOf('-');
                    if (iPart != -1) {
                        firstPart = dateString.substring(0, iPart);
                        secondPart = dateString.substring(iPart);
                    } else {
                        System.out.println("FpsToolkit.parseRFC3339Date() (-) " + dateString);
                    }
                } else {
                    int iPart = dateString.lastIndexOf('+');
                    if (iPart != -1) {
                        firstPart = dateString.substring(0, iPart);
                        secondPart = dateString.substring(iPart);
                    } else {
                        System.out.println("FpsToolkit.parseRFC3339Date() (+) " + dateString);
                    }
                }

                // supprime le ':' du decalage horaire (+01:00 -> +0100)
                secondPart = secondPart.substring(0, secondPart.indexOf(':')) + secondPart.substring(secondPart.indexOf(':') + 1);
                dateString = firstPart + secondPart;

                // Pattern Z expects "+0100", which is why the colon was removed.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

                try {
                    d = s.parse(dateString);
                } catch (ParseException pe) {
                    // Same three-digit fraction trimming as the UTC case. Here the zone comes from
                    // the offset in the text.
                    s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", Locale.getDefault());
                    s.setLenient(true);
                    d = s.parse(dateString.replaceFirst("(\\.[0-9]{3})[0-9]+", "$1"));
                }
            }
        } catch (ParseException e) {
            // A parse failure is printed and null is returned.
            System.out.println("FpsToolkit.parseRFC3339Date()");
            System.out.println(e.getMessage());
        }

        return d;
    }


    /**
     * Compte le nombre de minutes en heure + minutes
     *
     * @param tempsEnMinutes
     * @return string contenant le nombre d'heure et de minutes
     */
    public static String getDureeEnHeureMinutes(int tempsEnMinutes) {
        // Zero gives an empty string rather than "0h00".
        if(tempsEnMinutes == 0) return "";

        // Example: 135 gives 2 hours and 15 minutes, so "2h15". 5 gives "0h05".
        int heures = tempsEnMinutes/60; // on recupere le nombre d'heure entier
        int minutes = tempsEnMinutes % 60; // on recupere les minutes


        // Zeros are prefixed and the last two characters kept, so minutes always show two digits.
        String sMinutes = "000"+minutes;
        sMinutes = sMinutes.substring(sMinutes.length()-2);

        return heures+"h"+sMinutes;
    }


    /**
     *  Ajouter une duree en jours a une date donnee
     *
     * @param date Date
     * @param jours nb de jours
     * @return nouvelle date avec le delai ajoute
     */
    public static Date ajouteJours(final Date date, final int jours) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.DATE keeps the local clock time, so across a daylight saving change one day can
        // be 23 or 25 hours.
        cal.add(Calendar.DATE, jours);

        return cal.getTime();
    }
}
