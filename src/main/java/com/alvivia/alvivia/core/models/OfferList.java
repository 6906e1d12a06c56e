/*
 * Holds offers read from the JSON field promotions, empty at first, and an ID read from ticks.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OfferList {
	@SerializedName("ticks") public long ID;
	@SerializedName("promotions") public ArrayList<Offer> offers;
	public OfferList () {
		this.offers = new ArrayList<Offer>();
	}
}
