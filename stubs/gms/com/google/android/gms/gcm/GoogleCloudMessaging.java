/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which Robolectric lacks. Registering
 * gives an id made from the package name and a random UUID, the same one for the whole process.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;
    private static String sRegistrationId;

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Returns this process's registration id, making it on the first call. The sender ids are not
     * used. Declared to throw IOException like the real call, which fails when the service is
     * unreachable; the stand-in never does.
     */
    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            if (sRegistrationId == null) {
                sRegistrationId = mPackageName + ":" + UUID.randomUUID();
            }
            return sRegistrationId;
        }
    }
}
