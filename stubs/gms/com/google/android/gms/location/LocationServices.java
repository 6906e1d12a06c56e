/*
 * Stand-in for Google Play services' LocationServices, which Robolectric lacks. Its fused provider
 * takes the fixes of Android's LocationManager (GPS and network providers).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProvider();

    /**
     * Providers whose fixes are passed on, where the LocationManager has them.
     */
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static class FusedLocationProvider implements FusedLocationProviderApi {
        private static final String TAG = "FusedLocationApi";

        /** The listener registered on the LocationManager for each PendingIntent. */
        private final Map<PendingIntent, LocationListener> mListeners =
                new HashMap<PendingIntent, LocationListener>();

        /**
         * Play services throws IllegalStateException when the client is not connected. This stub
         * never checks the connection and uses only the client's context.
         */
        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final PendingIntent callbackIntent) {
            removeLocationUpdates(client, callbackIntent);

            final Context context = client.getContext().getApplicationContext();
            LocationManager manager = locationManager(client);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    send(context, callbackIntent, location);
                }
            };
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    // Every fix is passed on (no minimum time or distance), on the main looper.
                    manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                }
            }
            mListeners.put(callbackIntent, listener);

            Location last = getLastLocation(client);
            if (last != null) {
                send(context, callbackIntent, last);
            }
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            LocationListener listener = mListeners.remove(callbackIntent);
            if (listener != null) {
                locationManager(client).removeUpdates(listener);
            }
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** Sends the PendingIntent with the fix as extra KEY_LOCATION_CHANGED. */
        private static void send(Context context, PendingIntent callbackIntent, Location location) {
            Intent fix = new Intent();
            fix.putExtra(KEY_LOCATION_CHANGED, location);
            try {
                callbackIntent.send(context, 0, fix);
            } catch (PendingIntent.CanceledException e) {
                Log.d(TAG, "location PendingIntent cancelled");
            }
        }
    }
}
