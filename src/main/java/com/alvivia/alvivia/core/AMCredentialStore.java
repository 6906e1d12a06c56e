/*
 * Static wrapper over the app's default SharedPreferences holding three values: a profile-complete
 * flag, an auth token string and the selected server id. Each setter writes synchronously with
 * commit(), and each getter returns a fixed default (false, "?" or -1) when the key was never
 * written or reading it throws.
 */
package com.alvivia.alvivia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AMCredentialStore {

    public static final String PROFILE_COMPLETE_KEY = "__PROFILE_COMPLETE__";
    public static void setProfileComplete(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean(PROFILE_COMPLETE_KEY, value);
        // commit() blocks until the write is persisted and its boolean result is ignored, so a
        // failed write goes unreported.
        spe.commit();
    }

    public static boolean profileComplete(Context context) {
        boolean value = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // getBoolean throws ClassCastException if the key holds a non-boolean value; the catch
            // logs it and keeps false.
            value = prefs.getBoolean(PROFILE_COMPLETE_KEY, false);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static final String AUTH_TOKEN_KEY = "__AUTH_TOKEN_KEY__";
    public static void setAuthToken(Context context, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putString(AUTH_TOKEN_KEY, value);
        spe.commit();
    }

    public static String authToken(Context context) {
        // "?" is returned both when no token was saved and when reading fails, so callers cannot
        // tell those cases from a stored "?".
        String value = "?";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            value = prefs.getString(AUTH_TOKEN_KEY, "?");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static final String SERVER_KEY = "__SERVER_KEY__";
    public static void setServer(Context context, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putLong(SERVER_KEY, value);
        spe.commit();
    }

    public static long Server(Context context) {
        // -1L is what comes back before setServer is ever called, and also when the stored value
        // is not a long, via the catch.
        long value = -1L;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            value = prefs.getLong(SERVER_KEY,-1L);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
