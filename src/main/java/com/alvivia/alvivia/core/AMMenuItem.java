/*
 * Holds the data for one menu entry: a name, a description, an icon given either as a resource id
 * or as a URL, a hidden flag, a condition string and optional alternative speech text. Every
 * constructor sets Hidden to false and fills any field it does not take with a default.
 */
package com.alvivia.alvivia.core;

import com.alvivia.alvivia.AMConfig;

public class AMMenuItem
{
    public String Name;
    public String Description;
    /**
     * Resource id of the icon; -1 when the entry was built with an IconUrl instead.
     */
    public int Icon;
    public String IconUrl;
    public boolean Hidden;
    public String Condition;
    public String AlternativeSpeech;

    public AMMenuItem( String name, String description, int icon )
    {
        Name = name;
        Description = description;
        Icon = icon;
        IconUrl = "";
        Hidden = false;
        // With no condition given, the entry uses AMConfig.ALWAYS_ON.
        Condition = AMConfig.ALWAYS_ON;
        AlternativeSpeech = "";
    }

    public AMMenuItem( String name, String description, int icon, String condition )
    {
        Name = name;
        Description = description;
        Icon = icon;
        IconUrl = "";
        Hidden = false;
        Condition = condition;
        AlternativeSpeech = "";
    }

    public AMMenuItem( String name, String description, int icon, String condition, String alternativeSpeech )
    {
        Name = name;
        Description = description;
        Icon = icon;
        IconUrl = "";
        Hidden = false;
        Condition = condition;
        AlternativeSpeech = alternativeSpeech;
    }

    /**
     * URL-based constructors keep the URL in IconUrl and set Icon to -1.
     */
    public AMMenuItem( String name, String description, String iconUrl, String condition )
    {
        Name = name;
        Description = description;
        Icon = -1;
        IconUrl = iconUrl;
        Hidden = false;
        Condition = condition;
        AlternativeSpeech = "";
    }

    public AMMenuItem( String name, String description, String iconUrl, String condition, String alternativeSpeech )
    {
        Name = name;
        Description = description;
        Icon = -1;
        IconUrl = iconUrl;
        Hidden = false;
        Condition = condition;
        AlternativeSpeech = alternativeSpeech;
    }
}
