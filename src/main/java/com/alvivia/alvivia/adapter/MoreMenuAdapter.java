/*
 * Renders the "more" menu cells as a tinted icon and a label, taken from the cell's drawable
 * resource id and action text. The spoken description ends in ". Clickable".
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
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

public class MoreMenuAdapter extends ArrayAdapter<HomeMenuCell> {
    private Context context;

    public MoreMenuAdapter(Context context, ArrayList<HomeMenuCell> actions) {
        super(context, 0, actions);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HomeMenuCell action = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_more_action, parent, false);
        }
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        description.setContentDescription(action.action);

        // The tint is reapplied on every bind, so every icon shows the same colour resource
        // regardless of the drawable's own colours.
        icon.setColorFilter(ContextCompat.getColor(context, R.color.amIconFilter)); 

        // Unlike HomeMenuAdapter, there is no placeholder or URL path here, so each cell needs a
        // valid drawable resource id.
        icon.setImageResource(action.icon);
        description.setText(action.action);

        // As in the home menu, a non-empty alternativeSpeech takes the label's place in the spoken
        // description.
        if (action.alternativeSpeech.isEmpty()) {
            convertView.setContentDescription(action.action + ". Clickable");
        } else {
            convertView.setContentDescription(action.alternativeSpeech + ". Clickable");
        }

        return convertView;
    }
}
