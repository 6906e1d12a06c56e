/*
 * Holds a key and two texts, with mandatory, rank and login stored as ints.
 */
package com.alvivia.alvivia.core.models;

public class UserInfo {
	public String key;
	public String text;
	public String description;
	public int mandatory;
	public int rank;
	public int login;
			
	public UserInfo () {
		
	}
}
