/*
 * Holds favourites read as numbers from the JSON field list, an ID read from ticks, and a success
 * code.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FavouriteList {
	@SerializedName("ticks") public long ID;
	public int success;
	@SerializedName("list") public ArrayList<Number> favourites;

	public FavouriteList () {
		this.favourites = new ArrayList<Number>();
	}
}
