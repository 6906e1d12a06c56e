/*
 * Holds a list of categories, empty at first, and an ID read from the JSON field named ticks.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CategoryList {
	@SerializedName("ticks") public long ID;

	public ArrayList<Category> categories;
	public CategoryList () {
			this.categories = new ArrayList<Category>();
	}
}
