/*
 * Holds profile options, starting as an empty list, and an ID read from the JSON field ticks.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProfileOptionsList {
	@SerializedName("ticks") public long ID;

	public ArrayList<ProfileOptions> profile;
	public ProfileOptionsList () {
			this.profile = new ArrayList<ProfileOptions>();
	}
}
