/*
 * Holds a user's profile: a success code, an email-confirmed flag, profile options, info entries,
 * a BBadgeInfo and server options, plus an ID read from ticks; the three lists and bbStatus all
 * start non-null.
 */
package com.alvivia.alvivia.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserProfile {
	@SerializedName("ticks") public long ID;

	public int success;
	public boolean emailConfirmed;
	public ArrayList<ProfileOptions> profile;
	public ArrayList<UserInfo> info;
	public BBadgeInfo bbStatus;
	public ArrayList<ServerOptions> server;

	public UserProfile () {
		this.profile = new ArrayList<ProfileOptions>();
		this.info = new ArrayList<UserInfo>();
		this.bbStatus = new BBadgeInfo();
		this.server = new ArrayList<ServerOptions>();
	}
}
