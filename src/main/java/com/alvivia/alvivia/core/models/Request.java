/*
 * Holds one request with its site's key, name, logo and position, the travel and request texts,
 * status, two date strings, a read flag, and its messages, which start empty.
 */
package com.alvivia.alvivia.core.models;

import java.util.ArrayList;

public class Request {
	public long key;
	public String dateCreated;
	public double siteLat;
	public double siteLng;
	public int siteKey;
	public String siteName;
	public String sitelogoimageurl;
	public String travelDetails;
	public String requestDetails;
	public int status;
	public String dateUpdated;
	public ArrayList<Message> messages;
	public boolean requestRead;
	
	public Request () {
		this.messages = new ArrayList<Message>();
	}
}
