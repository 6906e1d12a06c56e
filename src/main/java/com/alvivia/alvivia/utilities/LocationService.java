package com.alvivia.alvivia.utilities;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.models.Request;
import com.alvivia.alvivia.core.models.RequestList;
import com.google.android.gms.location.FusedLocationProviderApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the location fixes that the fused location provider delivers through
 * AMRootActivity's PendingIntent. While the user has an open request (status below 3, as
 * RequestORM counts it), each fix is sent to the server so the site's staff can see the user
 * coming. IntentService runs onHandleIntent on its own worker thread, one intent at a time.
 */
public class LocationService extends IntentService {
    private final static String TAG = "AM_LocationService";

    public LocationService() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }

        if (!hasOpenRequest()) {
            Log.d(TAG, "no open request, location not sent");
            return;
        }

        Map<String, String> args = new HashMap<>();
        args.put("lat", Double.toString(location.getLatitude()));
        args.put("lon", Double.toString(location.getLongitude()));

        try {
            AMHTTPClient.getInstance().Post("AMUpdateLocation", args, AMCredentialStore.authToken(this));
            Log.d(TAG, "UpdateLocation succeeded");
        } catch (IOException e) {
            Log.d(TAG, "UpdateLocation failed " + e.getMessage());
        }
    }

    /**
     * True if any stored request of the user is still open.
     */
    private boolean hasOpenRequest() {
        RequestList list = AMCoreDataManager.getInstance().GetRequestList(this);
        for (Request req : list.requests) {
            if (AMCoreDataManager.getInstance().IsOpenRequest(this, req.key)) {
                return true;
            }
        }
        return false;
    }
}
