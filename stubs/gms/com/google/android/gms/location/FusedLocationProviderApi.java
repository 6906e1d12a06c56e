/*
 * Stand-in for Google Play services' FusedLocationProviderApi, which Robolectric lacks. The
 * implementation (LocationServices.FusedLocationApi) works on Android's LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** Extra under which each fix (a Location) is sent with the PendingIntent. */
    String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    /**
     * Sends the PendingIntent with every fix from now on, and at once with the last known fix if
     * there is one. A second request with the same PendingIntent replaces the first.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                PendingIntent callbackIntent);

    /** Stops the fixes sent to this PendingIntent. */
    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);

    /** The newest fix known, or null when there is none. */
    Location getLastLocation(GoogleApiClient client);
}
