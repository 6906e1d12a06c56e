package com.alvivia.alvivia.utilities;

import android.text.Html;

import com.alvivia.alvivia.core.models.DirectionStep;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the steps of the first leg of the first route out of a directions answer
 * (routes[0].legs[0].steps[]), each with its instructions as plain text, its distance in miles
 * and the points of its encoded polyline.
 */
public class DirectionsJsonParser {

    /**
     * Turns the metres of distance.value into miles; 1609.344 m gives 1.0.
     */
    private static final double metresToMiles = 0.0006213711922373339;

    /**
     * Throws JSONException when the answer holds no route, so the caller keeps the steps it had.
     */
    public ArrayList<DirectionStep> parse(JSONObject jObject) throws JSONException {
        ArrayList<DirectionStep> steps = new ArrayList<>();

        JSONArray jRoutes = jObject.getJSONArray("routes");
        JSONArray jLegs = jRoutes.getJSONObject(0).getJSONArray("legs");
        JSONArray jSteps = jLegs.getJSONObject(0).getJSONArray("steps");

        for (int i = 0; i < jSteps.length(); i++) {
            JSONObject jStep = jSteps.getJSONObject(i);
            DirectionStep step = new DirectionStep();
            // The instructions come as HTML, e.g. "Turn <b>left</b>"; the list shows them as text.
            step.directionInstructions = Html.fromHtml(jStep.getString("html_instructions")).toString().trim();
            step.distanceMiles = jStep.getJSONObject("distance").getDouble("value") * metresToMiles;
            step.point = decodePoly(jStep.getJSONObject("polyline").getString("points"));
            steps.add(step);
        }

        return steps;
    }

    /**
     * Decodes an encoded polyline: each value is the difference from the previous one, in
     * 1e-5 degrees, zigzag-signed and written as 5-bit chunks offset by 63, low chunk first, with
     * 0x20 set on every chunk but the last; latitude then longitude for each point.
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b;
                int shift = 0;
                int result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }

        return poly;
    }
}
