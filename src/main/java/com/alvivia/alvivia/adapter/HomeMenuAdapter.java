/*
 * Renders home menu cells as an icon and a label. Cells flagged hidden are collapsed. Visible
 * cells use either a bundled drawable or an image fetched from the server. Rows are recycled, so
 * both branches set the visibility of the row and of both children.
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.model.HomeMenuCell;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HomeMenuAdapter extends ArrayAdapter<HomeMenuCell> {
    public HomeMenuAdapter(Context context, ArrayList<HomeMenuCell> actions) {
        super(context, 0, actions);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HomeMenuCell action = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_home_action, parent, false);
        }
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        // A hidden cell still occupies its list position; only its view collapses to GONE.
        if (action.hidden) {
            description.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            convertView.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            convertView.setVisibility(View.VISIBLE);
            description.setContentDescription(action.action);
            // A positive icon is used as a drawable resource id. Otherwise the placeholder is set
            // first, so a recycled row does not keep the previous cell's icon while the remote
            // image loads.
            if (action.icon > 0) {
                icon.setImageResource(action.icon);
            } else {
                icon.setImageResource(R.drawable.ic_menu_placeholder);
                // An empty iconUrl leaves just the placeholder. A non-empty one is loaded from the
                // client's base URL joined with that path.
                if (!"".equals(action.iconUrl)) {
                    ImageLoader.getInstance().displayImage(AMHTTPClient.baseURLString + action.iconUrl, icon);
                }
            }
            description.setText(action.action);

            // A non-empty alternativeSpeech replaces the label in the spoken description. isEmpty
            // is called on it, so it must not be null.
            if (action.alternativeSpeech.isEmpty()) {
                convertView.setContentDescription(action.action + ". Clickable");
            } else {
                convertView.setContentDescription(action.alternativeSpeech + ". Clickable");
            }
        }


        return convertView;
    }
}
