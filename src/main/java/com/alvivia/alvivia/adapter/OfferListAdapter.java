/*
 * Builds a list row for each Offer the same way: the recycled row is reused or item_offer_cell is
 * inflated, the logo is loaded through the app's shared ImageLoader, and the title fills both the
 * text and the spoken description.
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
import com.alvivia.alvivia.core.models.Offer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Offer rows with logo and title; the logo path is relative to the HTTP client's base URL.
 */
public class OfferListAdapter extends ArrayAdapter<Offer> {
    private Context context;

    public OfferListAdapter(Context context, ArrayList<Offer> offers) {
        super(context, 0, offers);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Offer offer = getItem(position);
        if (convertView == null) {
            // attachToRoot is false because the list adds the row itself; parent still supplies
            // the layout params.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_offer_cell, parent, false);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        // The logo path is appended straight after the base URL with nothing added between them.
        ImageLoader.getInstance().displayImage(AMHTTPClient.baseURLString + offer.logo, icon);
        description.setText(offer.title);

        // A screen reader announces, for example, "Summer deal . Clickable".
        convertView.setContentDescription(offer.title + " . Clickable");

        return convertView;
    }
}
