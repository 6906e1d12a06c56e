/*
 * Holds a site ID and its rank as plain public fields.
 */
package com.alvivia.alvivia.core.models;

public class Favourite {
	public long siteID;
	public int rank;
	
	public Favourite () {
		
	}
}
