/*
 * Holds a list of sites, empty at first, and an ID read from the JSON field ticks.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SiteList {
	@SerializedName("ticks") public long ID;
	public ArrayList<Site> sites;

	public SiteList () {
		this.sites = new ArrayList<Site>();
	}
}
