/*
 * Holds a partner list, empty at first, and an ID read from the JSON field ticks.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PartnerList {
	@SerializedName("ticks") public long ID;
	public ArrayList<Partner> partners;
	
	public PartnerList () {
		this.partners = new ArrayList<Partner>();
	}
}
