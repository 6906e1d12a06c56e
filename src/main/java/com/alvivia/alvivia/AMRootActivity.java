/*
 * Hosts every screen of the app in one container, swapping in fragments chosen from the drawer,
 * home, more, profile and search menus, and holds the shared lists those fragments read. At start
 * it loads cached categories, partners, offers and favourites from AMCoreDataManager.
 * onAuthenticated then runs AsyncTasks that fetch fresh copies, store them back in the manager
 * and, on the UI thread, reload the lists and refresh whichever tagged fragments are showing.
 * Request polling goes through GetRequestsTaskScheduler, which SignalR push events, message sends
 * and cancellations all feed. Location updates go to LocationService through one PendingIntent.
 */
package com.alvivia.alvivia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvivia.alvivia.activities.AMLoginActivity;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMMenuItem;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.Category;
import com.alvivia.alvivia.core.models.Message;
import com.alvivia.alvivia.core.models.Offer;
import com.alvivia.alvivia.core.models.Partner;
import com.alvivia.alvivia.core.models.Popup;
import com.alvivia.alvivia.core.models.ProfileOptions;
import com.alvivia.alvivia.core.models.Request;
import com.alvivia.alvivia.core.models.RequestList;
import com.alvivia.alvivia.core.models.ServerOptions;
import com.alvivia.alvivia.fragments.AMCategoryFragment;
import com.alvivia.alvivia.fragments.AMContactFragment;
import com.alvivia.alvivia.fragments.AMFavouriteListFragment;
import com.alvivia.alvivia.fragments.AMHomeFragment;
import com.alvivia.alvivia.fragments.AMMiProfileFragment;
import com.alvivia.alvivia.fragments.AMMoreFragment;
import com.alvivia.alvivia.fragments.AMNewRequestFragment;
import com.alvivia.alvivia.fragments.AMOfferInfoFragment;
import com.alvivia.alvivia.fragments.AMOfferListFragment;
import com.alvivia.alvivia.fragments.AMPartnerListFragment;
import com.alvivia.alvivia.fragments.AMPopupFragment;
import com.alvivia.alvivia.fragments.AMRequestListFragment;
import com.alvivia.alvivia.fragments.AMSearchFragment;
import com.alvivia.alvivia.fragments.AMSiteInfoFragment;
import com.alvivia.alvivia.fragments.AMSiteListFragment;
import com.alvivia.alvivia.fragments.AMUserAccessibilityListFragment;
import com.alvivia.alvivia.fragments.AMUserDetailsFragment;
import com.alvivia.alvivia.fragments.AMUserPermitFragment;
import com.alvivia.alvivia.fragments.NavigationDrawerFragment;
import com.alvivia.alvivia.fragments.SiteInfoSummaryFragment;
import com.alvivia.alvivia.utilities.LocationService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;
import microsoft.aspnet.signalr.client.transport.ServerSentEventsTransport;

public class AMRootActivity extends ActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        AMHomeFragment.OnHomeMenuListener,
        AMMoreFragment.OnMoreMenuListener,
        AMMiProfileFragment.OnProfileMenuListener,
        AMSearchFragment.OnSearchMenuListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        AMNewRequestFragment.OnNewRequestListener {

    /**
     * Passed to gcm.register in registerInBackground. The registration id that comes back is what
     * gets stored in preferences and sent to the server.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Preference key under which storeRegistrationId saves the app versionCode a push registration
     * was made with. getRegistrationId compares it with the current versionCode to decide whether
     * the stored id still counts.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final String TAG = "AM_Root";

    /**
     * Preference key for the stored push registration id, written by storeRegistrationId and read
     * by getRegistrationId, both through getGcmPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Request code handed to the Play Services error dialog that checkPlayServices shows for a
     * user-recoverable error.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Bundle key used by onSaveInstanceState and onCreate to carry mIsActiveTracking across
     * activity re-creation.
     */
    private static final String STATE_IS_TRACKING = "is_tracking";

    /**
     * Decides whether onStop leaves location updates running. It starts true, so updates keep
     * flowing after onStop until the first successful GetRequestsTask finds no active request and
     * sets it false.
     */
    private boolean mIsActiveTracking = true;

    /**
     * Factor that turns the metres from Location.distanceTo into miles in getDistance. For
     * example, 1609.344 m times this factor gives 1.0 mile, and 5000 m gives about 3.11 miles.
     */
    private final double metresToMiles = 0.0006213711922373339;
    static Button notifCount;
    static int mNotifCount = 0;

    /**
     * Intent aimed at LocationService. It is wrapped once in mPendingIntent, and the fused
     * location provider delivers each location fix to it.
     */
    private Intent mIntentService;
    /**
     * The same PendingIntent object is passed both to requestLocationUpdates and to
     * removeLocationUpdates, so the removal calls in onStop and onDestroy match the registration
     * made in onConnected.
     */
    private PendingIntent mPendingIntent;

    /**
     * Push registration id. It is the empty string when no valid id is stored, and it is replaced
     * by the result of gcm.register in the background. SendDeviceInfoTask resends it only when it
     * is not empty.
     */
    private String regid = "";

    /**
     * SignalR connection built in initialiseSignalR during onCreate. startSignalR and stopSignalR
     * then open and close it on every onStart and onStop.
     */
    private HubConnection mHubConnection;
    /**
     * Proxy for the "assistmihub" hub. It carries the two push handlers and the "Acknowledge" call
     * back to the server.
     */
    private HubProxy mHub;

    private GoogleCloudMessaging gcm;

    /**
     * Shared data lists that fragments read directly from this activity. Each fetch task replaces
     * a whole list with a fresh one from AMCoreDataManager rather than editing it. The exception
     * is mFavourites, which toggleFavourite edits in place.
     */
    public ArrayList<Category> mCategories;
    public ArrayList<Offer> mOffers;
    public ArrayList<Partner> mPartners;
    public ArrayList<Category> mLastSearchedCategories;
    /**
     * Favourite site keys. toggleFavourite adds and removes boxed longs here, and isFavourite
     * looks them up with indexOf, which compares by equals.
     */
    public ArrayList<Number> mFavourites;
    public ArrayList<ProfileOptions> mProfileOptions;

    /**
     * Partners and offers meant for the list screens, as returned by AMCoreDataManager's
     * list-level getters. The "partners" menu item opens only when mListLevelPartners is not
     * empty.
     */
    public ArrayList<Partner> mListLevelPartners;
    public ArrayList<Offer> mListLevelOffers;

    /**
     * Home-screen partners and offers, as returned by AMCoreDataManager's home-level getters.
     * onHomeMenu maps menu positions past the fixed HOMEMENULIST entries onto these two lists,
     * offers first.
     */
    public ArrayList<Partner> mHomeLevelPartners;
    public ArrayList<Offer> mHomeLevelOffers;

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Last title shown in the action bar, set by onSectionAttached to a section title followed by
     * mServer.
     */
    private CharSequence mTitle = "???";
    /**
     * Suffix such as " (name)" added to every section title once onAuthenticated has picked a
     * server with a key of 0 or more. While empty, titles show unchanged.
     */
    private String mServer = "";

    /**
     * Application context. It is set only when checkPlayServices succeeds, and it is used by the
     * GCM helpers and by UpdateOfferRegistrationTask.
     */
    private Context context;

    /**
     * Handles to the running tasks. login() cancels each non-null one, and most tasks null their
     * own handle in onPostExecute or onCancelled so that a finished task is not cancelled again.
     */
    private GetCategoriesTask mGetCategoriesTask = null;
    private GetPartnersTask mGetPartnersTask = null;
    private GetOffersTask mGetOffersTask = null;
    private GetFavouritesTask mGetFavouritesTask = null;
    /**
     * Created first in onCreate, because navigation, onAuthenticated, onStart and the SignalR
     * handlers all call startTask on it.
     */
    private GetRequestsTaskScheduler mGetRequestsTaskScheduler = null;
    private GetProfileTask mGetProfileTask = null;
    private GetProfileOptionsTask mGetProfileOptionsTask = null;
    private SendDeviceInfoTask mSendDeviceInfoTask = null;
    private UpdateFavouritesTask mUpdateFavouritesTask = null;
    private CancelRequestsTask mCancelRequestsTask = null;
    private NewRequestTask mNewRequestTask = null;
    private MarkMessagesReadTask mMarkMessagesReadTask = null;
    private CheckForPopupTask mCheckForPopupTask = null;
    private UpdateOfferRegistrationTask mUpdateOfferRegistrationTask = null;

    /**
     * Set when a GetRequestsTask ends without success and cleared on success. onPostExecute reads
     * it to queue one more run through the scheduler.
     */
    private boolean mRetry = false;

    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built fresh on each onConnected and used only for the requestLocationUpdates call made
     * there.
     */
    private LocationRequest mLocationRequest;

    /**
     * Current time as "yyyy-MM-dd HH:mm:ss" in UTC. The zone is forced so that a request's created
     * stamp does not depend on the device's zone. NewRequestTask calls it once, at construction.
     */
    public static String GetUTCdatetimeAsString() {
        final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    /**
     * Shows the menu item only when at least one category is loaded. Both a null list and an empty
     * list hide it.
     */
    public void hasCategories(AMMenuItem item) {
        if (mCategories != null && mCategories.size() > 0) {
            item.Hidden = false;
        } else {
            item.Hidden = true;
        }
    }

    /**
     * Shows the item only if some offer is not home-level. For example, [home, home] leaves it
     * hidden, while [home, list] shows it as soon as the second offer is reached. A null or empty
     * list also hides it.
     */
    public void hasOffers(AMMenuItem item) {
        if (mOffers != null && mOffers.size() > 0) {
            // Check there is at least 1 which is not Home level
            item.Hidden = true;
            for (int i = 0; i < mOffers.size(); i++) {
                Offer off = mOffers.get(i);
                if (!off.home) {
                    item.Hidden = false;
                    return;
                }
            }
        } else {
            item.Hidden = true;
        }
    }

    /**
     * Same rule as hasOffers, applied to partners. Only a partner whose home flag is false makes
     * the item visible.
     */
    public void hasPartners(AMMenuItem item) {
        if (mPartners != null && mPartners.size() > 0) {
            // Check there is at least 1 which is not Home level
            item.Hidden = true;
            for (int i = 0; i < mPartners.size(); i++) {
                Partner par = mPartners.get(i);
                if (!par.home) {
                    item.Hidden = false;
                    return;
                }
            }
        } else {
            item.Hidden = true;
        }
    }

    public void onLaunchOtherApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // Not installed: bring user to the market
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reports whether itemName is found in AMConfig.ALWAYS_ALLOWED_MENU_ITEMS by the comparison
     * below. executeMenuItem lets such items through even while mandatory user info is incomplete.
     */
    private boolean isAllowedItem(String itemName) {
        boolean result = false;
        for (int i = 0; i < AMConfig.ALWAYS_ALLOWED_MENU_ITEMS.length; i++) {
            if (itemName == AMConfig.ALWAYS_ALLOWED_MENU_ITEMS[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Central dispatcher for every menu source. It maps a menu item name to a fragment replacing
     * R.id.container, to an external intent, or to logout. Unknown names fall through the switch
     * and do nothing.
     */
    private void executeMenuItem(String itemName) {
        // Gate: while mandatory user info is incomplete, any item not always-allowed is refused.
        // The user gets a non-cancelable notice and is sent to the user details form instead.
        if (!AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(this) && !isAllowedItem(itemName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("User Information Incomplete");
            builder.setCancelable(false);
            builder.setMessage("Mandatory user information is missing: you will now be directed to the User Information form.");
            // The OK button only dismisses the notice. Navigation to the form has already been
            // committed below, whatever the user taps.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // The form is committed right after show(), so the dialog sits over the form. Back
            // from the form returns to the screen that was there before.
            FragmentManager fragmentManager = getSupportFragmentManager();
            AMUserDetailsFragment fragmentUsrDtls =
                    AMUserDetailsFragment.newInstance(this);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragmentUsrDtls, "miprofile_userinfo")
                    .addToBackStack("user info")
                    .commit();
            return;
        } else {
            // Every successful navigation also asks for a request refresh. The scheduler folds
            // calls made while a fetch is running into one more run, so frequent menu use does not
            // stack parallel fetches.
            mGetRequestsTaskScheduler.startTask();

            switch (itemName) {
                case "home": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The home fragment is given the current home-level lists. Later fetches
                    // refresh it through updateHomeMenu, which calls onDataRefresh on the fragment
                    // tagged "home".
                    AMHomeFragment mHomeFragment = AMHomeFragment.newInstance(mHomeLevelOffers, mHomeLevelPartners);
                    fragmentManager.beginTransaction().replace(R.id.container, mHomeFragment, "home").commit();
                    break;
                }

                case "requests": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMRequestListFragment mRequestListFragment =
                            AMRequestListFragment.newInstance();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, mRequestListFragment, "requests")
                            .commit();
                    break;
                }

                case "am_profile": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMMiProfileFragment mMiProfile = AMMiProfileFragment.newInstance(this);
                    fragmentManager.beginTransaction().replace(R.id.container, mMiProfile, "miprofile").commit();
                    break;
                }

                case "favourites": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMFavouriteListFragment mFavouriteFragment = AMFavouriteListFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.container, mFavouriteFragment, "favourite").commit();
                    break;
                }

                case "more": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMMoreFragment mMoreFragment = AMMoreFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.container, mMoreFragment, "more").commit();
                    break;
                }

                // Launches another app by its fixed package name, or its store page when it is not
                // installed.
                case "gett": {
                    String sPackage = "com.gettaxi.android";
                    onLaunchOtherApp(getApplicationContext(), sPackage);
                    break;
                }

                case "partners": {
                    // Opens the partner list only when list-level partners exist. With none, the
                    // item does nothing and the current screen stays.
                    if (mListLevelPartners != null && mListLevelPartners.size() > 0) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        AMPartnerListFragment fragmentPartner = AMPartnerListFragment.newInstance();
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentPartner, "partner")
                                .addToBackStack("partner")
                                .commit();
                    }
                    break;
                }

                case "offers": {
                    // Unlike the partner case, this tests the full mOffers list rather than the
                    // list-level offers.
                    if (mOffers != null && mOffers.size() > 0) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        AMOfferListFragment fragmentOffer = AMOfferListFragment.newInstance();
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentOffer, "offer")
                                .addToBackStack("offer")
                                .commit();
                    }

                    break;
                }

                // Picks the entry screen by category count. More than one category, or none, opens
                // the category picker. Exactly one category skips the picker: if that category has
                // more than one subcategory, the picker opens on it; otherwise the site list opens
                // directly. With a single subcategory of key 7 under category 3, for example, the
                // site list gets key 3 and subkey 7. With no subcategories, subkey stays 0.
                case "category": {
                    if (mCategories != null) {
                        if (mCategories.size() > 1) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            AMCategoryFragment fragmentCateg =
                                    AMCategoryFragment.newInstance(-999, 0, "", "");
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, fragmentCateg, "category")
                                    .addToBackStack("category")
                                    .commit();
                        } else if (mCategories.size() == 0) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            AMCategoryFragment fragmentCateg =
                                    AMCategoryFragment.newInstance(-999, 0, "", "");
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, fragmentCateg, "category")
                                    .addToBackStack("category")
                                    .commit();
                        } else {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Category mCategory = mCategories.get(0);
                            ArrayList<Category> mSubCategories = mCategory.subcategories;

                            if (mSubCategories != null && mSubCategories.size() > 1) {
                                AMCategoryFragment fragmentCateg =
                                        AMCategoryFragment.newInstance(mCategory.key, 0, "", "");
                                fragmentManager.beginTransaction()
                                        .replace(R.id.container, fragmentCateg, "category")
                                        .addToBackStack("category")
                                        .commit();
                            } else {
                                // Mode 0 with an empty keyword and an empty postcode opens the
                                // site list for the chosen category without a search filter.
                                long key = mCategory.key;
                                long subkey = 0;
                                if (mSubCategories != null && mSubCategories.size() == 1) {
                                    subkey = mSubCategories.get(0).key;
                                }

                                int mMode = 0;
                                String mKeyword = "";
                                String mPostcode = "";

                                AMSiteListFragment fragment = AMSiteListFragment.newInstance(key, subkey, mMode, mKeyword, mPostcode);

                                fragmentManager.beginTransaction()
                                        .replace(R.id.container, fragment, "siteList")
                                        .addToBackStack("test")
                                        .commit();
                            }
                        }
                    }

                    break;
                }

                case "search": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMSearchFragment fragmentSearch = AMSearchFragment.newInstance();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentSearch, "search")
                            .addToBackStack("search")
                            .commit();
                    break;
                }

                case "contact": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMContactFragment fragmentContact = AMContactFragment.newInstance();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentContact, "contact")
                            .addToBackStack("contact")
                            .commit();
                    break;
                }

                // The help and FAQ pages open in an external viewer, when there is one, using URLs
                // held in string resources.
                case "app_howto": {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.howToUseURL)));
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    }
                    break;
                }

                case "app_faq": {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faqURL)));
                    if (browserIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(browserIntent);
                    }
                    break;
                }

                case "logout": { // Logout
                    // Clear the cached auth token and caches, then return to the login screen.
                    AMCredentialStore.setAuthToken(this, "?");
                    // Both the HTTP cache and the image loader's memory and disk caches are
                    // emptied, so that the next user sees no data left over from this session.
                    AMHTTPClient.getInstance().clearCache();

                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().clearDiskCache();

                    // login() cancels pending tasks, starts the login activity and finishes this
                    // one. Nothing should run in this activity after it.
                    login();
                    break;
                }

                // Reached directly from the profile menu, this opens the same form under the same
                // tag that the mandatory-info gate uses. notifyProfileDataUpdated finds it by that
                // tag.
                case "user_info": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMUserDetailsFragment fragmentUsrDtls = AMUserDetailsFragment.newInstance(this);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentUsrDtls, "miprofile_userinfo")
                            .addToBackStack("user info")
                            .commit();
                    break;
                }

                case "accessibility": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMUserAccessibilityListFragment fragmentUsrAccb =
                            AMUserAccessibilityListFragment.newInstance("a", "b");
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentUsrAccb, "miprofile_useraccessibility")
                            .addToBackStack("accessibility")
                            .commit();
                    break;
                }

                case "permit": {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMUserPermitFragment fragmentUsrPermt =
                            AMUserPermitFragment.newInstance();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentUsrPermt, "miprofile_permit")
                            .addToBackStack("permit")
                            .commit();
                }
            }
        }
    }

    /**
     * Sets the unread badge in the custom action-bar view installed in onCreate. A count of 0
     * hides it; any other count shows it as text, so 3 shows "3".
     */
    private void updateBadge(int unreadCount) {
        Log.d(TAG, "updateBadge called");

        ActionBar actionBar = getSupportActionBar();
        TextView view = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_notifcation_textview);
        if (unreadCount == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText("" + unreadCount);
        }
    }

    /**
     * Returns a new list holding only the offers whose home flag is set, in their original order.
     * An empty input gives an empty list.
     */
    private static ArrayList<Offer> getTopLevelOffers(ArrayList<Offer> offers) {
        ArrayList<Offer> result = new ArrayList<>();
        for (int i = 0; i < offers.size(); i++) {
            Offer off = offers.get(i);
            if (off.home) {
                result.add(off);
            }
        }
        return result;
    }

    /**
     * Returns a new list holding only the partners whose home flag is set, in their original
     * order.
     */
    private static ArrayList<Partner> getTopLevelPartners(ArrayList<Partner> partners) {
        ArrayList<Partner> result = new ArrayList<>();
        for (int i = 0; i < partners.size(); i++) {
            Partner par = partners.get(i);
            if (par.home) {
                result.add(par);
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Cached data is loaded first, then the action bar and layout are set
        // up, then GCM and the location client, then the drawer. Only after that are the launch
        // intent handled and onAuthenticated called, because both use the drawer and the
        // scheduler.
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate called");
        // Restores the tracking flag after re-creation, so onStop keeps the same decision about
        // location updates.
        if (savedInstanceState != null) {
            mIsActiveTracking = savedInstanceState.getBoolean(STATE_IS_TRACKING);
        }

        mGetRequestsTaskScheduler = new GetRequestsTaskScheduler();

        // Cached data is shown at once. The fetch tasks started by onAuthenticated replace it once
        // the server answers.
        mCategories = AMCoreDataManager.getInstance().GetCategoryList(this).categories;
        notifyCategoryDataUpdated();

        // In the OMNIA flavour, partners, offers and favourites are never loaded. These lists stay
        // null, which hasOffers and hasPartners treat as hidden.
        if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
            mPartners = AMCoreDataManager.getInstance().GetPartnerList(this).partners;
            mListLevelPartners = AMCoreDataManager.getInstance().GetListLevelPartnerList(this).partners;
            mHomeLevelPartners = AMCoreDataManager.getInstance().GetHomeLevelPartnerList(this).partners;
            notifyPartnerDataUpdated();
            mOffers = AMCoreDataManager.getInstance().GetOfferList(this).offers;
            mListLevelOffers = AMCoreDataManager.getInstance().GetListLevelOfferList(this).offers;
            mHomeLevelOffers = AMCoreDataManager.getInstance().GetHomeLevelOfferList(this).offers;
            notifyOfferDataUpdated();
        }

        if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
            mFavourites = AMCoreDataManager.getInstance().GetFavouriteList(this).favourites;
            notifyFavouriteDataUpdated();
        }

        // The custom action-bar view must be installed here, because updateBadge later looks up
        // its notification text view.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

        setContentView(R.layout.activity_amroot);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.app_name, false));

        // Check for valid Google Play Services APK.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            context = getApplicationContext();

            // A stored id is reused only if it was saved under the current versionCode. Even so,
            // registerInBackground, after onAuthenticated, requests a fresh id every time.
            regid = getRegistrationId(context);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // The location client connects in onStart. onConnected then subscribes mPendingIntent, so
        // location fixes reach LocationService rather than this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mIntentService = new Intent(this, LocationService.class);
        // Request code 1 and flags 0 give one fixed PendingIntent for LocationService. The same
        // object is used for both the request and the removal of updates.
        mPendingIntent = PendingIntent.getService(this, 1, mIntentService, 0);

        // The drawer fragment is declared in the layout, so it can be found only after
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Passes the launching intent through the same handling as a later one, so opening the app
        // from the notification goes straight to drawer position 1.
        onNewIntent(getIntent());

        // Called last, because it starts fetch tasks and initialises SignalR, and onStart (which
        // runs next) needs mHubConnection.
        onAuthenticated();

        // The new push id goes to the server that onAuthenticated has chosen.
        if (gcm != null) {
            registerInBackground();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "getNewIntent called");
        String ns = Context.NOTIFICATION_SERVICE;

        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
        nMgr.cancel(1);

        boolean update = intent.getBooleanExtra("notification", false);
        if (update) {
            mNavigationDrawerFragment.selectItem(1, true);
        }
    }

    @Override
    protected void onStart() {
        // On each start, the SignalR connection is opened and the notification with id 1 is
        // cleared. Location is reconnected, the profile and requests are refreshed, and the popup
        // check runs once mandatory info is complete.
        super.onStart();
        Log.d(TAG, "onStart called");

        // Relies on mHubConnection having been built by initialiseSignalR during onCreate.
        // startSignalR does not wait for the connection: the steps below run at once.
        startSignalR();

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
        nMgr.cancel(1);

        mGoogleApiClient.connect();

        mGetProfileTask = new GetProfileTask();
        mGetProfileTask.execute((Void) null);

        mGetRequestsTaskScheduler.startTask();

        if (AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(this)) {
            mCheckForPopupTask = new CheckForPopupTask();
            mCheckForPopupTask.execute((Void) null);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStop() {
        // Stops SignalR on every stop. Location updates are removed only when no request is
        // active. While a request is active, fixes keep reaching LocationService after the
        // activity is hidden.
        stopSignalR();

        if (!mIsActiveTracking && mGoogleApiClient != null) {
            Log.d(TAG, "remove location updates (stop)");
            if (mGoogleApiClient.isConnected()) {
                // Removal uses the same mPendingIntent that was registered, and then the client is
                // disconnected. onStart connects it again.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mPendingIntent);
                mGoogleApiClient.disconnect();
            }
        }
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Always tries to remove updates and disconnect on destroy, whatever the tracking flag
        // says. Any exception is ignored, so destruction still reaches super.onDestroy.
        if (mGoogleApiClient != null) {
            try {
                Log.d(TAG, "remove location updates (destroy)");
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mPendingIntent);
                mGoogleApiClient.disconnect();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the flag that onCreate restores.
        outState.putBoolean(STATE_IS_TRACKING, mIsActiveTracking);
    }

    /**
     * Returns true only when Play Services is available. A recoverable problem shows the
     * platform's fix-it dialog. An unsupported device finishes the activity. Both failure cases
     * return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    protected void startSignalR() {
        // Starts the connection over server-sent events. get() waits, on a thread of its own so
        // that a slow push server does not hold up the UI thread, until the start attempt
        // completes. An interruption or a failed start is only logged, and the activity carries on
        // without push events.
        final SignalRFuture<Void> awaitConnection = mHubConnection.start(new ServerSentEventsTransport(mHubConnection.getLogger()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "signalr connecting");
                    awaitConnection.get();
                    Log.d(TAG, "signalr connected");
                } catch (InterruptedException e) {
                    Log.d(TAG, "interuption starting signalr");
                } catch (ExecutionException e) {
                    Log.d(TAG, "problem starting signalr");
                }
            }
        }).start();
    }

    protected void stopSignalR() {
        Log.d(TAG, "signalr stopping");
        // Closes the hub connection. startSignalR opens it again on the next onStart.
        mHubConnection.stop();
    }

    protected void initialiseSignalR() {
        // The Android platform component is loaded before the connection is built. The connection
        // URL is the HTTP client's base URL plus "/signalr".
        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        String host = AMHTTPClient.baseURLString + "/signalr";
        // The auth token is sent as a query string, and the false argument is the library's flag
        // for its default URL handling. The logger prints every library message to standard
        // output.
        mHubConnection = new HubConnection(host, "token=" + AMCredentialStore.authToken(this), false, new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                System.out.println(message);
            }
        });

        mHub = mHubConnection.createHubProxy("assistmihub");

        // On a new-message push, the message id is acknowledged through the hub's "Acknowledge"
        // method when the push carries one, and then a request refresh is scheduled. That refresh
        // picks up the new message.
        mHub.on("newMsgNotificationToMobileUser", new SubscriptionHandler1<Object>() {
            @Override
            public void run(final Object info) {
                // The payload arrives as an untyped map of strings. A push without "messageID"
                // skips the acknowledgement but still triggers the refresh.
                String id = ((Map<String, String>) info).get("messageID");
                if (id != null) {
                    long messageID = Long.parseLong(id);
                    mHub.invoke("Acknowledge", messageID);
                }
                Log.d(TAG, "signalr new message");
                mGetRequestsTaskScheduler.startTask();
            }
        }, Object.class);

        // On a read-receipt push, requestID and lastMessageID are parsed and handed to
        // markMessagesRead. That method updates local data and posts the fragment refresh to the
        // UI thread.
        mHub.on("hasReadMsgNotificationToMobileUser", new SubscriptionHandler1<Object>() {
            @Override
            public void run(final Object info) {
                Log.d(TAG, "signalr read notification");
                Map<String, String> response = (Map<String, String>) info;
                long requestId = Long.parseLong(response.get("requestID"));
                long lastId = Long.parseLong(response.get("lastMessageID"));
                markMessagesRead(requestId, lastId);
            }
        }, Object.class);
    }

    /**
     * Chooses the server stored in AMCredentialStore, builds the SignalR hub, then starts every
     * start-up fetch. Favourites, partners and offers are skipped in the OMNIA flavour.
     */
    protected void onAuthenticated() {
        // Initialise server information from preferences.
        long serverKey = AMCredentialStore.Server(this);
        ServerOptions server = AMCoreDataManager.getInstance().GetServer(this, serverKey);

        // A server key of 0 or more switches the HTTP client to that server's URL and sets the
        // title suffix. For example, server name "Test" makes later titles read "Home (Test)".
        if (server.key >= 0) {
            AMHTTPClient.getInstance().SetServer(server.url);
            mServer = " (" + server.name + ")";
        }
        initialiseSignalR();

        // Fetch data
        mGetCategoriesTask = new GetCategoriesTask();
        mGetCategoriesTask.execute((Void) null);

        if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
            mGetPartnersTask = new GetPartnersTask();
            mGetPartnersTask.execute((Void) null);

            mGetOffersTask = new GetOffersTask();
            mGetOffersTask.execute((Void) null);

            mGetFavouritesTask = new GetFavouritesTask();
            mGetFavouritesTask.execute((Void) null);
        }

        mGetRequestsTaskScheduler.startTask();

        // Device info and profile options are sent and fetched once per authentication, not on
        // every onStart.
        mSendDeviceInfoTask = new SendDeviceInfoTask();
        mSendDeviceInfoTask.execute((Void) null);

        mGetProfileOptionsTask = new GetProfileOptionsTask();
        mGetProfileOptionsTask.execute((Void) null);

        if (!AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(this)) {
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, int oldPosition, boolean viaMenu) {
        // Clears the whole back stack before switching sections, so each drawer choice starts a
        // fresh stack. onBackPressed relies on this when it checks for an empty stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Positions beyond ROOTMENULIST are ignored.
        if (position < AMConfig.ROOTMENULIST.length) {
            executeMenuItem(AMConfig.ROOTMENULIST[position].Name);
        }
    }

    public void onSectionAttached(String title, boolean homeMenu) {
        // Appends the server suffix to each section title. The action bar is updated only when one
        // exists.
        mTitle = title.concat(mServer);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMoreMenu(int index) {
        // Indexes past MOREMENULIST are ignored.
        if (index < AMConfig.MOREMENULIST.length) {
            executeMenuItem(AMConfig.MOREMENULIST[index].Name);
        }
    }

    @Override
    public void onHomeMenu(int index) {
        if (index < AMConfig.HOMEMENULIST.length) {
            executeMenuItem(AMConfig.HOMEMENULIST[index].Name);
        } else if (index - AMConfig.HOMEMENULIST.length < mHomeLevelOffers.size()) {
            index = index - AMConfig.HOMEMENULIST.length;
            Offer selected = mHomeLevelOffers.get(index);

            Log.d(TAG, "selected top offer " + selected.title);

            FragmentManager fragmentManager = getSupportFragmentManager();
            AMOfferInfoFragment fragment = AMOfferInfoFragment.newInstance(selected);

            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, "offerInfo")
                    .addToBackStack("test")
                    .commit();
        } else if (index - AMConfig.HOMEMENULIST.length - mHomeLevelOffers.size() < mHomeLevelPartners.size()) {
            index = index - AMConfig.HOMEMENULIST.length - mHomeLevelOffers.size();
            Partner selected = mHomeLevelPartners.get(index);

            Log.d(TAG, "selected top partner " + selected.name);

            // An app partner keeps its package name in link1 and is launched, or its store page
            // opened. Any other partner keeps a web address in link1, which opens in an external
            // viewer.
            if (selected.app) {
                String sPackage = selected.link1;
                onLaunchOtherApp(getApplicationContext(), sPackage);
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selected.link1));
                // Starts only when some app handles the link, since startActivity would throw otherwise.
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                }
            }
        }
    }

    @Override
    public void onProfileMenu(int index) {
        // Indexes past PROFILEMENULIST are ignored.
        if (index < AMConfig.PROFILEMENULIST.length) {
            executeMenuItem(AMConfig.PROFILEMENULIST[index].Name);
        }
    }

    @Override
    public void onSearchMenu(int type, String text) {
        String mPostcode = "";
        String mKeyword = "";
        int mMode = type;

        // 1 = postcode search, 2 = keyword search
        if (type == 1) {
            mPostcode = text;
        } else if (type == 2) {
            mKeyword = text;
        }

        // Only type 1 leads to any navigation. For type 1, the screen is chosen by category count:
        // the picker for several categories, the site list for none, and for one category the same
        // subcategory test as the "category" menu item.
        if (type == 1 && mCategories != null) {
            if (mCategories.size() > 1) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                AMCategoryFragment fragment =
                        AMCategoryFragment.newInstance(-999, mMode, mKeyword, mPostcode);

                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "category")
                        .addToBackStack("category")
                        .commit();
            } else if (mCategories.size() == 0) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                AMSiteListFragment fragment =
                        AMSiteListFragment.newInstance(-999, 0, mMode, mKeyword, mPostcode);

                fragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "siteList")
                        .addToBackStack("test")
                        .commit();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Category mCategory = mCategories.get(0);
                ArrayList<Category> mSubCategories = mCategory.subcategories;

                if (mSubCategories != null && mSubCategories.size() > 1) {
                    AMCategoryFragment fragmentCateg =
                            AMCategoryFragment.newInstance(mCategory.key, mMode, mKeyword, mPostcode);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragmentCateg, "category")
                            .addToBackStack("category")
                            .commit();
                } else {
                    long key = mCategory.key;
                    long subkey = 0;
                    if (mSubCategories != null && mSubCategories.size() == 1) {
                        subkey = mSubCategories.get(0).key;
                    }
                    AMSiteListFragment fragment = AMSiteListFragment.newInstance(key, subkey, mMode, mKeyword, mPostcode);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "siteList")
                            .addToBackStack("test")
                            .commit();
                }
            }
        }
    }

    @Override
    public void onNewRequest(long site, String requestDetail, String travelDetail) {
        AMSiteInfoFragment mFragment =
                (AMSiteInfoFragment) getSupportFragmentManager().findFragmentByTag("siteDetail");
        if (mFragment != null) {
            mFragment.newRequest();
        }

        mNewRequestTask = new NewRequestTask(site, requestDetail, travelDetail);
        mNewRequestTask.execute((Void) null);
    }

    // Public methods
    public void login() {
        // Cancels the pending fetch tasks and the current GetRequestsTask, then starts the login
        // screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity. Fetch tasks call it when
        // the server answers "not authorised".
        if (mGetCategoriesTask != null) {
            mGetCategoriesTask.cancel(true);
        }

        if (mGetPartnersTask != null) {
            mGetPartnersTask.cancel(true);
        }

        if (mGetOffersTask != null) {
            mGetOffersTask.cancel(true);
        }

        if (mGetFavouritesTask != null) {
            mGetFavouritesTask.cancel(true);
        }

        mGetRequestsTaskScheduler.cancelTasks();

        if (mGetProfileTask != null) {
            mGetProfileTask.cancel(true);
        }

        if (mSendDeviceInfoTask != null) {
            mSendDeviceInfoTask.cancel(true);
        }

        if (mCheckForPopupTask != null) {
            mCheckForPopupTask.cancel(true);
        }

        Intent myIntent = new Intent(this, AMLoginActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }

    /**
     * Returns false when favourites were never loaded, for example in the OMNIA flavour, instead
     * of failing on a null list.
     */
    public boolean isFavourite(long site) {
        int index = -1;

        if (mFavourites != null) {
            index = mFavourites.indexOf(site);
        }

        return index >= 0;
    }

    /**
     * Adds the site if absent and removes it if present, then sends the whole list to the server.
     * It expects mFavourites to be loaded. The fragment refresh happens only after the upload
     * succeeds.
     */
    public void toggleFavourite(long site) {
        // Toggle favourite
        int index = mFavourites.indexOf(site);
        if (index >= 0) {
            mFavourites.remove(index);
        } else {
            mFavourites.add(site);
        }

        mUpdateFavouritesTask = new UpdateFavouritesTask();
        mUpdateFavouritesTask.execute((Void) null);
    }

    /**
     * Registers the user for an offer. AMCoreDataManager.AcceptOffer records it locally only after
     * the server call succeeds.
     */
    public void updateOfferRegistration(long id) {
        // Send to server
        mUpdateOfferRegistrationTask = new UpdateOfferRegistrationTask(id);
        mUpdateOfferRegistrationTask.execute((Void) null);
    }

    public void updateHomeMenu() {
        Log.d(TAG, "updateHomeMenu called");
        try {
            // Runs pending transactions first, so a home fragment that was just committed can be
            // found by its tag. Any exception during this refresh is logged and swallowed.
            getSupportFragmentManager().executePendingTransactions();
            AMHomeFragment mFragment =
                    (AMHomeFragment) getSupportFragmentManager().findFragmentByTag("home");
            if (mFragment != null) {
                mFragment.onDataRefresh();
            }
        } catch (Exception e) {
            Log.d(TAG, "updateHomeMenu - exception " + e.toString());
        }
    }

    /**
     * Pattern shared by the notify methods: skip an activity already destroyed (a fetch that lands
     * after a turn; the new activity reads the stored data), flush pending fragment transactions,
     * look up known tags, and refresh only the fragments that are added (a screen under the top
     * one reloads in onResume when Back shows it). Here both the "category" and the "subcategory"
     * screens are refreshed, then the home menu.
     */
    public void notifyCategoryDataUpdated() {
        Log.d(TAG, "notifyCategoryDataUpdated");
        // Get category fragment and refresh data if visible

        if (getSupportFragmentManager().isDestroyed()) return;
        getSupportFragmentManager().executePendingTransactions();

        AMCategoryFragment mFragment =
                (AMCategoryFragment) getSupportFragmentManager().findFragmentByTag("category");
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }

        AMCategoryFragment subFragment =
                (AMCategoryFragment) getSupportFragmentManager().findFragmentByTag("subcategory");
        if (subFragment != null && subFragment.isAdded()) {
            subFragment.refreshData();
        }

        updateHomeMenu();
    }

    /**
     * Refreshes the partner screen found under the "partner" tag, then the home menu.
     */
    private void notifyPartnerDataUpdated() {
        Log.d(TAG, "notifyPartnerDataUpdated");
        // Get partner fragment and refresh data if visible

        if (getSupportFragmentManager().isDestroyed()) return;
        getSupportFragmentManager().executePendingTransactions();

        AMPartnerListFragment mFragment =
                (AMPartnerListFragment) getSupportFragmentManager().findFragmentByTag("partner");
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }

        updateHomeMenu();
    }

    /**
     * Refreshes both filtered category screens, under tags "filteredcategory" and
     * "filteredsubcategory", when they are present.
     */
    public void notifyFilteredCategoryDataUpdated() {
        Log.d(TAG, "notifyFilteredCategoryDataUpdated");
        // Get filtered category fragments and refresh data if visible

        if (getSupportFragmentManager().isDestroyed()) return;
        getSupportFragmentManager().executePendingTransactions();

        AMCategoryFragment mFragment =
                (AMCategoryFragment) getSupportFragmentManager().findFragmentByTag("filteredcategory");
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }

        AMCategoryFragment subFragment =
                (AMCategoryFragment) getSupportFragmentManager().findFragmentByTag("filteredsubcategory");
        if (subFragment != null && subFragment.isAdded()) {
            subFragment.refreshData();
        }
    }

    /**
     * Refreshes the offer list under the "offer" tag, then the home menu.
     */
    private void notifyOfferDataUpdated() {
        Log.d(TAG, "notifyOfferDataUpdated");
        // Get offer fragment and refresh data if visible

        if (getSupportFragmentManager().isDestroyed()) return;
        getSupportFragmentManager().executePendingTransactions();

        AMOfferListFragment mFragment =
                (AMOfferListFragment) getSupportFragmentManager().findFragmentByTag("offer");
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }

        updateHomeMenu();
    }

    /**
     * Refreshes the favourites screen under the "favourite" tag. It is called after a favourites
     * fetch and after a successful favourites upload.
     */
    private void notifyFavouriteDataUpdated() {
        // Get favourite fragment and refresh data if visible

        if (getSupportFragmentManager().isDestroyed()) return;
        getSupportFragmentManager().executePendingTransactions();

        AMFavouriteListFragment mFragment =
                (AMFavouriteListFragment) getSupportFragmentManager().findFragmentByTag("favourite");
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }
    }

    /**
     * After a profile fetch, refreshes whichever of the three profile screens are present: user
     * details, accessibility and permit.
     */
    private void notifyProfileDataUpdated() {
        Log.d(TAG, "notifyProfileDataUpdated");
        if (getSupportFragmentManager().isDestroyed()) return;
        getSupportFragmentManager().executePendingTransactions();

        AMUserDetailsFragment mFragment =
                (AMUserDetailsFragment) getSupportFragmentManager().findFragmentByTag("miprofile_userinfo");
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }

        AMUserAccessibilityListFragment uFragment =
                (AMUserAccessibilityListFragment)
                        getSupportFragmentManager().findFragmentByTag("miprofile_useraccessibility");
        if (uFragment != null && uFragment.isAdded()) {
            uFragment.refreshData();
        }

        AMUserPermitFragment pFragment = (AMUserPermitFragment)
                getSupportFragmentManager().findFragmentByTag("miprofile_permit");
        if (pFragment != null && pFragment.isAdded()) {
            pFragment.refreshData();
        }
    }

    /**
     * After a request fetch, a message update or a read receipt, refreshes the messages on the
     * site detail screen and the request list.
     */
    private void notifyRequestDataUpdated() {
        Log.d(TAG, "notifyRequestDataUpdated");
        // Get site detail and request fragments and refresh data if visible

        if (getSupportFragmentManager().isDestroyed()) return;
        getSupportFragmentManager().executePendingTransactions();

        AMSiteInfoFragment mFragment =
                (AMSiteInfoFragment) getSupportFragmentManager().findFragmentByTag("siteDetail");
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshMessageData();
        }

        AMRequestListFragment rFragment =
                (AMRequestListFragment) getSupportFragmentManager().findFragmentByTag("requests");
        if (rFragment != null && rFragment.isAdded()) {
            rFragment.refreshData();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        // Ensure users don't accidentally press 'Back -> Back' and go into OS.
        if (mNavigationDrawerFragment.mCurrentSelectedPosition > 0 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            mNavigationDrawerFragment.selectItem(0, true);
        } else {
            super.onBackPressed();
        }
    }

    // Location sub-system methods
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "GoogleApiClient connection connected");
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Request location updates every 40 seconds.
        mLocationRequest.setInterval(40000L);
        mLocationRequest.setFastestInterval(40000L);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, mPendingIntent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "GoogleApiClient connection has been suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "GoogleApiClient connection has failed");
    }

    /**
     * Straight-line distance in miles from the last known fix to the given point. Note the
     * argument order: longitude first, then latitude. It returns -1 when the client is not
     * connected or no fix is known yet. For example, 8046.72 m comes out as about 5.0.
     */
    public double getDistance(double lng, double lat) {
        Location dest = new Location("dest");
        dest.setLongitude(lng);
        dest.setLatitude(lat);
        Location src;

        double distance = -1;
        if (mGoogleApiClient.isConnected()) {
            src = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (src != null) {
                distance = src.distanceTo(dest) * metresToMiles;
            }
        }
        return distance;
    }

    /**
     * Last known fix as a LatLng. It returns null when the client is missing, not connected, or
     * has no fix.
     */
    public LatLng getLastLocation() {
        LatLng latLng = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (loc != null) {
                latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
            }
        }

        return latLng;
    }

    /**
     * Outcome of SendNewMessageTask. resultCode is AMResult.Success on success, and then the other
     * fields hold the server's tempKey, sent date and permanent key.
     */
    private class AsyncSendNewMessageResult {
        public int resultCode;
        public int tempKey;
        public String date;
        public int key;
    }

    /**
     * Outcome of MarkMessagesReadTask. resultCode is AMResult.Success on success, and unreadCount
     * holds the server's remaining unread total for the badge.
     */
    private class AsyncMarkMessagesReadResult {
        public int resultCode;
        public int unreadCount;
    }

    /**
     * Fetch pattern shared by the data tasks. doInBackground calls the endpoint with the stored
     * auth token and saves the JSON into AMCoreDataManager off the UI thread. onPostExecute then
     * reloads the activity's list from the manager and refreshes the fragments on the UI thread.
     * Any unexpected exception becomes AMResult.Failure.
     */
    public class GetCategoriesTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String jsonResponse = null;

                Log.d(TAG, "GetCategories called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                try {
                    jsonResponse = httpClient.Get("AMGetCategories", null, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                    // An IOException whose message is exactly "not authorised" forces a new login.
                    // Other I/O errors leave success at Failure, and the cached data stays.
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "GetCategories succeeded");

                    // Only a response that arrived is stored. The list field itself is replaced
                    // later, in onPostExecute.
                    AMCoreDataManager.getInstance().UpdateCategories(jsonResponse, AMRootActivity.this);
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "GetCategories failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // The handle is cleared whether or not the fetch succeeded, so login() will not try to
            // cancel a finished task.
            mGetCategoriesTask = null;

            if (success == AMResult.Success) {
                Log.d(TAG, "GetCategories completed");

                mCategories = AMCoreDataManager.getInstance().GetCategoryList(AMRootActivity.this).categories;
                notifyCategoryDataUpdated();
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mGetCategoriesTask = null;
        }
    }

    /**
     * Fetches partners with os=android and stores them in AMCoreDataManager. onPostExecute then
     * reloads the full, home-level and list-level partner lists.
     */
    public class GetPartnersTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String jsonResponse = null;

                Log.d(TAG, "GetCategories called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                Map<String, String> args = new HashMap<>();
                try {
                    args.put("os", "android");
                    jsonResponse = httpClient.Get("AMGetPartners", args, AMCredentialStore.authToken(AMRootActivity.this));

                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "GetCategories succeeded");

                    AMCoreDataManager.getInstance().UpdatePartners(jsonResponse, AMRootActivity.this);
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "GetPartners failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mGetPartnersTask = null;

            if (success == AMResult.Success) {
                Log.d(TAG, "GetPartners completed");

                mPartners = AMCoreDataManager.getInstance().GetPartnerList(AMRootActivity.this).partners;
                // This call already refreshes the home menu, but at that moment the home-level
                // list is still the old one. The lists are reloaded below, and updateHomeMenu runs
                // again to show them.
                notifyPartnerDataUpdated();

                mHomeLevelPartners = AMCoreDataManager.getInstance().GetHomeLevelPartnerList(AMRootActivity.this).partners;
                mListLevelPartners = AMCoreDataManager.getInstance().GetListLevelPartnerList(AMRootActivity.this).partners;

                updateHomeMenu();
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mGetPartnersTask = null;
        }
    }

    /**
     * Fetches offers from the "AMGetPromotions" endpoint with os=android. It follows the same
     * reload order as GetPartnersTask: the full list first, then the home-level and list-level
     * lists, then a second home menu refresh.
     */
    public class GetOffersTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String jsonResponse = null;

                Log.d(TAG, "GetPromotions called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                Map<String, String> args = new HashMap<>();
                try {
                    args.put("os", "android");
                    jsonResponse = httpClient.Get("AMGetPromotions", args, AMCredentialStore.authToken(AMRootActivity.this));

                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "GetPromotions succeeded");

                    AMCoreDataManager.getInstance().UpdateOffers(jsonResponse, AMRootActivity.this);
                    Log.d(TAG, "UpdateOffers succeeded");
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "GetPromotions failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mGetOffersTask = null;

            if (success == AMResult.Success) {
                Log.d(TAG, "GetPromotions completed");

                mOffers = AMCoreDataManager.getInstance().GetOfferList(AMRootActivity.this).offers;
                notifyOfferDataUpdated();
                mHomeLevelOffers = AMCoreDataManager.getInstance().GetHomeLevelOfferList(AMRootActivity.this).offers;
                mListLevelOffers = AMCoreDataManager.getInstance().GetListLevelOfferList(AMRootActivity.this).offers;

                updateHomeMenu();
            } else {
                Log.d(TAG, "GetOfferTask failed");
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mGetOffersTask = null;
        }
    }

    /**
     * Fetches favourites. If AMCoreDataManager rejects the response, success is turned back into
     * Failure, so the stale list is kept and no refresh happens.
     */
    public class GetFavouritesTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {

            try {
                String jsonResponse = null;

                Log.d(TAG, "GetFavourites called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                try {
                    jsonResponse = httpClient.Get("AMGetFavourites", null, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "GetFavourites succeeded");

                    if (!AMCoreDataManager.getInstance().UpdateFavourites(jsonResponse, AMRootActivity.this)) {
                        success = AMResult.Failure;
                    }
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "GetFavourites failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mGetFavouritesTask = null;

            if (success == AMResult.Success) {
                Log.d(TAG, "GetFavourites completed");

                mFavourites = AMCoreDataManager.getInstance().GetFavouriteList(AMRootActivity.this).favourites;
                notifyFavouriteDataUpdated();
            } else {
                Log.d(TAG, "GetFavourites completed with error");
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mGetFavouritesTask = null;
        }
    }

    /**
     * One polling round. It first sends every queued outgoing message, then fetches the request
     * list. Its onPostExecute must end with completeTask, because GetRequestsTaskScheduler counts
     * on that call to start the next run.
     */
    public class GetRequestsTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {

            try {
                String jsonResponse = null;

                Log.d(TAG, "GetRequests called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();
                ArrayList<Message> queuedMessages =
                        AMCoreDataManager.getInstance().GetQueuedMessages(AMRootActivity.this);
                // Queued messages are sent one at a time with their tempKey and creation time. The
                // server replies with the same tempKey, a sent date and a permanent key, and
                // updateMessage writes these back locally.
                for (Message m : queuedMessages) {
                    int tempKey = m.key;
                    String date = "queued";
                    int key = -1;

                    Map<String, String> args = new HashMap<>();
                    args.put("message", m.text);
                    args.put("requestID", Long.toString(m.requestId));
                    args.put("tempKey", Integer.toString(tempKey));
                    args.put("created", m.createDate);
                    try {
                        jsonResponse = httpClient.Post("AMMessage", args, AMCredentialStore.authToken(AMRootActivity.this));

                        Map<String, String> response = new Gson().fromJson(jsonResponse,
                                new TypeToken<HashMap<String, String>>() {
                                }.getType());
                        tempKey = Integer.parseInt(response.get("tempKey"));
                        date = response.get("date");
                        key = Integer.parseInt(response.get("key"));
                    } catch (IOException err) {
                        err.printStackTrace();
                        Log.d(TAG, "SendNewMessage failed");
                        // On a send failure, the message is marked with date "queued" and key -1.
                        // The method then returns AMResult.Failure at once, so the request list is
                        // not fetched in this round.
                        updateMessage(tempKey, date, key);
                        return AMResult.Failure;
                    }
                    Log.d(TAG, "SendNewMessage succeeded");

                    updateMessage(tempKey, date, key);
                }

                int success = AMResult.Failure;
                try {
                    jsonResponse = httpClient.Get("AMGetRequests", null, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (success == AMResult.Success) {
                    mRetry = false;
                    Log.d(TAG, "GetRequests succeeded");

                    // A list that AMCoreDataManager rejects counts as a failure, which leads to a
                    // retry.
                    if (!AMCoreDataManager.getInstance().UpdateRequestlist(jsonResponse, AMRootActivity.this)) {
                        success = AMResult.Failure;
                    }
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "GetRequests failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // On success, the unread badge and the tracking flag are updated from the freshly
            // stored request list.
            if (success == AMResult.Success) {
                mRetry = false;
                Log.d(TAG, "GetRequests completed");

                // Check if any active requests to start tracking
                RequestList mRequestList =
                        AMCoreDataManager.getInstance().GetRequestList(AMRootActivity.this);
                boolean active = false;
                for (Request req : mRequestList.requests) {
                    // Any request with a status below 3 counts as active. One such request is
                    // enough to keep location updates running past onStop.
                    if (req.status < 3) {
                        active = true;
                        break;
                    }
                }
                mIsActiveTracking = active;

                notifyRequestDataUpdated();

                updateBadge(mRequestList.unread);
            } else {
                mRetry = true;
                Log.d(TAG, "GetRequests completed with error");
            }

            // Retry path. With one run counted, startTask raises the count to 2 without starting
            // anything. The completeTask below drops it to 1 and starts a new GetRequestsTask, so
            // a failed round repeats until one succeeds.
            if (mRetry) {
                Log.d(TAG, "GetRequestsTask.onPostExecute - task failed so schedule retry via GetRequestsTaskScheduler");
                mGetRequestsTaskScheduler.startTask();
            }

            // Must run after the retry check. It always marks this run as finished, and it starts
            // the next run if more were requested meanwhile.
            mGetRequestsTaskScheduler.completeTask();
        }

        @Override
        protected void onCancelled(final Integer success) {
            mGetProfileTask = null;
        }
    }

    /**
     * Sends one message directly, instead of through the queue. On success it updates the local
     * copy from the server's keys and schedules a request refresh. A "not authorised" error forces
     * a login; other failures leave resultCode at AMResult.Failure.
     */
    public class SendNewMessageTask extends AsyncTask<Void, Void, AsyncSendNewMessageResult> {
        String message;
        Long requestId;
        Integer tempKey;

        SendNewMessageTask(String message, long requestId, int tempKey) {
            this.message = message;
            this.requestId = requestId;
            this.tempKey = tempKey;
        }

        @Override
        protected AsyncSendNewMessageResult doInBackground(Void... params) {
            AsyncSendNewMessageResult result = new AsyncSendNewMessageResult();

            try {
                Log.d(TAG, "SendNewMessage called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                result.resultCode = AMResult.Failure;

                Map<String, String> args = new HashMap<>();
                args.put("message", message);
                args.put("requestID", requestId.toString());
                args.put("tempKey", tempKey.toString());
                try {
                    String jsonResponse =
                            httpClient.Post("AMMessage", args, AMCredentialStore.authToken(AMRootActivity.this));

                    Map<String, String> response = new Gson().fromJson(jsonResponse,
                            new TypeToken<HashMap<String, String>>() {
                            }.getType());
                    Integer.parseInt(response.get("tempKey"));
                    Integer.parseInt(response.get("key"));

                    result.resultCode = AMResult.Success;
                    result.tempKey = Integer.parseInt(response.get("tempKey"));
                    result.date = response.get("date");
                    result.key = Integer.parseInt(response.get("key"));
                } catch (IOException err) {
                    err.printStackTrace();
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (result.resultCode == AMResult.Success) {
                    Log.d(TAG, "SendNewMessage succeeded");
                }
            } catch (Exception ee) {
                Log.d(TAG, "SendNewMessage failed");
            }

            return result;
        }

        @Override
        protected void onPostExecute(final AsyncSendNewMessageResult result) {
            if (result.resultCode == AMResult.Success) {
                Log.d(TAG, "SendNewMessage completed");

                updateMessage(result.tempKey, result.date, result.key);
                mGetRequestsTaskScheduler.startTask();
            }
        }
    }

    /**
     * Uploads the entire favourites list as one comma-separated string. It runs after each
     * toggleFavourite.
     */
    public class UpdateFavouritesTask extends AsyncTask<Void, Void, Integer> {
        String message;
        Long requestId;
        Integer tempKey;
        // The list as it is when the task is made on the UI thread; a later toggle makes a task of its own.
        final ArrayList<Number> favourites = new ArrayList<>(mFavourites);

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                Log.d(TAG, "UpdateFavourites called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;

                StringBuilder sb = new StringBuilder(128);
                // Each key is followed by a comma, trailing one included. For example, [12, 34]
                // becomes "12,34,", and an empty list sends an empty string.
                for (Number f : favourites) {
                    sb.append(f.toString() + ",");
                }

                Map<String, String> args = new HashMap<>();
                args.put("arguments", sb.toString());
                try {
                    String jsonResponse =
                            httpClient.Post("AMUpdateFavourites", args, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();

                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "UpdateFavourites succeeded");
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "UpdateFavourites failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            if (success == AMResult.Success) {
                Log.d(TAG, "UpdateFavourites completed");

                notifyFavouriteDataUpdated();
            }
        }
    }

    /**
     * Asks the server whether a popup should be shown, sending wakingFromSleep "0" and the app's
     * API level. The JSON reply is parsed into a Popup.
     */
    public class CheckForPopupTask extends AsyncTask<Void, Void, Integer> {
        Popup newData;

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                String jsonResponse = null;

                Log.d(TAG, "CheckPopup called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                try {
                    Map<String, String> args = new HashMap<>();
                    args.put("wakingFromSleep", "0");
                    args.put("api", Integer.toString(AssistMiApplication.AM_API));

                    jsonResponse = httpClient.Get("AMPopupCheck", args, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                }

                if (success == AMResult.Success) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();

                    newData =
                            gson.fromJson(jsonResponse, Popup.class);

                    Log.d(TAG, "CheckPopup succeeded");
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "CheckPopup failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mCheckForPopupTask = null;

            Log.d(TAG, "CheckPopup completed");

            if (success == AMResult.Success) {
                // The popup fragment replaces the current screen only when the server sent
                // non-empty message text. It goes on the back stack, so Back closes it.
                if (newData.msg != null && !newData.msg.isEmpty()) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AMPopupFragment fragment = AMPopupFragment.newInstance(newData);

                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "popup")
                            .addToBackStack("test")
                            .commit();
                }
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mCheckForPopupTask = null;
        }
    }

    /**
     * Posts the offer id to "AMRegisterForPromotion". After success, the acceptance is recorded
     * locally through AMCoreDataManager, using the application context set in onCreate.
     */
    public class UpdateOfferRegistrationTask extends AsyncTask<Void, Void, Integer> {
        Long id;

        UpdateOfferRegistrationTask(long key) {
            id = key;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            AMHTTPClient httpClient = AMHTTPClient.getInstance();

            int success = AMResult.Failure;

            Map<String, String> args = new HashMap<>();
            args.put("id", Long.toString(id));
            try {
                String jsonResponse =
                        httpClient.Post("AMRegisterForPromotion",
                                args, AMCredentialStore.authToken(AMRootActivity.this));
                success = AMResult.Success;
            } catch (IOException err) {
            }

            if (success == AMResult.Success) {
                Log.d(TAG, "UpdateOfferRegistration succeeded");

                AMCoreDataManager.getInstance().AcceptOffer(id, context);
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            if (success == AMResult.Success) {
                Log.d(TAG, "UpdateOfferRegistration completed");
            }
        }
    }


    /**
     * Asks the server to cancel every active request for one site. On success, local requests are
     * cancelled and a refresh is scheduled. On a connection failure, the calling summary fragment
     * is told to update.
     */
    public class CancelRequestsTask extends AsyncTask<Void, Void, Integer> {
        Long site;
        SiteInfoSummaryFragment parent;

        CancelRequestsTask(long site, SiteInfoSummaryFragment parent) {
            this.site = site;
            this.parent = parent;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Log.d(TAG, "CancelRequests called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                Map<String, String> args = new HashMap<>();
                args.put("siteID", site.toString());
                try {
                    httpClient.Post("AMCancelActiveRequests", args, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    // A failed host lookup, recognised by its message text, is reported as
                    // Failure_Connection so the user sees the connection dialog. Other I/O errors
                    // stay a plain failure and show nothing.
                    if (err.getMessage().contains("Unable to resolve host")) {
                        success = AMResult.Failure_Connection;
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "CancelRequests succeeded");
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "CancelRequests failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            if (success == AMResult.Success) {
                AMCoreDataManager.getInstance().CancelActiveRequests(AMRootActivity.this, site);

                Log.d(TAG, "CancelRequests completed");

                mGetRequestsTaskScheduler.startTask();
            } else if (success == AMResult.Failure_Connection) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AMRootActivity.this);
                builder.setTitle("Cancel Request Failed");
                builder.setCancelable(false);
                builder.setMessage("Unable to connect to the server: your internet connection may be temporarily lost.\n Please try again later.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();

                parent.update();
            }
        }
    }

    public class NewRequestTask extends AsyncTask<Void, Void, Integer> {
        Long site;
        String requestDetail;
        String travelDetail;
        String createDate;

        NewRequestTask(long site, String requestDetail, String travelDetail) {
            this.site = site;
            this.requestDetail = requestDetail;
            this.travelDetail = travelDetail;
            // The creation time is taken when the task is built, not when it runs, so the request
            // carries the moment the user submitted it.
            createDate = GetUTCdatetimeAsString();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Log.d(TAG, "NewRequest called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;

                Map<String, String> args = new HashMap<>();
                args.put("siteID", site.toString());
                args.put("requestDetails", requestDetail);
                args.put("travelDetails", travelDetail);
                args.put("created", createDate);
                try {
                    String jsonResponse =
                            httpClient.Post("AMAssistanceRequest", args, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    Log.d(TAG, "NewRequest failed");
                    if (err.getMessage().contains("Unable to resolve host")) {
                        success = AMResult.Failure_Connection;
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "NewRequest succeeded");
                }

                return success;
            } catch (Exception ee) {
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // The task handle is cleared only on success. After a connection failure it stays set,
            // because the dialog's OK handler reads the stored details back from it.
            if (success == AMResult.Success) {
                mNewRequestTask = null;

                Log.d(TAG, "NewRequest completed");

                mGetRequestsTaskScheduler.startTask();
            } else if (success == AMResult.Failure_Connection) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AMRootActivity.this);
                builder.setTitle("Send Request Failed");
                builder.setCancelable(false);
                builder.setMessage("Unable to connect to the server: your internet connection may be temporarily lost.\n Please try again later.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // After the dialog is dismissed, the new-request form opens again with the
                        // same site, request detail and travel detail, so the user can resend
                        // without retyping.
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        AMNewRequestFragment newRequest = AMNewRequestFragment.newInstance(
                                mNewRequestTask.site,
                                mNewRequestTask.requestDetail,
                                mNewRequestTask.travelDetail);
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, newRequest, "dialog")
                                .addToBackStack("dialog")
                                .commit();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Tells the server that a request's messages were read. The reply's "unread" total is shown in
     * the badge, and a failure leaves the badge unchanged.
     */
    public class MarkMessagesReadTask extends AsyncTask<Void, Void, AsyncMarkMessagesReadResult> {
        Long request;

        MarkMessagesReadTask(long request) {
            this.request = request;
        }

        @Override
        protected AsyncMarkMessagesReadResult doInBackground(Void... params) {
            AsyncMarkMessagesReadResult result = new AsyncMarkMessagesReadResult();

            try {
                Log.d(TAG, "MarkMessagesRead called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                result.resultCode = AMResult.Failure;

                Map<String, String> args = new HashMap<>();
                args.put("requestID", request.toString());
                try {
                    String jsonResponse =
                            httpClient.Get("AMMarkMessagesRead", args, AMCredentialStore.authToken(AMRootActivity.this));

                    Map<String, String> response = new Gson().fromJson(jsonResponse,
                            new TypeToken<HashMap<String, String>>() {
                            }.getType());
                    result.unreadCount = Integer.parseInt(response.get("unread"));
                    result.resultCode = AMResult.Success;
                } catch (IOException err) {
                    Log.d(TAG, "MarkMessagesRead failed");
                }

                if (result.resultCode == AMResult.Success) {
                    Log.d(TAG, "MarkMessagesRead succeeded");
                }
            } catch (Exception ee) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(final AsyncMarkMessagesReadResult result) {
            if (result.resultCode == AMResult.Success) {
                updateBadge(result.unreadCount);

                Log.d(TAG, "MarkMessagesRead completed");
            }
        }
    }

    /**
     * Fetches the user profile and stores it. The profile screens are refreshed only when
     * AMCoreDataManager accepts the response.
     */
    public class GetProfileTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {

            try {
                String jsonResponse = null;

                Log.d(TAG, "GetProfile called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                try {
                    jsonResponse = httpClient.Get("AMGetProfile", null, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "GetProfile succeeded");

                    if (!AMCoreDataManager.getInstance().UpdateUserProfile(jsonResponse, AMRootActivity.this)) {
                        success = AMResult.Failure;
                    }
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "GetProfile failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mGetProfileTask = null;

            if (success == AMResult.Success) {
                Log.d(TAG, "GetProfile completed");

                notifyProfileDataUpdated();
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mGetProfileTask = null;
        }
    }

    /**
     * Fetches the profile option list. mProfileOptions is reloaded on the background thread right
     * after storing, even if AMCoreDataManager has just rejected the response.
     */
    public class GetProfileOptionsTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {

            try {
                String jsonResponse = null;

                Log.d(TAG, "GetProfileOptions called");

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;
                try {
                    jsonResponse = httpClient.Get("AMGetProfileList", null, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "GetProfileOptions succeeded");

                    if (!AMCoreDataManager.getInstance().UpdateProfileOptionsList(jsonResponse, AMRootActivity.this)) {
                        success = AMResult.Failure;
                    }

                    mProfileOptions = AMCoreDataManager.getInstance().GetProfileOptionsList(getApplication()).profile;
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "GetProfileOptions failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mGetProfileOptionsTask = null;

            if (success == AMResult.Success) {
                Log.d(TAG, "GetProfileOptions completed");
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mGetProfileOptionsTask = null;
        }
    }

    /**
     * Keeps at most one GetRequestsTask running. mNumTasks counts requested runs. Example:
     * startTask makes it 1 and starts a run; two more calls make it 3 with nothing new started;
     * each completeTask then starts another run while the count stays above 0.
     */
    public class GetRequestsTaskScheduler {

        private Integer mNumTasks;
        private GetRequestsTask mTask;

        public GetRequestsTaskScheduler() {
            Log.d(TAG, "GetRequestsTaskScheduler instance created");
            mNumTasks = 0;
            mTask = null;
        }

        public synchronized void startTask() {
            Log.d(TAG, "GetRequestsTaskScheduler.starTask called - numTasks=" + mNumTasks.toString());
            mNumTasks++;
            Log.d(TAG, "GetRequestsTaskScheduler.startTask - now numTasks=" + mNumTasks.toString());

            // Only the call that lifts the count from 0 to 1 starts a task. Later calls just add
            // to the count.
            if (mNumTasks == 1) {
                Log.d(TAG, "GetRequestsTaskScheduler.starTask first task started");
                mTask = new GetRequestsTask();
                mTask.execute((Void) null);
            }
        }

        public synchronized void completeTask() {
            Log.d(TAG, "GetRequestsTaskScheduler.completeTask called - numTasks=" + mNumTasks.toString());
            mNumTasks--;
            Log.d(TAG, "GetRequestsTaskScheduler.completeTask - now numTasks=" + mNumTasks.toString());

            // Remaining requests are served by one run at a time. Calls that piled up during a run
            // each cost one more run, not one combined run.
            if (mNumTasks > 0) {
                Log.d(TAG, "GetRequestsTaskScheduler.comapleteTask - next task started");
                mTask = new GetRequestsTask();
                mTask.execute((Void) null);
            } else {
                Log.d(TAG, "GetRequestsTaskScheduler.comapleteTask - no more tasks scheduled");
            }
        }

        /**
         * Cancels only the most recently started task. The counter is left as it is.
         */
        public void cancelTasks() {
            Log.d(TAG, "GetRequestsTaskScheduler.cancelTask called");
            mTask.cancel(true);
        }
    }

    /**
     * Resends the push token when one is known, then posts the device model, the OS release and
     * the app versionName. An unreadable versionName is sent as an empty string.
     */
    public class SendDeviceInfoTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {

            try {
                Log.d(TAG, "SendDeviceInfo called");

                // sendTokenToServer is called here for its side effect only; its result is
                // ignored.
                if(!regid.isEmpty()) sendTokenToServer(regid);

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                int success = AMResult.Failure;

                PackageManager manager = getApplication().getPackageManager();
                String version = "";
                try {
                    PackageInfo info = manager.getPackageInfo(
                            getApplication().getPackageName(), 0);
                    version = info.versionName;
                } catch (Exception exc) {
                }

                Map<String, String> args = new HashMap<>();
                args.put("device", android.os.Build.MODEL);
                args.put("system", "Android");
                args.put("os", android.os.Build.VERSION.RELEASE);
                args.put("software", version);

                try {
                    httpClient.Post("AMSetDeviceInfo", args, AMCredentialStore.authToken(AMRootActivity.this));
                    success = AMResult.Success;
                } catch (IOException err) {
                    err.printStackTrace();
                    if (err.getMessage().equals("not authorised")) {
                        Log.d(TAG, "forced login " + err.toString());
                        login();
                    }
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "SendDeviceInfo succeeded");
                }

                return success;
            } catch (Exception ee) {
                Log.d(TAG, "SendDeviceInfo failed");
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mSendDeviceInfoTask = null;

            if (success == AMResult.Success) {
                Log.d(TAG, "SendDeviceInfo completed");
            }
        }

        @Override
        protected void onCancelled(final Integer success) {
            mSendDeviceInfoTask = null;
        }
    }

    /**
     * Queues the message locally rather than sending it. The next GetRequestsTask run sends it,
     * together with any other queued messages.
     */
    public void sendNewMessage(String message, long requestId) {
        AMCoreDataManager.getInstance().QueueNewMessage(AMRootActivity.this, message, requestId);
        mGetRequestsTaskScheduler.startTask();
    }

    /**
     * Records the read state locally. The fragment refresh is posted to the UI thread, so the
     * SignalR handler can call this from any thread.
     */
    public void markMessagesRead(long requestId, long lastId) {
        AMCoreDataManager.getInstance().MarkMessagesRead(AMRootActivity.this, requestId, lastId);

        // Refresh view
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyRequestDataUpdated();
            }
        });
    }

    /**
     * Marks the messages read locally first, so the screen changes at once, then tells the server.
     * The badge is updated when the server answers.
     */
    public void markLocalMessagesRead(long requestId) {
        AMCoreDataManager.getInstance().MarkLocalMessagesRead(AMRootActivity.this, requestId);

        mMarkMessagesReadTask = new MarkMessagesReadTask(requestId);
        mMarkMessagesReadTask.execute((Void) null);
    }

    /**
     * Writes the server's sent time and permanent key onto the message with this tempKey. The
     * refresh is posted to the UI thread because GetRequestsTask calls this from doInBackground.
     */
    public void updateMessage(final int tempKey, final String sentTime, final int key) {
        AMCoreDataManager.getInstance().UpdateMessage(AMRootActivity.this, tempKey, sentTime, key);

        // Refresh view
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyRequestDataUpdated();
            }
        });
    }

    /**
     * Starts a cancellation for the site. The fragment is kept so it can be updated if the
     * connection fails.
     */
    public void cancelAllRequests(long site, SiteInfoSummaryFragment parent) {
        mCancelRequestsTask = new CancelRequestsTask(site, parent);
        mCancelRequestsTask.execute((Void) null);
    }

    // *************************** GCM Methods ***************************

    private void storeRegistrationId(Context context, String regId) {
        // Stores the id together with the current versionCode, so a later app update makes
        // getRegistrationId reject it.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        // An empty string means "no usable registration". Both a missing id and a version mismatch
        // return it.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // The default of Integer.MIN_VALUE ensures that an id saved without a version never
        // matches the current versionCode.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers for push in the background, sends the new id to the server, then saves it in
     * preferences. On an IOException, neither the upload nor the save happens. The result text is
     * built but not used.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server.
                    sendTokenToServer(regid);

                    // Persist the regID.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Posts the push token and returns the server's "success" field as an int. Any failure,
     * including a missing or unparseable field, returns AMResult.Failure. An error whose message
     * is "not authorised" forces a login.
     */
    int sendTokenToServer(String token) {
        AMHTTPClient httpClient = AMHTTPClient.getInstance();

        int success = AMResult.Failure;

        Map<String, String> args = new HashMap<>();
        args.put("pushToken", token);
        args.put("os", "Android");

        try {
            String jsonResponse =
                    httpClient.Post("AMSetDeviceToken", args, AMCredentialStore.authToken(AMRootActivity.this));

            Map<String, String> response = new Gson().fromJson(jsonResponse,
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
            success = Integer.parseInt(response.get("success"));

        } catch (Exception err) {
            err.printStackTrace();
            if ("not authorised".equals(err.getMessage())) {
                Log.d(TAG, "forced login " + err.toString());
                login();
            }
        }

        return success;
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // The context argument is not used. The file is always this activity's private
        // preferences, named after the class's simple name.
        return getSharedPreferences(AMRootActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * The integer versionCode of the running package. A NameNotFoundException is rethrown as a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void startNewActivity(Context context, String packageName) {
        // Same behaviour as onLaunchOtherApp: it launches the package if installed, otherwise it
        // opens its store listing, always in a new task.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            // Not installed: bring user to the market
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
