/*
 * Holds the full detail of one site: its name, description, address and contact strings, position,
 * logo, a list of accessibility entries that starts empty, rating figures, and flags for
 * assistance requests, rating, logo and promotion.
 */
package com.alvivia.alvivia.core.models;

import java.util.ArrayList;

public class SiteDetail {
	public long key;
	public long category;
	public long subcategory;
	public String name;
	public String description;
	public String address;
	public String postcode;
	public String contactname;
	public String contactemail;
	public String contacttelephone;
	public String logoimageurl;
	public double lat;
	public double lng;
	public ArrayList<Accessibility> accessibility;
	public boolean assistancerequests;
	public boolean canRate;
	public int averageRating;
	public int numberOfRatings;
	public boolean haslogoimage;
	public boolean hasPromotion;
	public String promotionDetails;
	
	public SiteDetail () {
		this.accessibility = new ArrayList<Accessibility>();
	}
}
