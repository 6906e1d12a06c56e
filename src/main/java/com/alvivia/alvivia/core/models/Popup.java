/*
 * Holds a success code with a header and a message text.
 */
package com.alvivia.alvivia.core.models;

public class Popup {
	public int success;
	public String header;
	public String msg;

	public Popup () {

	}
}
