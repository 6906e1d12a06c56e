/*
 * One direction step, holding instruction text, a distanceMiles value and a list of LatLng points
 * that starts empty.
 */
package com.alvivia.alvivia.core.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DirectionStep {
	public String directionInstructions;
	public double distanceMiles;
	public List<LatLng> point;
	
	public DirectionStep () {
	   point = new ArrayList<LatLng>();		
	}
}
