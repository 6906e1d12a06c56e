/*
 * Shows one site as a set of swipeable tabs built from the configured tab list, and keeps their
 * data up to date. On first creation it fetches the site detail from the server in
 * GetSiteDetailTask. On success it stores the detail through the core data manager, refreshes the
 * summary and messages tabs, and then chains GetSiteDirectionsTask and ParserTask to fetch and
 * parse a route from the device location to the site. The child tab fragments are looked up
 * through the pager's fragment tags and told to update. The route, the site detail, the current
 * location and the active request id live in public fields here, where the tabs can read them.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvivia.alvivia.AMConfig;
import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.AMSlidingTabItem;
import com.alvivia.alvivia.core.models.DirectionStep;
import com.alvivia.alvivia.core.models.SiteDetail;
import com.alvivia.alvivia.slidingtabs.SlidingTabLayout;
import com.alvivia.alvivia.utilities.DirectionsJsonParser;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The host activity must be an AMRootActivity, because onCreate, onResume and
 * GetSiteDirectionsTask cast getActivity() to it without checking.
 */
public class AMSiteInfoFragment extends Fragment {

    /**
     * These keys are shared by the arguments bundle and the saved-state bundle, so the tab index
     * and the request id are read from the same keys in both.
     */
    private final static String ARG_KEY = "key";
    private final static String ARG_NAME = "name";
    private final static String ARG_CURRENT_TAB = "currenttab";
    private final static String ARG_REQUESTID = "requestId";
    private final static String ARG_DST_LAT = "dstLat";
    private final static String ARG_DST_LNG = "dstLng";
    private final static String ARG_SRC_LAT = "srcLat";
    private final static String ARG_SRC_LNG = "srcLng";

    /**
     * The debug flag is false and is not read anywhere in this class.
     */
    private final static String TAG = "AM_SiteInfo";
    private final boolean debug = false;

    /**
     * Each task field is cleared in onPostExecute or onCancelled, so it is non-null only while its
     * task is running.
     */
    private GetSiteDetailTask mGetSiteDetailTask = null;
    private GetSiteDirectionsTask mGetSiteDirectionsTask = null;
    /**
     * Holds the parsed route steps, or a single placeholder step when no origin location was
     * known. After a restore it is reloaded from the data manager rather than refetched.
     */
    public List<DirectionStep> routeInfo = null;
    /**
     * Recomputed from the data manager in onCreate and refreshMessageData. It is forced true in
     * newRequest before any server round trip.
     */
    public boolean mHasRequest = false;

    private long mKey;              //ID of the current site
    private String mName;           //Name of current site
    SiteInfoAdapter mAdapter;
    ViewPager mPager;
    private int mCurrentTab;

    /**
     * Filled from the data manager's cache in onCreate, and reloaded after GetSiteDetailTask
     * succeeds. GetSiteDirectionsTask reads its lat and lng as the route destination.
     */
    public SiteDetail mSiteDetail = null;
    public LatLng src = null;           //current location of the user's device
    public LatLng dst = null;
    /**
     * A negative value means no request. newInstance opens the MESSAGES tab only when it is 0 or
     * more.
     */
    public long mRequestId = -1;
    /**
     * Set by newRequest and consumed once by refreshMessageData, which then resets mRequestId to
     * -1.
     */
    private boolean newRequest = false;

    SlidingTabLayout mSlidingTabLayout;

    /**
     * Scans AMConfig.SITEINFOTABS and returns the index of the first item whose Name matches
     * tabName, or -1 when none matches. Callers use the result directly as a pager position.
     */
    public static int getInfoTabIndex(String tabName)
    {
        int index = -1;
        for (int i = 0; i < AMConfig.SITEINFOTABS.length; i++) {
            AMSlidingTabItem item = AMConfig.SITEINFOTABS[i];
            if (item.Name == tabName) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * lat and lng are unboxed by putDouble, so passing null throws a NullPointerException here.
     */
    public static AMSiteInfoFragment newInstance(long keyId, String name, Double lat, Double lng, long requestId) {
        AMSiteInfoFragment fragment = new AMSiteInfoFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_KEY, keyId);                   //this will be the siteId
        args.putLong(ARG_REQUESTID, requestId);
        args.putString(ARG_NAME, name);

        // For example, requestId 12 opens on the MESSAGES tab index, while -1 opens on tab 0.
        // onCreate may still reset this to 0 if the site has no active request.
        if (requestId >= 0) {
            args.putInt(ARG_CURRENT_TAB, AMSiteInfoFragment.getInfoTabIndex("MESSAGES"));
        }
        else{
            args.putInt(ARG_CURRENT_TAB, 0);
        }
        // These coordinates become dst in onCreate. The route itself is requested against
        // mSiteDetail's coordinates, not these.
        args.putDouble(ARG_DST_LAT, lat);
        args.putDouble(ARG_DST_LNG, lng);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so all state
     * must come from arguments or saved state.
     */
    public AMSiteInfoFragment() {
        //required empty constructor for fragment manager
    }

    /**
     * The order matters: arguments are read first, then saved state overrides the tab and request
     * id, and finally the MESSAGES tab is checked against the active-request state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mKey = getArguments().getLong(ARG_KEY);                     //get id of site being showed
            mRequestId = getArguments().getLong(ARG_REQUESTID);
            mName = getArguments().getString(ARG_NAME);                 //title shown in action bar
            mCurrentTab = getArguments().getInt(ARG_CURRENT_TAB);
            // Only the upper bound is clamped; for example, index 4 with 4 configured tabs becomes
            // 0.
            if (mCurrentTab >= AMConfig.SITEINFOTABS.length) {
                mCurrentTab = 0;
            }
            dst = new LatLng(getArguments().getDouble(ARG_DST_LAT), getArguments().getDouble(ARG_DST_LNG));
        }
        // On restore no network task is started; the route comes from the data manager instead.
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(ARG_CURRENT_TAB);
            if (mCurrentTab >= AMConfig.SITEINFOTABS.length){
                mCurrentTab = 0;
            }
            //Only populate routeInfo from data manager
            routeInfo = AMCoreDataManager.getInstance().GetDirections(this.getActivity());
            // If the source was not saved, Bundle.getDouble returns 0.0 for both values, giving a
            // LatLng of (0,0). The live location below replaces it when one is available.
            src = new LatLng(savedInstanceState.getDouble(ARG_SRC_LAT), savedInstanceState.getDouble(ARG_SRC_LNG));
            mRequestId = savedInstanceState.getLong(ARG_REQUESTID);
        }
        else {
            /*get site details using siteID if we have one */
            mGetSiteDetailTask = new GetSiteDetailTask();
            // Started only on first creation; its onPostExecute goes on to start the directions
            // fetch.
            mGetSiteDetailTask.execute((Void) null);
        }

        // Read synchronously from the cache, so the tabs have data before GetSiteDetailTask
        // finishes. The task refreshes it afterwards.
        mSiteDetail = AMCoreDataManager.getInstance().GetSiteDetail(this.getActivity(), mKey);  //get site detail from core data manager

        /*Get current location of user device*/
        LatLng cLoc = ((AMRootActivity) this.getActivity()).getLastLocation();
        if (cLoc != null) {
            src = cLoc;
        }

        // Without an active request the MESSAGES tab is not used as the start tab, even when the
        // arguments or saved state asked for it.
        mHasRequest = AMCoreDataManager.getInstance().HasActiveRequest(this.getActivity(), mKey);
        if (!mHasRequest && mCurrentTab == getInfoTabIndex("MESSAGES")){
            mCurrentTab = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_amsite_info, container, false);
        // Setup the ViewPager and attach the adapter
        mAdapter = new SiteInfoAdapter(getChildFragmentManager());
        // The tabs are created by the child fragment manager, so findFragmentByPosition searches
        // that manager, not the activity's.
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mSlidingTabLayout = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mPager);

        // Every tab uses the same colours; the position argument is ignored.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(getContext(),R.color.amSelectedTab);
            }

            @Override
            public int getDividerColor(int position) {
                return ContextCompat.getColor(getContext(),R.color.white);
            }

        });

        // Only page selection acts. Selecting MESSAGES pushes the current mRequestId into that
        // tab, which is otherwise updated only when refreshMessageData runs while it is showing.
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                //In messages tab, show most recent requests messages
                AMSlidingTabItem item = AMConfig.SITEINFOTABS[position];
                // The names are compared by content here, whereas getInfoTabIndex compares them
                // with ==.
                if (item.Name.compareTo("MESSAGES") == 0){
                    // This can be null if the pager has not created that page yet, and the check
                    // below then skips the update.
                    SiteInfoMessagesFragment mSiteInfoMessagesFragment = (SiteInfoMessagesFragment) findFragmentByPosition(getInfoTabIndex("MESSAGES"));
                    if (mSiteInfoMessagesFragment != null) {
                        mSiteInfoMessagesFragment.update(mRequestId);
                    }

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Restores the tab chosen in onCreate; onResume sets it again after every resume.
        mPager.setCurrentItem(mCurrentTab);
        Log.d(TAG, "mPager.setCurrentItem(mCurrentTab) " + mCurrentTab);

        return v;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity) this.getActivity()).onSectionAttached(mName, true);
        // Reapplies mCurrentTab, which newRequest also updates, so returning to this fragment
        // shows the last chosen tab.
        mPager.setCurrentItem(mCurrentTab);
    }

    /**
     * Stores the visible tab, the device location and the request id, which onCreate reads back
     * when savedInstanceState is non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onSaveInstanceState can run before onCreateView has created the pager, so tab 0 is saved
        // in that case.
        if (mPager != null) {
            outState.putInt(ARG_CURRENT_TAB, mPager.getCurrentItem());
        }
        else {
            outState.putInt(ARG_CURRENT_TAB, 0);
        }
        // When src is null, no coordinates are saved and the restore falls back to (0,0).
        if (src != null) {
            outState.putDouble(ARG_SRC_LAT, src.latitude);
            outState.putDouble(ARG_SRC_LNG, src.longitude);
        }
        // The request id is saved after any reset by refreshMessageData, so a restore keeps the
        // cleared value.
        outState.putLong(ARG_REQUESTID, mRequestId);
    }

    /**
     * Builds one page per configured tab. FragmentPagerAdapter keeps created pages in the child
     * fragment manager under tags derived from the pager id and the item id.
     */
    public class SiteInfoAdapter extends FragmentPagerAdapter {
        public SiteInfoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The pager length follows the configuration, so adding an entry there adds a page,
            // which getItem must also handle.
            return AMConfig.SITEINFOTABS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String text = "undefined";
            // Positions past the end get the title "undefined" instead of throwing.
            if (position <= AMConfig.SITEINFOTABS.length -1){
                AMSlidingTabItem item = AMConfig.SITEINFOTABS[position];
                text = item.Name;
            }
            return text;
        }

        /**
         * Chooses the page by the tab's Name rather than its position, so reordering the
         * configured tabs needs no change here.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position <= AMConfig.SITEINFOTABS.length - 1) {
                AMSlidingTabItem item = AMConfig.SITEINFOTABS[position];
                // Only MESSAGES receives real arguments: the site id and the request id current
                // when the page is first created.
                switch (item.Name) {
                    case "INFO":
                        fragment = SiteInfoSummaryFragment.newInstance("a", "b");
                        break;
                    case "MAP":
                        fragment = SiteInfoMapFragment.newInstance("a", "b");
                        break;
                    case "DIRECTIONS":
                        fragment = SiteInfoDirectionsFragment.newInstance("a", "b");
                        break;
                    case "MESSAGES":
                        fragment = SiteInfoMessagesFragment.newInstance(mKey, mRequestId);
                        break;
                    // An unknown name yields a null fragment.
                    default:
                        break;

                }
            }
            return fragment;
        }
    }

    /**
     * Relies on the tag FragmentPagerAdapter gives each page, "android:switcher:" + view id + ":"
     * + item id. With the default getItemId, which returns the position, position 2 in a pager
     * with id 7 gives "android:switcher:7:2".
     */
    public Fragment findFragmentByPosition(int position) {
        // Returns null before onCreateView has run, or when the page has not been created yet, so
        // every caller checks for null.
        return mPager == null || mAdapter == null ? null
                : getChildFragmentManager().findFragmentByTag("android:switcher:"
                + mPager.getId() + ":" + mAdapter.getItemId(position));
    }

    //Refreshes the summary and messages tabs
    public void refreshMessageData(){
        Log.d(TAG, "refreshMessageData called");

        // After newRequest, the first refresh clears the stored request id and the flag, so later
        // refreshes are not affected.
        if (newRequest) {
            mRequestId = -1;
            newRequest = false;
        }

        //get info tab fragment (Summary)
        if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
            // This casts to the summary type, so the configured INFO position must hold a
            // SiteInfoSummaryFragment.
            SiteInfoSummaryFragment mSiteInfoSummaryFragment = (SiteInfoSummaryFragment) findFragmentByPosition(getInfoTabIndex("INFO"));
            if (mSiteInfoSummaryFragment != null) {
                mSiteInfoSummaryFragment.update();
            }
        }

        //get messages tab fragment (History)
        //only refresh if on that tab
        int tabNum = getInfoTabIndex("MESSAGES");
        // mPager is used without a null check, so this method must only run after onCreateView.
        int iCurr = mPager.getCurrentItem();
        Log.d(TAG,"mPager.getCurrentItem() = " + iCurr);
        SiteInfoMessagesFragment mSiteInfoMessagesFragment = (SiteInfoMessagesFragment) findFragmentByPosition(tabNum);
        // Only the visible messages tab is refreshed; the page listener refreshes it when it is
        // selected later.
        if (mSiteInfoMessagesFragment != null && mPager.getCurrentItem() == tabNum){
            mSiteInfoMessagesFragment.update(mRequestId);
        }

        // Recomputed after the refresh so later checks, such as the start-tab check on recreation,
        // see the current request state.
        mHasRequest = AMCoreDataManager.getInstance().HasActiveRequest(this.getActivity(), mKey);
        // Lets the pager rebind titles and pages after the request state may have changed.
        mAdapter.notifyDataSetChanged();
    }

    //Refreshes the map and directions tabs
    public void refreshDirectionsData() {
        Log.d(TAG,"refreshDirections called");

        // For the OMNIA flavour, neither the map nor the directions tab is touched.
        if (AMConfig.AM_FLAVOUR != AssistMiApplication.AMFlavour.OMNIA) {
            //get map tab fragment
            SiteInfoMapFragment mSiteInfoMapFragment = (SiteInfoMapFragment) findFragmentByPosition(getInfoTabIndex("MAP"));
            // The map and directions tabs read routeInfo and the site detail, so this runs after
            // routeInfo is set.
            if (mSiteInfoMapFragment != null) {
                mSiteInfoMapFragment.update();
            }

            //get directions tab fragment
            SiteInfoDirectionsFragment mSiteInfoDirectionsFragment = (SiteInfoDirectionsFragment) findFragmentByPosition(getInfoTabIndex("DIRECTIONS"));
            if (mSiteInfoDirectionsFragment != null) {
                mSiteInfoDirectionsFragment.update();
            }
        }
    }

    /*called by fragments after a new request is created*/
    public void newRequest() {
        //tell summary fragment that a new request has been created
        SiteInfoSummaryFragment mSiteInfoSummaryFragment = (SiteInfoSummaryFragment) findFragmentByPosition(getInfoTabIndex("INFO"));
        // This is skipped silently when the summary page has not been created.
        if (mSiteInfoSummaryFragment != null){
            mSiteInfoSummaryFragment.onNewRequest();
        }

        // The flag makes the next refreshMessageData reset mRequestId to -1. mHasRequest is set
        // without asking the data manager, so MESSAGES is allowed as the current tab.
        newRequest = true;
        mHasRequest = true;
        // mCurrentTab is kept in step so onResume reopens MESSAGES rather than the old tab.
        mPager.setCurrentItem(getInfoTabIndex("MESSAGES")); //change tab to messages list on new request
        mCurrentTab = getInfoTabIndex("MESSAGES");
        Log.d(TAG, "mPager.setCurrentItem(getInfoTabIndex(\"MESSAGES\")) " + getInfoTabIndex("MESSAGES"));
    }


    /**
     * Represents an asynchronous task to retrieve site details used in Summary display *from server*
     */
    public class GetSiteDetailTask extends AsyncTask<Void, Void, Integer> {

        GetSiteDetailTask(){

        }

        /**
         * Returns an AMResult code. The network call and the cache write both run on the
         * background thread, and onPostExecute decides what the UI does.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String jsonResponse = null;

                AMHTTPClient httpClient = AMHTTPClient.getInstance();
                Map<String, String> args = new HashMap<>();
                // The server expects the site id as a decimal string under this key.
                args.put("siteID", String.valueOf(mKey));

                // Stays Failure unless the Get call returns normally.
                int success = AMResult.Failure;

                try {
                    jsonResponse = httpClient.Get("AMGetSiteDetail", args, AMCredentialStore.authToken(getActivity()));

                    success = AMResult.Success;
                }
                catch (IOException e){

                    e.printStackTrace();
                    // Only an unresolved host counts as a connection failure; other IOExceptions
                    // stay Failure. A null exception message throws here, and the outer catch
                    // turns that into Failure.
                    if (e.getMessage().contains("Unable to resolve host")){
                        success = AMResult.Failure_Connection;
                    }
                }

                // The cache is written before onPostExecute runs, so the GetSiteDetail call there
                // reads the new data.
                if (success == AMResult.Success) {

                    // Skip the update when the fragment is no longer attached to an activity (isAdded()
                    // is still false here while the transaction that adds it has not run yet)
                    if (getActivity() != null) {
                        // A write only happens while an activity is present, because the data
                        // manager needs it as a context.
                        AMCoreDataManager.getInstance().UpdateSiteDetail(jsonResponse, getActivity());
                    }
                }

                return success;
            }
            catch (Exception e){
                return AMResult.Failure;
            }
        }

        /**
         * Runs on the UI thread. It clears the task field first, so a finished task is never left
         * referenced.
         */
        @Override
        protected void onPostExecute(final Integer success) {
            // Cleared whether or not the fragment is still added.
            mGetSiteDetailTask = null;

            // Skip the update when the fragment is no longer attached to an activity
            if (isAdded()) {
                // Only success starts the directions fetch, which therefore always uses the
                // refreshed mSiteDetail. Plain Failure shows nothing.
                if (success == AMResult.Success) {
                    mSiteDetail = AMCoreDataManager.getInstance().GetSiteDetail(getActivity(), mKey);
                    refreshMessageData();

                    //now need to get directions between mSiteDetail & location of device, represented by src
                    mGetSiteDirectionsTask = new GetSiteDirectionsTask();
                    // Starts the second stage of the chain; its result is passed on to ParserTask.
                    mGetSiteDirectionsTask.execute((Void) null);
                } else if (success == AMResult.Failure_Connection) {
                    //no connection so show a dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The dialog can only be dismissed with its button, because
                    // setCancelable(false) blocks back-press dismissal.
                    builder.setTitle("Query Failed");
                    builder.setCancelable(false);
                    builder.setMessage("Unable to connect to the server: your internet connection may be temporarily lost.\n Please try again later.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }

        /**
         * Clears the field on cancellation as well.
         */
        @Override
        protected void onCancelled() {
            mGetSiteDetailTask = null;
        }
    }

    /*Async task for getting routing instructions to site */
    private class GetSiteDirectionsTask extends AsyncTask<Void, Void, String> {

        /**
         * Returns null only when no origin location is known, which onPostExecute treats as the
         * placeholder case. After an IOException it returns jsonResponse's initial value instead.
         */
        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "GetSiteDirections called");
            String jsonResponse = "";

            AMHTTPClient httpClient = AMHTTPClient.getInstance();
            Map<String, String> args = new HashMap<>();

            // The location is read again here, since it may have changed or become available since
            // onCreate (unless the fragment has detached meanwhile).
            AMRootActivity root = (AMRootActivity) getActivity();
            // getActivity() can be null here if the fragment detached while the task was queued,
            // so that case is checked.
            LatLng cLoc = root != null ? root.getLastLocation() : null;
            if (cLoc != null) {
                src = cLoc;
            }
            //if null then return null, don't continue with task
            if (src == null) {
                // With no fresh or saved location there is no origin, so no request is made.
                jsonResponse = null;
            }
            else {
                double oLat = src.latitude;
                double oLng = src.longitude;

                // The endpoint can be overridden with the am.directions system property; otherwise
                // the Google Directions JSON endpoint is used.
                String url = System.getProperty("am.directions", "https://maps.googleapis.com/maps/api/directions/json");

                // Enter user's current and onsite location as key/value pair
                args.put("origin", oLat + "," + oLng);
                // The destination is the site detail's own coordinates, as a "lat,lng" pair like
                // the origin; dst is not used.
                args.put("destination", mSiteDetail.lat + "," + mSiteDetail.lng);
                args.put("sensor", "false");

                try {
                    Log.d(TAG, "GetSiteDirections succeeded");
                    // This Get overload takes a full URL and no auth token, unlike the site-detail
                    // call.
                    jsonResponse = httpClient.Get(url, args);
                } catch (IOException e) {
                    //no routes = failure
                    Log.d(TAG, "GetSiteDirections failed");
                    e.printStackTrace();
                }
            }
            return jsonResponse;
        }

        /**
         * A non-null result always goes to the parser. Only a null result takes the placeholder
         * branch, and only while the fragment is added.
         */
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // Created here but started only when there is a result to parse.
            ParserTask parserTask = new ParserTask();
            Log.d(TAG, "GetSiteDirections completed");

            // Invokes the thread for parsing the JSON data
            if (result != null) {
                // Parsing happens in yet another background task, so the JSON is not parsed on the
                // UI thread.
                parserTask.execute(result);
            }
            else if (isAdded()) { //set routing instructions to unable to calc and notify fragments instead of calling parser task
                // With no origin, the tabs get a single zero-distance step with a message, so they
                // still have something to show.
                ArrayList<DirectionStep> output = new ArrayList<>();
                DirectionStep nullStep = new DirectionStep();
                nullStep.directionInstructions = "Unable to calculate directions";
                nullStep.distanceMiles = 0;
                output.add(nullStep);
                // The placeholder is kept both in the field and in the data manager, so a later
                // restore reloads it too.
                routeInfo = output;
                AMCoreDataManager.getInstance().UpdateDirections(output, getActivity());
                refreshMessageData();
                refreshDirectionsData();
            }
        }
    }

    /**
     * Turns the directions JSON into steps with DirectionsJsonParser off the UI thread, then
     * stores and shows them.
     */
    private class ParserTask extends AsyncTask<String, Integer, ArrayList<DirectionStep>> {

        // Parsing the data in non-ui thread
        @Override
        protected ArrayList<DirectionStep> doInBackground(String... jsonData) {
            // Stays null if the JSON is invalid or the parser throws, because the catch below
            // swallows the exception.
            ArrayList<DirectionStep> routes = null;
            try {
                // Only the first string passed to execute is parsed.
                JSONObject jObject = new JSONObject(jsonData[0]);
                DirectionsJsonParser parser = new DirectionsJsonParser();

                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return routes;
        }

        @Override
        protected void onPostExecute(ArrayList<DirectionStep> result) {

            // Skip the update when the fragment is no longer attached to an activity
            if (isAdded()) {
                // A null result leaves routeInfo and the cached directions unchanged; unlike the
                // no-location path, no placeholder is shown.
                if (result != null) {
                    routeInfo = result;
                    AMCoreDataManager.getInstance().UpdateDirections(result, getActivity());
                    refreshDirectionsData();
                }
            }
        }
    }
}
