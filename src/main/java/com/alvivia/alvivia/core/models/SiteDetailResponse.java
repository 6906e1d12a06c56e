/*
 * Wraps one SiteDetail, which stays null until set, with an ID read from the JSON field ticks.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

public class SiteDetailResponse {
	@SerializedName("ticks") public long ID;
	public SiteDetail siteDetail;
	
	public SiteDetailResponse () {
		
	}
}
