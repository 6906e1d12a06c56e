/*
 * Stand-in for Google Play services' ConnectionResult, which Robolectric lacks. Only the status
 * code the app compares against is here.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    /** Play services are present and usable. */
    public static final int SUCCESS = 0;
}
