/*
 * Models one home-menu entry: the action label, an icon given either as an int resource or as a
 * URL string, a hidden flag, and optional alternative spoken text. Constructors without an alt
 * argument leave alternativeSpeech blank.
 */
package com.alvivia.alvivia.model;

public class HomeMenuCell {

    public HomeMenuCell(String action, int icon, boolean hidden)
    {
        this.action = action;
        this.icon = icon;
        iconUrl = "";
        this.hidden = hidden;
        alternativeSpeech = "";
    }
    public HomeMenuCell(String action, String iconUrl, boolean hidden)
    {
        this.action = action;
        // A URL-based cell marks the int icon as unused with -1, so callers can tell which icon
        // form applies.
        this.icon = -1;
        this.iconUrl = iconUrl;
        this.hidden = hidden;
        this.alternativeSpeech = "";
    }

    /**
     * Same as the int-icon constructor, but supplies text to be spoken in place of the action
     * label.
     */
    public HomeMenuCell(String action, int icon, boolean hidden, String alt)
    {
        this.action = action;
        this.icon = icon;
        iconUrl = "";
        this.hidden = hidden;
        this.alternativeSpeech = alt;
    }
    public HomeMenuCell(String action, String iconUrl, boolean hidden, String alt)
    {
        this.action = action;
        this.icon = -1;
        this.iconUrl = iconUrl;
        this.hidden = hidden;
        this.alternativeSpeech = alt;
    }

    public int icon;
    public String iconUrl;
    public String action; //Action to be performed
    public boolean hidden; // Whether to display this item
    public String alternativeSpeech; // If not blank this is spoken instead of the action label
}
