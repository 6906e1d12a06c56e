package com.alvivia.alvivia;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application object named in the manifest. It holds the values every account call sends
 * (scheme and api), the name the local database file is built from, and the application context
 * for code that has no activity at hand. onCreate sets up the shared ImageLoader the adapters use.
 */
public class AssistMiApplication extends Application {

    /**
     * Version of the server interface this app speaks, sent as "api" by the account calls and the
     * popup check.
     */
    public static final int AM_API = 1;

    /**
     * Scheme (the organisation the user belongs to on the server), sent as "scheme" by the
     * account calls.
     */
    public static final int AM_SCHEME = 1;

    /**
     * Name of the app, used as the prefix of the database file name.
     */
    public static final String AM_APP_NAME = "AssistMi";

    /**
     * Builds of the app. STANDARD is the full app; OMNIA turns a tap on a site into an emergency
     * request and leaves out partners, offers and favourites. AMConfig.AM_FLAVOUR picks one.
     */
    public enum AMFlavour {
        STANDARD,
        OMNIA
    }

    private static Context mContext;

    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // One ImageLoader for the whole app; the list adapters and the site info page load logos
        // and icons through it, and logout clears its caches.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
