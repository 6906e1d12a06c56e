/*
 * Holds a sliding tab's name and description, both set once at construction.
 */
package com.alvivia.alvivia.core;

public class AMSlidingTabItem
{
    public String Name;
    public String Description;

    public AMSlidingTabItem( String name, String description )
    {
        Name = name;
        Description = description;
    }
}
