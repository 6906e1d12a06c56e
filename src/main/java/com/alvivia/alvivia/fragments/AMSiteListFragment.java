/*
 * Shows a list of sites for one category and subcategory, taken from a local cache and refreshed
 * from the server in the background. The search type given to newInstance decides two things:
 * which cached list refreshData reads, and which request GetSiteListTask sends. Type 0 sends the
 * device's last location, type 1 sends the postcode, and type 2 only reads the cache. A successful
 * fetch writes the JSON response into AMCoreDataManager and then calls refreshData, which copies
 * the cached list into mSiteList, the list behind the adapter. Tapping a row either confirms and
 * sends an assistance request through the hosting activity or opens the site detail screen,
 * depending on the build flavour.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMConfig;
import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.SiteListAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.Site;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AMSiteListFragment extends ListFragment {

    /**
     * Holds the running fetch; onPostExecute and onCancelled set it back to null.
     */
    private GetSiteListTask mGetSiteListTask = null;

    /**
     * Handed to the adapter once; refreshData clears and refills this same object so the adapter
     * shows the new rows after notifyDataSetChanged, and row clicks index into it by position.
     */
    private ArrayList<Site> mSiteList = new ArrayList<>();

    private static final String ARG_POSTCODE = "postcode";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_SUBCATEGORY = "subcategory";
    private static final String ARG_SEARCHTYPE = "searchtype";
    private static final String ARG_KEYWORD = "keyword";

    private static final String ARG_SAVEINSTANCE = "rotation";

    private static final String TAG = "AMSiteListFragment";

    public long mCategory;
    public long mSubCategory;
    /**
     * Filled from the arguments in onCreate; the search type is stored as an int but held here as
     * a long, and the values 0, 1 and 2 select the branches in refreshData and doInBackground.
     */
    public long mSearchType;
    public String mKeyword;
    public String mPostcode;

    private SiteListAdapter adapter;

    private AMNewRequestFragment.OnNewRequestListener mListener;

    /**
     * Packs the search parameters into the fragment arguments, which onCreate reads back, so they
     * survive the fragment being recreated.
     */
    public static AMSiteListFragment newInstance(long category, long subcategory, int searchType, String keyword, String postcode) {
        AMSiteListFragment fragment = new AMSiteListFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_CATEGORY, category);
        args.putLong(ARG_SUBCATEGORY, subcategory);
        args.putInt(ARG_SEARCHTYPE, searchType);
        args.putString(ARG_KEYWORD, keyword);
        args.putString(ARG_POSTCODE, postcode);
        fragment.setArguments(args);
        return fragment;
    }
    public AMSiteListFragment() {
        // Required empty public constructor
    }
    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_sitelist), true);
        // Runs on every resume, so the cached list shows at once, before any fetch started in
        // onCreate has finished.
        refreshData();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategory = getArguments().getLong(ARG_CATEGORY);
            mSubCategory = getArguments().getLong(ARG_SUBCATEGORY);
            mSearchType = getArguments().getInt(ARG_SEARCHTYPE);
            mKeyword = getArguments().getString(ARG_KEYWORD);
            mPostcode = getArguments().getString(ARG_POSTCODE);
        }
        // Fetches only on first creation; a fragment rebuilt from saved state, such as after a
        // rotation, shows the cached list from refreshData without sending a new request.
        if (savedInstanceState == null) {

            mGetSiteListTask = new GetSiteListTask();
            mGetSiteListTask.execute((Void) null);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting activity must implement OnNewRequestListener; if it does not, attaching
            // fails at once with a ClassCastException naming the activity.
            mListener = (AMNewRequestFragment.OnNewRequestListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnNewRequestListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the confirmation dialog's OK handler skips the callback once the
        // fragment is detached.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
        final Site selected = mSiteList.get(position);
        // The OMNIA flavour confirms and sends an emergency request for the site; every other
        // flavour opens the site detail screen instead.
        if(AMConfig.AM_FLAVOUR == AssistMiApplication.AMFlavour.OMNIA) {
            final AlertDialog.Builder dlgQueryRequestAlert = new AlertDialog.Builder(getActivity());
            dlgQueryRequestAlert.setMessage("Send " + selected.name + " Assistance Request?");
            dlgQueryRequestAlert.setTitle("Confirmation");
            dlgQueryRequestAlert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        // OK sends the site named in the dialog, even if the list has been
                        // refreshed since the row was tapped.
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                // The request title is the site name with a prefix, so a site
                                // named Central gives "Emergency - Central", and the third
                                // argument is empty.
                                mListener.onNewRequest(selected.key, "Emergency - " + selected.name, "");
                            }

                            // send request and go back to main request list
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            // Pops this list off the back stack, returning to the screen beneath
                            // it.
                            fragmentManager.popBackStack();

                       }
            });

            dlgQueryRequestAlert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // The user must choose OK or Cancel, because Back or a tap outside the dialog does not
            // dismiss it.
            dlgQueryRequestAlert.setCancelable(false);
            dlgQueryRequestAlert.create().show();
        }
        else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            AMSiteInfoFragment fragment = AMSiteInfoFragment.newInstance(selected.key, selected.name, selected.lat, selected.lng, -1L);

            // The detail screen replaces this one in the container and is put on the back stack,
            // so Back returns to this list.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, "siteDetail")
                    .addToBackStack("test")
                    .commit();
        }
    }
    public void refreshData() {
        ArrayList<Site> newList = null;
        // Type 0 reads the list saved by the nearby-sites fetch for this category pair; types 1
        // and 2 read last-searched lists, type 1 without any category filter.
        if (mSearchType == 0) {
            newList = AMCoreDataManager.getInstance().GetSiteListRecent(getActivity(), mCategory, mSubCategory).sites;
        } else if (mSearchType == 1) {
            newList = AMCoreDataManager.getInstance().GetSiteListLastSearched(getActivity()).sites;
        } else if (mSearchType == 2) {
            newList = AMCoreDataManager.getInstance().GetSiteListLastSearchedForCategory(getActivity(), mCategory, mSubCategory).sites;
        }
        mSiteList.clear();
        mSiteList.addAll(newList);
        // The adapter is built on the first call; later calls reuse it and only signal that the
        // data changed.
        if (adapter == null) {
            adapter = new SiteListAdapter(getActivity(), mSiteList);
            setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the network request off the UI thread and passes an AMResult code to onPostExecute.
     */
    public class GetSiteListTask extends AsyncTask<Void, Void, Integer> {

        private int doNearestSites() {
            // Stays at 0,0 when the activity has no last location or getLastLocation throws, so a
            // request is still sent.
            LatLng loc = new LatLng(0, 0);
            AMRootActivity root = (AMRootActivity) getActivity();
            LatLng last = null;
            try {
                last = root.getLastLocation();
            } catch(Exception e) {
                Log.d(TAG, "doInBackground exception: " + e.getMessage());
            }
            if(last != null) {
                loc = last;
            }
            String jsonResponse = null;
            int success = AMResult.Failure;
            try {
                AMHTTPClient httpClient = AMHTTPClient.getInstance();
                Map<String, String> args = new HashMap<String, String>();
                // Locale.ENGLISH keeps '.' as the decimal separator, and %.2f rounds to two
                // places: 51.5074 becomes "51.51", and a missing location gives "0.00".
                args.put("lat", String.format(Locale.ENGLISH, "%.2f", loc.latitude));
                args.put("lng", String.format(Locale.ENGLISH, "%.2f", loc.longitude));
                args.put("category", String.valueOf(mCategory));
                args.put("subcategory", String.valueOf(mSubCategory));
                jsonResponse = httpClient.Get("AMGetSitesByDistance", args, AMCredentialStore.authToken(getActivity()));
                success = AMResult.Success;
            } catch (Exception e) {
                e.printStackTrace();
                // Only a host-resolution failure becomes Failure_Connection; any other exception
                // leaves Failure, and onPostExecute shows no dialog for that.
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    success = AMResult.Failure_Connection;
                }
            }
            if (success == AMResult.Success) {
                // Caches the raw JSON under the category pair, which is the list refreshData reads
                // for type 0.
                AMCoreDataManager.getInstance().UpdateSiteListRecent(jsonResponse, getActivity(), mCategory, mSubCategory);
            }
            return success;
        }


        private int doSitesByPostcode() {
            String jsonResponse = null;
            AMHTTPClient httpClient = AMHTTPClient.getInstance();
            Map<String, String> args = new HashMap<String, String>();
            args.put("category", String.valueOf(mCategory));
            args.put("subcategory", String.valueOf(mSubCategory));
            args.put("postcode", mPostcode);
            int success = AMResult.Failure;
            try {
                // Only IOException is caught here; the result codes follow the same rules as in
                // doNearestSites.
                jsonResponse = httpClient.Get("AMGetSitesByDistanceAndPostcode", args, AMCredentialStore.authToken(getActivity()));
                success = AMResult.Success;
            } catch (IOException e) {
                e.printStackTrace();
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    success = AMResult.Failure_Connection;
                }
            }
            if (success == AMResult.Success) {
                // Saved as the last-searched list, which refreshData reads for type 1.
                AMCoreDataManager.getInstance().UpdateSiteListLastSearched(jsonResponse, getActivity());
            }
            return success;
        }

        GetSiteListTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int success = AMResult.Failure;
            // Type 2 sends no request and returns Failure, so onPostExecute neither refreshes nor
            // shows a dialog, and the list keeps what onResume loaded.
            if (mSearchType == 0) {
                success = doNearestSites();
            } else if (mSearchType == 1) {
                success = doSitesByPostcode();
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Skips all UI work once the fragment is no longer attached, since the dialog and
            // refreshData both need the activity.
            if(isAdded()) {
                mGetSiteListTask = null;

                if (success == AMResult.Success) {
                    refreshData();
                } else if (success == AMResult.Failure_Connection) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Query Failed");
                    builder.setCancelable(false);
                    builder.setMessage("Unable to connect to the server: your internet connection may be temporarily lost.\n Please try again later.");

                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after a cancel, so the handle is
            // cleared here too.
            mGetSiteListTask = null;
       }
    }

}
