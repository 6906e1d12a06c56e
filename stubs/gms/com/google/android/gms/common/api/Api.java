/*
 * Stand-in for Google Play services' Api token, which Robolectric lacks. It only names the API
 * that is added to a GoogleApiClient.
 */
package com.google.android.gms.common.api;

public class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
