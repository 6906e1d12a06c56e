/*
 * Tree node where each category carries its own subcategories, which start as an empty list.
 */
package com.alvivia.alvivia.core.models;

import java.util.ArrayList;

public class Category {
	public long key;
	public String name;
	public String logo;
	public int rank;
	public ArrayList<Category> subcategories;
	
	public Category () {
		subcategories = new ArrayList<Category>();
	}
}
