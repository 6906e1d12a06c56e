/*
 * Binds sites as rows with a logo, name and distance. Unless the build is the OMNIA flavour, the
 * distance is computed through the hosting root activity. The spoken description joins the name
 * with the distance text.
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivia.alvivia.AMConfig;
import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.models.Site;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class SiteListAdapter extends ArrayAdapter<Site> {
    private Context context;

    public SiteListAdapter(Context context, ArrayList<Site> sites) {
        super(context, 0, sites);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Site site = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sitelist_action, parent, false);
        }
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        TextView distance = (TextView) convertView.findViewById(R.id.distance);

        ImageLoader.getInstance().displayImage(AMHTTPClient.baseURLString + site.logoimageurl, icon);

        // The default "unknown distance" goes into the spoken text whenever no distance is
        // computed, as in the OMNIA flavour or for the 0,0 location.
        String dTxt = "unknown distance";

        if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
            // Both coordinates at 0.0 mean no location. The visible text then says "unknown
            // location", while the spoken text keeps the default.
            if ((site.lng == 0.0) && (site.lat == 0.0)) {
                distance.setText("unknown location");
            } else if (context instanceof AMRootActivity) {
                double d = ((AMRootActivity)context).getDistance(site.lng, site.lat);

                // A negative distance keeps the default text. Otherwise 0.96 formats as "1.0
                // miles".
                if (d >= 0) {
                    dTxt = String.format(Locale.ENGLISH, "%.1f miles", d);
                }
                distance.setText(dTxt);
            }
        }
        description.setText(site.name);

        // The result reads, for example, "Park,1.0 miles . Clickable", with no space after the
        // comma.
        convertView.setContentDescription(site.name + "," + dTxt +  " . Clickable");

        return convertView;
    }
}
