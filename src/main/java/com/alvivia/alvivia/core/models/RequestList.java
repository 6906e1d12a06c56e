/*
 * Holds requests, an empty list at first, with a success code, an unread count and an ID read from
 * ticks.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RequestList {
	@SerializedName("ticks") public long ID;
	public ArrayList<Request> requests;
	public int success;
	public int unread;
	
	public RequestList () {
		this.requests = new ArrayList<Request>();
	}
}
