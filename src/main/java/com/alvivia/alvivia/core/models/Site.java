/*
 * Holds a site's key, category and subcategory numbers, name, lat/lng position and logo URL.
 */
package com.alvivia.alvivia.core.models;

public class Site {
	public long key;
	public int category;
	public int subcategory;
	public String name;
	public double lat;
	public double lng;
	public String logoimageurl;
	
	public Site () {
		
	}
}
