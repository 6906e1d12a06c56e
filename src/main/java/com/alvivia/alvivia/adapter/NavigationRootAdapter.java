/*
 * Binds navigation drawer entries as black label text and an icon tinted with the dark background
 * colour. The spoken description ends in lowercase ". clickable".
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivia.alvivia.R;
import com.alvivia.alvivia.model.HomeMenuCell;

import java.util.ArrayList;

public class NavigationRootAdapter extends ArrayAdapter<HomeMenuCell> {
    private Context context;

    public NavigationRootAdapter(Context context, ArrayList<HomeMenuCell> actions) {
        super(context, 0, actions);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HomeMenuCell action = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_navigation_drawer, parent, false);
        }
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        // The text colour is forced in code on every bind, so it overrides whatever the row layout
        // sets.
        description.setTextColor(Color.BLACK);

        // ContextCompat resolves the colour resource on older API levels as well as newer ones.
        icon.setColorFilter(ContextCompat.getColor(context, R.color.amDarkBg)); 

        icon.setImageResource(action.icon);
        description.setText(action.action);

        // A non-empty alternativeSpeech replaces the visible label for screen readers. An empty
        // one falls back to the label, giving, for example, "Settings. clickable".
        if (action.alternativeSpeech.isEmpty()) {
            convertView.setContentDescription(action.action + ". clickable");
        } else {
            convertView.setContentDescription(action.alternativeSpeech + ". clickable");
        }

        return convertView;
    }
}
