/*
 * Holds an accessibility entry's description, logo and numeric key.
 */
package com.alvivia.alvivia.core.models;

public class Accessibility {
	public String description;
	public String logo;
	public long key;

	public Accessibility () {
		
	}

}
