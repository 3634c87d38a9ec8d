/*
 * Holds one record parsed from JSON: ids, agent, terminal, address, optional location, date and
 * vehicle details, with read-only getters. Its ordering sorts records by date, newest first, with
 * undated records last.
 */
package com.telroren.logipolVision.objets;

import com.telroren.logipolVision.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FPS implements Comparable<FPS>
{
    private String id;
    private String identifiant;
    private String agent;
    private String terminal;
    private Adresse adresse;
    private Localisation localisation;
    private Date date;
    private String immatriculation;
    private String marque;
    
    public FPS (JSONObject json)
    {
        // The shared date format is cloned because SimpleDateFormat keeps mutable state and is not
        // safe to share across threads.
        SimpleDateFormat sdfFPS = (SimpleDateFormat) Constants.DATE_TIME_FORMAT_API_1.clone();
        
        id = json.optString("id");
        identifiant = json.optString("identifiant");
        agent = json.optString("agent");
        terminal = json.optString("terminal");
        
        try
        {
            // A missing key leaves date null, and an unparsable value also ends as null. Either
            // way compareTo places the record at the end.
            if (json.has("dateVerbalisation"))
            {
                date = sdfFPS.parse(json.optString("dateVerbalisation"));
            }
        } 
        catch (NumberFormatException | ParseException e)
        {
            date = null;
            e.printStackTrace();
        }
        
        // The address is always built, even when "adresse" is absent and optJSONObject hands over
        // null.
        adresse = new Adresse(json.optJSONObject("adresse"));
        
        // Without a "localisation" key, getLocalisation returns null.
        if (json.has("localisation"))
        {
            localisation = new Localisation(json.optJSONObject("localisation"), "lattitude", "longitude");
        }
        
        immatriculation = json.optString("immatriculation");
        marque = json.optString("marque");
    }

    /**
     * Compares the argument's date to this one, so a later date sorts first: of two dated records,
     * the more recent comes before the older. A dated record sorts before an undated one, and two
     * undated records are equal.
     */
    @Override
    public int compareTo(FPS fps) 
    {
        if(getDate() != null && fps.getDate() != null)
        {
            return fps.getDate().compareTo(getDate());
        }
        
        // Les forfaits sans date sont placés à la fin
        return getDate() != null ? -1 : (fps.getDate() != null ? 1 : 0);
    }
    
    public String getId() 
    {
        return id;
    }

    public String getIdentifiant() 
    {
        return identifiant;
    }

    public String getAgent() 
    {
        return agent;
    }

    public String getTerminal() 
    {
        return terminal;
    }

    public Adresse getAdresse() 
    {
        return adresse;
    }
    
    public Localisation getLocalisation() 
    {
        return localisation;
    }

    public Date getDate() 
    {
        return date;
    }
    
    public String getImmatriculation() 
    {
        return immatriculation;
    }
    
    public String getMarque() 
    {
        return marque;
    }
}
