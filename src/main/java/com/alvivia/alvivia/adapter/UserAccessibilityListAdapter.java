/*
 * Lists every accessibility profile option and marks with a tick those whose key appears in a
 * separate selection list. The editing flag set through setEditing decides whether the tick is
 * highlighted and enabled, and whether rows are announced as clickable. The adapter holds the
 * caller's selection list itself, so changes to that list appear the next time rows are bound.
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.models.ProfileOptions;

import java.util.ArrayList;

public class UserAccessibilityListAdapter extends ArrayAdapter<ProfileOptions> {
    private Context context;
    private boolean mEditing;
    private  ArrayList<ProfileOptions> mSelection;

    public UserAccessibilityListAdapter(Context context, ArrayList<ProfileOptions> full, ArrayList<ProfileOptions> selection) {
        super(context, 0, full);
        mEditing = false;
        this.context = context;
        mSelection = selection;
    }

    /**
     * Linear scan comparing keys, run once per bound row. An empty selection marks nothing as
     * selected.
     */
    public boolean isSelected(long key) {
        for ( ProfileOptions p : mSelection ) {
            if ( p.key == key ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only stores the flag. Rows change once they are bound again, for example after
     * notifyDataSetChanged.
     */
    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileOptions info = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_info_accessibilty, parent, false);
        }
        
        TextView description = (TextView) convertView.findViewById(R.id.description);

        description.setText(info.text);
        RelativeLayout button = (RelativeLayout) convertView.findViewById(R.id.button_tick);
        ImageView tick = (ImageView) convertView.findViewById(R.id.image_tick);

        // Selected rows show the tick. While editing it takes a fixed highlight tint and is
        // enabled; otherwise it is black and disabled.
        if (isSelected(info.key)) {
            button.setVisibility(View.VISIBLE);
            if ( mEditing ) {
                tick.setColorFilter(0xFF5858FF, PorterDuff.Mode.SRC_ATOP);
                button.setEnabled(true);
                convertView.setContentDescription("Selected. " + info.text + ". Clickable");
            } else {
                tick.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                button.setEnabled(false);
                convertView.setContentDescription("Selected. " + info.text);
            }
        } else {
            // Unselected rows hide the tick, and only their description marks them clickable while
            // editing.
            button.setVisibility(View.GONE);
            if ( mEditing ) {
                convertView.setContentDescription("Not Selected. " + info.text + ". Clickable");
            } else {
                convertView.setContentDescription("Not Selected. " + info.text);
            }
        }

        return convertView;
    }
}
