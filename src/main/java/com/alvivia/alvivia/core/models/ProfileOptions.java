/*
 * Holds one profile option's key, text and rank.
 */
package com.alvivia.alvivia.core.models;

public class ProfileOptions {
	public long key;
	public String text;
	public int rank;
	
	public ProfileOptions () {
		
	}
}
