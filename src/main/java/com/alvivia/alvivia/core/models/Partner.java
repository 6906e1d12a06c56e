/*
 * Holds a partner's key, name, logo, two links, and home and app flags.
 */
package com.alvivia.alvivia.core.models;

public class Partner {
	public boolean home;
	public boolean app;
	public long key;
	public String name;
	public String logo;
	public String link1;
	public String link2;
	
	public Partner () {
		
	}
}
