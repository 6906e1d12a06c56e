/*
 * Holds a message key, text, manager string, create, sent and read date strings, and requestId.
 */
package com.alvivia.alvivia.core.models;

public class Message {
	public int key;
	public String text;
	public String manager;
	public String createDate;
	public String sentDate;
	public String readDate;
	public long requestId;
	
	public Message () {
		
	}
}
