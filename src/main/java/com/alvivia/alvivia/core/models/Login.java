/*
 * Holds a success code, token, error string and a UserInfo list that starts empty.
 */
package com.alvivia.alvivia.core.models;

import java.util.ArrayList;

public class Login {
	public int success;
	public String token;
	public String error;
	public ArrayList<UserInfo> info;
	
	public Login () {
		this.info = new ArrayList<UserInfo>();
	}
}
