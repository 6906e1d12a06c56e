/*
 * Stand-in for Google Play services' LocationRequest, which Robolectric lacks. It holds the
 * settings the app gives; the stand-in fused provider passes on every fix whatever they say.
 */
package com.google.android.gms.location;

public class LocationRequest {

    /** Ask for the most accurate fixes there are (the GPS provider). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = PRIORITY_HIGH_ACCURACY;
    private long mInterval;
    private long mFastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** Wanted time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** Shortest time between fixes, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }
}
