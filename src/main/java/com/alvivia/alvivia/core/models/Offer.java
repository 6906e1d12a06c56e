/*
 * Holds one offer's display fields, rank, key and endtime, plus registration flags and two texts
 * for the registered state.
 */
package com.alvivia.alvivia.core.models;

public class Offer {
	public boolean home;
	public String logo;
	public int rank;
	public String title;
	public String text;
	public boolean registration;
	public boolean registered;
	public String textRegistered1;
	public String textRegistered2;
	public long key;
	public String endtime;
	
	public Offer () {
		
	}
}
