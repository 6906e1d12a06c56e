/*
 * Shows each string of the list as a one-line text row, reusing the row the list recycles when
 * there is one.
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivia.alvivia.R;

import java.util.ArrayList;

/**
 * Profile menu rows: one text label each.
 */
public class ProfileMenuAdapter extends ArrayAdapter<String> {
    private Context context;

    public ProfileMenuAdapter(Context context, ArrayList<String> actions) {
        super(context, 0, actions);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        String action = getItem(position);
        // A recycled row keeps its inflated layout, so only its text and description are reset
        // below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_profile_action, parent, false);
        }

        TextView description = (TextView) convertView.findViewById(R.id.description);
        description.setText(action);

        // Unlike the category and offer rows, no space comes before the period, giving "Log Out.
        // Clickable".
        convertView.setContentDescription(action + ". Clickable");

        return convertView;
    }
}
