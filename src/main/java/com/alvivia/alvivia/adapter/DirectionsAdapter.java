/*
 * Fills each directions row with its list position as the step number, the instruction text and a
 * one-decimal distance, and builds a spoken description from the same values.
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.models.DirectionStep;

import java.util.ArrayList;
import java.util.Locale;

public class DirectionsAdapter extends ArrayAdapter<DirectionStep> {
    private Context context;

    public DirectionsAdapter(Context context, ArrayList<DirectionStep> steps) {
        super(context, 0, steps);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DirectionStep step = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_directions_cell, parent, false);
        }
        
        TextView description = (TextView) convertView.findViewById(R.id.directions);
        TextView distance = (TextView) convertView.findViewById(R.id.distance);
        TextView stepNumber = (TextView) convertView.findViewById(R.id.step);

        // The raw position is shown, so the first step is numbered 0.
        stepNumber.setText("" + position);
        description.setText(step.directionInstructions);
        // Locale.ENGLISH keeps a dot as the decimal separator, so 0.25 shows as "0.3m". The "m"
        // means miles, as the spoken text spells out.
        distance.setText(String.format(Locale.ENGLISH, "%.1fm", step.distanceMiles));

        // No space follows the period, so a screen reader gets, for example, "Turn left.0.3
        // miles".
        convertView.setContentDescription(step.directionInstructions + "." + String.format(Locale.ENGLISH, "%.1f miles", step.distanceMiles));
        return convertView;
    }
}
