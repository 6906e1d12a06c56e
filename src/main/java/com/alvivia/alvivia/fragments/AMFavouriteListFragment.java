/*
 * Shows the user's favourite sites as a list and opens a site's detail screen when a row is
 * tapped. On every resume, refreshData takes the favourite ids held by the root activity and
 * starts a GetFavouritesListTask. In the background the task fetches those sites from the server
 * and hands the response to the core data manager. Back on the main thread it reads the stored
 * favourites back into mFavourites, which the adapter displays. Click positions index that same
 * list, so rows and data line up.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.SiteListAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.Site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AMFavouriteListFragment extends ListFragment {

    public AMFavouriteListFragment() {
    }

    public static AMFavouriteListFragment newInstance() {
        AMFavouriteListFragment fragment = new AMFavouriteListFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity)getActivity()).onSectionAttached(getString(R.string.title_favourites), false);
        // Reloading here rather than in onCreate means the list is fetched again each time the
        // fragment comes back to the front.
        refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AMRootActivity)getActivity()).onSectionAttached(getString(R.string.title_favourites), false);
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
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // The position indexes mFavourites directly, which works because the adapter wraps this
        // same list instance.
        Site selected = mFavourites.get(position);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        AMSiteInfoFragment fragment = AMSiteInfoFragment.newInstance(selected.key, selected.name, selected.lat, selected.lng, -1L);
        // Replacing the container and adding to the back stack lets Back return to this list; the
        // detail fragment is tagged "siteDetail".
        fragmentManager.beginTransaction().replace(R.id.container, fragment, "siteDetail").addToBackStack("test").commit();
    }

    public void refreshData(){
        ArrayList<Number> favouriteIds = ((AMRootActivity)getActivity()).mFavourites;
        // A null id list starts no task, and the list keeps what it showed before. Each call makes
        // a new task and overwrites the field; an earlier task still running is not cancelled.
        if (favouriteIds != null) {
            mGetFavouritesListTask = new GetFavouritesListTask(favouriteIds);
            mGetFavouritesListTask.execute((Void) null);
        }

    }


    private GetFavouritesListTask mGetFavouritesListTask = null;
    private SiteListAdapter adapter;
    /**
     * The adapter receives this exact instance, so it is cleared and refilled in place rather than
     * replaced, and the adapter keeps seeing current data.
     */
    private ArrayList<Site> mFavourites = new ArrayList<Site>();


    /**
     * Represents an asynchronous get task
     */
    public class GetFavouritesListTask extends AsyncTask<Void, Void, Integer> {

        private final ArrayList<Number> mList;

        GetFavouritesListTask(ArrayList<Number> list) {
            mList = list;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The ids are joined with a trailing comma: ids 3 and 7 give "3,7,", and an empty list
            // gives "". The capacity of 25 is only the initial size.
            StringBuilder sb = new StringBuilder(25);
            String jsonResponse = null;
            for (Number n : mList){
                sb.append(n + ",");
            }

            int retval;
            try {

                AMHTTPClient httpClient = AMHTTPClient.getInstance();
                Map<String, String> args = new HashMap<>();
                args.put("list", sb.toString());
                // Starting at Failure means an IOException whose message lacks the host-resolution
                // text stays a plain Failure.
                retval = AMResult.Failure;
                try {
                    jsonResponse = httpClient.Get("AMGetSitesByList", args, AMCredentialStore.authToken(getActivity()));
                    retval = AMResult.Success;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only errors whose message contains "Unable to resolve host" become
                    // Failure_Connection, the one result that shows a dialog later.
                    if (e.getMessage().contains("Unable to resolve host")) {
                        retval = AMResult.Failure_Connection;
                    }
                }

                // The response is stored only while the fragment is attached, since getActivity
                // supplies the context the data manager needs.
                if (retval == AMResult.Success && isAdded()){
                    AMCoreDataManager.getInstance().UpdateSiteListFavourites(jsonResponse, getActivity());
                }

            } catch (Exception e) {
                // Any other exception, including one thrown while storing the response, is
                // reported as Failure.
                retval = AMResult.Failure;
            }
            return retval;
        }

        @Override
        protected void onPostExecute(final Integer siteListSuccess) {
            // Clearing the field marks that no favourites task is running.
            mGetFavouritesListTask = null;
            if (siteListSuccess == AMResult.Success) {
                if (isAdded()) {
                    // The list is read back from the data manager, which stored the response in
                    // doInBackground, rather than parsed here.
                    ArrayList<Site> newList = AMCoreDataManager.getInstance().GetSiteListFavourites(getActivity()).sites;
                    mFavourites.clear();
                    mFavourites.addAll(newList);

                    // The adapter is created on the first successful load and only notified of
                    // changes after that.
                    if (adapter == null) {
                        adapter = new SiteListAdapter(getActivity(), mFavourites);
                        setListAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (siteListSuccess == AMResult.Failure_Connection && isAdded()){
                // Only the connection failure shows a dialog, and only while the fragment is
                // attached; other failures leave the list unchanged without notice.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Query Failed");
                builder.setCancelable(false);
                builder.setMessage("Unable to connect to the server: your internet connection may be temporarily lost.\n Please try again later.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
        @Override
        protected void onCancelled() {
            mGetFavouritesListTask = null;
        }
    }

}
