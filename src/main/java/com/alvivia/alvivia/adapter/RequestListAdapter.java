/*
 * Binds requests into rows showing the site logo, name, distance and a coloured status badge. The
 * badge shows either a plain status view or, when there are unread manager messages, their count.
 * Both badge views share one background chosen from status codes 1 to 4. Distance comes from the
 * hosting AMRootActivity and is not written in the OMNIA flavour. The spoken description also
 * follows the status code.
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
import com.alvivia.alvivia.core.models.Message;
import com.alvivia.alvivia.core.models.Request;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class RequestListAdapter extends ArrayAdapter<Request> {
    private Context context;

    public RequestListAdapter(Context context, ArrayList<Request> requests) {
        super(context, 0, requests);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Request request = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_request, parent, false);
        }
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.menuIcon);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        TextView distance = (TextView) convertView.findViewById(R.id.distance);
        TextView statusNumber = (TextView) convertView.findViewById(R.id.statusNumber);

        TextView status = (TextView) convertView.findViewById(R.id.status);

        // Codes 1 to 4 select the requested, accepted, completed and cancelled drawables. Any
        // other code sets no background in this call.
        switch (request.status) {
            case 1:
                status.setBackgroundResource(R.drawable.rounded_square_requested);
                statusNumber.setBackgroundResource(R.drawable.rounded_square_requested);
                break;
            case 2:
                status.setBackgroundResource(R.drawable.rounded_square_accepted);
                statusNumber.setBackgroundResource(R.drawable.rounded_square_accepted);
                break;
            case 3:
                status.setBackgroundResource(R.drawable.rounded_square_completed);
                statusNumber.setBackgroundResource(R.drawable.rounded_square_completed);
                break;

            case 4:
                status.setBackgroundResource(R.drawable.rounded_square_cancelled);
                statusNumber.setBackgroundResource(R.drawable.rounded_square_cancelled);
                break;
            default:
                break;
        }
        // Counts messages that have a manager but no read date, so the user's own messages are
        // never counted. For example, three messages, two from a manager with one of those read,
        // give 1.
        int newMessages = 0;
        for (Message m : request.messages) {
            if (m.readDate == null && m.manager != null) {
                newMessages++;
            }
        }
        // A positive count swaps the plain status view for the number badge. Zero shows the status
        // view instead.
        if (newMessages > 0) {
            statusNumber.setText("" + newMessages);
            status.setVisibility(View.GONE);
            statusNumber.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.VISIBLE);
            statusNumber.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(AMHTTPClient.baseURLString + request.sitelogoimageurl, icon);
        // Both coordinates at 0.0 are treated as no known location.
        if ((request.siteLng == 0.0) && (request.siteLat == 0.0)) {
            // In the OMNIA flavour no distance text is written in either branch.
            if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
                distance.setText("unknown location");
            }
        } else if (context instanceof AMRootActivity) {
            if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
                double d = ((AMRootActivity)context).getDistance(request.siteLng, request.siteLat);

                String dTxt = "unknown distance";
                // A negative result is shown as "unknown distance". Otherwise 1.26 formats as "1.3
                // miles".
                if (d >= 0) {
                    dTxt = String.format(Locale.ENGLISH, "%.1f miles", d);
                }
                distance.setText(dTxt);
            }
        }
        description.setText(request.siteName);

        // The spoken description names the status. Codes outside 1 to 4 set no description in this
        // call.
        switch (request.status) {
            case 1:
                convertView.setContentDescription(request.siteName + ". Pending Request. Clickable");
                break;
            case 2:
                convertView.setContentDescription(request.siteName + ". Accepted Request. Clickable");
                break;
            case 3:
                convertView.setContentDescription(request.siteName + ". Completed Request. Clickable");
                break;

            case 4:
                convertView.setContentDescription(request.siteName + ". Cancelled Request. Clickable");
                break;
            default:
                break;
        }

        return convertView;
    }
}
