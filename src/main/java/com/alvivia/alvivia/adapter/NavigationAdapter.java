/*
 * Builds a list row for each Category: getView reuses the row the list recycles or inflates
 * item_category_cell, then loads the logo through the shared ImageLoader that the application sets
 * up and shows the name as text and as the spoken description.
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
import com.alvivia.alvivia.core.models.Category;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Category and subcategory rows with logo and name; the logo path is relative to the HTTP
 * client's base URL.
 */
public class NavigationAdapter extends ArrayAdapter<Category> {
    private Context context;

    public NavigationAdapter(Context context, ArrayList<Category> categories) {
        // The resource id 0 is never used, because getView inflates its own row layout.
        super(context, 0, categories);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_category_cell, parent, false);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        ImageLoader.getInstance().displayImage(AMHTTPClient.baseURLString + category.logo, icon);
        description.setText(category.name);

        convertView.setContentDescription(category.name + " . Clickable");

        return convertView;
    }
}
