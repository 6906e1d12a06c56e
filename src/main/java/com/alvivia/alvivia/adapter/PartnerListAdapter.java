/*
 * Shows each partner as a logo, loaded asynchronously from the server base URL plus the partner's
 * logo path. The partner name serves as both the label and the spoken description.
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
import com.alvivia.alvivia.core.models.Partner;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PartnerListAdapter extends ArrayAdapter<Partner> {
    private Context context;

    public PartnerListAdapter(Context context, ArrayList<Partner> partners) {
        super(context, 0, partners);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Partner partner = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sitelist_action, parent, false);
        }
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);

        // Universal Image Loader fetches the logo in the background and sets it on this ImageView
        // when ready. Because the view is tracked per call, a recycled row ends up with its
        // current partner's logo.
        ImageLoader.getInstance().displayImage(AMHTTPClient.baseURLString + partner.logo, icon);
        description.setText(partner.name);

        // The space before the period gives "<name> . Clickable".
        convertView.setContentDescription(partner.name + " . Clickable");

        return convertView;
    }
}
