/*
 * Holds a status code, badge ID, text, vrm1, vrm2 and validTo as plain fields.
 */
package com.alvivia.alvivia.core.models;

public class BBadgeInfo {
	public int status;
	public String badgeID;
	public String text;
	public String vrm1;
	public String vrm2;
	public String validTo;
	
	public BBadgeInfo () {
		
	}
}
