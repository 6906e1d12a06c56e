/*
 * Shows a keyword field and a postcode field. Pressing Done in either records which field was used
 * and passes the choice to the host activity through OnSearchMenuListener. A keyword search also
 * starts a background task that queries the server, stores the response through AMCoreDataManager,
 * and then reads the stored sites and categories back. From those it opens a category screen,
 * opens a site-list screen, or shows a dialog. mType, mKeyword and mPostcode are written on the UI
 * thread before the task starts, and both the task and its completion handler read them.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.Category;
import com.alvivia.alvivia.core.models.Site;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AMSearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AMSearchFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    private final String TAG = "AMSearchFragment";

    private int mType = 0; // 0: Neither, 1: Postcode, 2: Keyword

    /**
     * Before any editor action both are null. After an action, the field that was used holds its
     * text and the other holds "".
     */
    private String mKeyword;
    private String mPostcode;

    /**
     * Public so they can be read from outside. They are reassigned only in onPostExecute when
     * mType is 2, so other search types keep whatever values they held before.
     */
    public ArrayList<Category> mCategories;
    public ArrayList<Site> mSites;

    /**
     * Points at the most recently started task and is cleared on completion or cancellation. A new
     * keyword submission replaces the reference without cancelling a task that is still running.
     */
    private GetLastSearchedSitesTask mGetLastSearchedSitesTask = null;

    /**
     * Set in onAttach and cleared in onDetach, which is why onEditorAction checks it for null
     * before use.
     */
    private OnSearchMenuListener mListener;

    public AMSearchFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and sets no Bundle, so the fragment starts with empty search state.
     */
    public static AMSearchFragment newInstance() {
        Log.d("AMSearchFragment", "newInstance called");

        AMSearchFragment fragment = new AMSearchFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_search), true);
    }

    /**
     * Only IME_ACTION_DONE is handled; other editor actions fall through. Returning false leaves
     * the event to the default editor handling. Example: typing "pizza" in the keyword field and
     * pressing Done sets mType to 2, mKeyword to "pizza" and mPostcode to "", starts the task, and
     * calls the listener with (2, "pizza").
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.d(TAG, "onEditorAction(" + v.getText() + ", " + Integer.toString(actionId) + ")");

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            int type = 0;
            String keyword = "";

            // Both text fields share this listener, so the view id decides which search type
            // applies.
            switch (v.getId()) {
                // A postcode search only records its state and notifies the listener; it does not
                // start the server task.
                case R.id.postcode:
                    type = 1;

                    keyword = v.getText().toString();

                    mPostcode = keyword;
                    mKeyword = "";

                    break;
                case R.id.keyword:
                    type = 2;

                    keyword = v.getText().toString();

                    mKeyword = keyword;
                    mPostcode = "";

                    // mKeyword is assigned just above, before execute, so the background thread
                    // sees the new keyword.
                    mGetLastSearchedSitesTask = new GetLastSearchedSitesTask();
                    mGetLastSearchedSitesTask.execute((Void) null);

                    break;
            }

            mType = type;

            // The listener is null between onDetach and the next onAttach.
            if (null != mListener) {
                mListener.onSearchMenu(type, keyword);
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick()");

        switch (v.getId()) {
            case R.id.keywordItem:
                break;
            case R.id.postcodeItem:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_amsearch, container, false);

        // The fragment listens for clicks on both rows and for editor actions on both text fields.
        LinearLayout keywordItem = (LinearLayout) view.findViewById(R.id.keywordItem);
        keywordItem.setOnClickListener(this);

        EditText keyword = (EditText) view.findViewById(R.id.keyword);
        keyword.setOnEditorActionListener(this);

        LinearLayout postcodeItem = (LinearLayout) view.findViewById(R.id.postcodeItem);
        postcodeItem.setOnClickListener(this);

        EditText postcode = (EditText) view.findViewById(R.id.postcode);
        postcode.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Takes the listener from getActivity() rather than the context argument. A host that
            // does not implement the interface fails here with a message naming the activity.
            mListener = (OnSearchMenuListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnSearchMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Its Integer result is one of the AMResult codes, which onPostExecute uses to pick navigation
     * or an error dialog.
     */
    public class GetLastSearchedSitesTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            // This outermost catch turns any exception escaping the inner handlers into
            // AMResult.Failure.
            try {
                Log.d(TAG, "GetLatSearchedSites called");

                String responseData = null;

                AMHTTPClient httpClient = AMHTTPClient.getInstance();

                // Stays Failure unless the GET returns without throwing, so a search with an empty
                // keyword also ends as Failure.
                int result = AMResult.Failure;

                try {
                    // make a GET request
                    Map<String, String> args = new HashMap<String, String>();

                    // Relies on mKeyword having been set non-null by onEditorAction before the
                    // task started.
                    if (!mKeyword.isEmpty()) {
                        args.put("keyword", mKeyword);

                        LatLng cLoc = ((AMRootActivity) getActivity()).getLastLocation();

                        // Coordinates are sent only when the activity has a last known location;
                        // otherwise the request carries the keyword alone.
                        if (cLoc != null) {
                            args.put("lat", Double.toString(cLoc.latitude));
                            args.put("lng", Double.toString(cLoc.longitude));
                        }

                        try {
                            responseData = httpClient.Get("AMGetSitesByDistanceAndKeyword", args, AMCredentialStore.authToken(getActivity()));

                            result = AMResult.Success;
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Only a host-resolution failure maps to Failure_Connection. Any other
                            // IOException leaves result at Failure.
                            if (e.getMessage().contains("Unable to resolve host"))
                                return AMResult.Failure_Connection;
                        }
                    } else if (!mPostcode.isEmpty()) {

                    }
                } catch (Exception e) {

                    e.printStackTrace();

                    if (e.getMessage().contains("Unable to resolve host"))
                        return AMResult.Failure_Connection;
                }

                // The response is persisted here so that onPostExecute can rebuild the lists from
                // AMCoreDataManager on the UI thread.
                if (result == AMResult.Success) {
                    Log.d(TAG, "GetLastSearchedSites succeeded");

                    if (!mKeyword.isEmpty()) {
                        AMCoreDataManager.getInstance().UpdateSiteListLastSearched(responseData, getActivity());
                    }
                }

                return result;

            } catch (Exception e) {
                Log.d(TAG, "GetLastSearchedSites failed :" + e.getMessage());
                return AMResult.Failure;
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Cleared before the isAdded check so the reference is dropped even when the fragment
            // has detached.
            mGetLastSearchedSitesTask = null;
            if (!isAdded()) return; // in case fragment has detached from activity

            if (result == AMResult.Success) {
                Log.d(TAG, "GetLastSearchedSites completed");

                if (mType == 1) {

                } else if (mType == 2) {
                    // Site and category lists are read back from the data stored by
                    // doInBackground, not parsed from the response directly.
                    mSites = AMCoreDataManager.getInstance().GetSiteListLastSearched(getActivity()).sites;
                    mCategories = AMCoreDataManager.getInstance().GetCategoryListLastSearched(getActivity()).categories;
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                // Navigation depends on the category count. Example: categories [Food, Shops] open
                // AMCategoryFragment with key -999. A single Food category with subcategories
                // [Pizza] opens the site list with Food's key and Pizza's key.
                if (mCategories != null) {
                    if (mCategories.size() > 1) { // if the sites have more than one category
                        ((AMRootActivity) getActivity()).mLastSearchedCategories = mCategories;
                        // replace Search fragment with Category fragment
                        AMCategoryFragment fragmentCateg = AMCategoryFragment.newInstance(-999, mType, mKeyword, mPostcode);
                        // Added to the back stack so Back returns to this search screen.
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentCateg, "category")
                                .addToBackStack("category")
                                .commit();
                    } else if (mCategories.size() == 0) { // if it is the uncategorized site
                        // With no categories, the site list opens with category key 0 and
                        // subcategory key 0, provided any sites matched.
                        if (mSites.size() > 0) {

                            long catKey = 0;

                            fragmentManager = getActivity().getSupportFragmentManager();

                            AMSiteListFragment fragment = AMSiteListFragment.newInstance(catKey, 0, mType, mKeyword, mPostcode);

                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, fragment, "siteList")
                                    .addToBackStack("test")
                                    .commit();
                        } else {
                            // Not cancelable, so it closes only through the OK button.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            alertDialogBuilder.setTitle("No Result");
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder
                                    .setMessage("There are no matches for this search.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();

                            alertDialog.show();
                        }
                    } else { // if it has just one category
                        Category cat = mCategories.get(0);
                        ArrayList<Category> subcats = cat.subcategories;

                        // More than one subcategory: the activity keeps the subcategories for the
                        // category screen, which gets the parent category's key.
                        if (subcats != null && subcats.size() > 1) { // if the subcategories have more than one category
                            ((AMRootActivity) getActivity()).mLastSearchedCategories = subcats;

                            // replace Category fragment with Sub Category fragment
                            AMCategoryFragment fragmentCateg = AMCategoryFragment.newInstance(cat.key, mType, mKeyword, mPostcode);
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, fragmentCateg, "category")
                                    .addToBackStack("category")
                                    .commit();
                        } else {
                            // Zero or one subcategory. A subKey of 0 stands for no subcategory;
                            // with exactly one, its key is passed instead.
                            long catKey = cat.key;
                            long subKey = 0;

                            if (subcats != null && subcats.size() == 1) {
                                subKey = subcats.get(0).key;
                            }

                            AMSiteListFragment fragment = AMSiteListFragment.newInstance(catKey, subKey, mType, mKeyword, mPostcode);

                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, fragment, "siteList")
                                    .addToBackStack("test")
                                    .commit();
                        }
                    }
                }
            } else if (result == AMResult.Failure_Connection) {
                // Shown only when doInBackground detected an unresolvable host.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle("Query Failed");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder
                        .setMessage("Unable to connect to the server: your internet connection may be temporarily lost.\n Please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            } else {
                // A plain Failure is only logged; the user sees no dialog.
                Log.d(TAG, "GetFilteredSites error");
            }
        }

        /**
         * Clears the reference on cancellation, matching onPostExecute.
         */
        @Override
        protected void onCancelled(final Integer result) {
            mGetLastSearchedSitesTask = null;
        }
    }

    public interface OnSearchMenuListener {
        /**
         * type uses the same codes as mType (1 postcode, 2 keyword), and keyword is the raw text
         * of the field that was submitted.
         */
        void onSearchMenu(int type, String keyword);
    }

}
