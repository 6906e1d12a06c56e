package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.PartnerListAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.Partner;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// -----------------------------------------------------------------------
// Content fragment showing list of partners
// -----------------------------------------------------------------------

public class AMPartnerListFragment extends ListFragment {
	
    private GetPartnerListTask mGetPartnerListTask = null;
	private ArrayList<Partner> mPartnerList = new ArrayList<Partner>();
	private PartnerListAdapter adapter;

    public static void onLaunchOtherApp(Context context, String packageName) {
        // launch another app using his package name
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent means no app with that package name can be launched, so the store
        // page for the package is opened instead.
        if (launchIntent == null) {
            // app not installed, take user to store
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=" + packageName));
        }
        // NEW_TASK is required because startActivity is called on a context that need not be an
        // activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
    
    public static AMPartnerListFragment newInstance() {
    		AMPartnerListFragment fragment = new AMPartnerListFragment();
        return fragment;
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public AMPartnerListFragment() {
    }
    
    // -----------------------------------------------------------------------
    // Called every time we enter this fragment (after being re-displayed)
    // -----------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_partners), false);
        // on re-entry, updates to our items list could have happened
        refreshData();

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Fetches only on a fresh create; a recreated fragment relies on cached data loaded in
        // onResume.
        if (savedInstanceState == null) {
        	    // fetch the latest list of partners
    	    		mGetPartnerListTask = new GetPartnerListTask();
    	    		mGetPartnerListTask.execute((Void) null); // could use .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) instead
        }
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_partners), false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    // ---------------------------------------------------------------------------
    // Click on one of the items in the partner list to open the partner's app or page
    // ---------------------------------------------------------------------------
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Partner selected = mPartnerList.get(position);
        // app partners are launched (or shown in the store), others open their link
        if (selected.app) {
        		String sPackage = selected.link1;
	        	onLaunchOtherApp(getActivity().getApplicationContext(), sPackage);
        } else {
        		// Open the web page in an external browser
	    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selected.link1));
	    		// Starts only when some app handles the link, since startActivity would throw otherwise.
	    		if (browserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
	    			startActivity(browserIntent);
	    		}
        }
    }
    
    public void refreshData()  {
        // refresh data in view to make sure we are up to date with latest partner status changes
        ArrayList<Partner> list = AMCoreDataManager.getInstance().GetListLevelPartnerList(getActivity()).partners;
        mPartnerList.clear(); // clear old data
        mPartnerList.addAll(list); // add new data

        // The adapter keeps mPartnerList itself, so later refreshes only refill it and notify.
        if (adapter==null) {
            adapter = new PartnerListAdapter(getActivity(), mPartnerList);
            setListAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();

    }
    
    // ---------------------------------------------------------------------------
    // asynctask: get list of partners
    // ---------------------------------------------------------------------------
    public class GetPartnerListTask extends AsyncTask<Void, Void, Integer> {

        GetPartnerListTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
        		String json = null;
    		LatLng myLocation = new LatLng(0.0,0.0); // lat, lng
    		// getActivity may be null if the fragment has detached before this background thread
    		// runs; the request below then fails and onPostExecute returns.
    		AMRootActivity rootActivity = (AMRootActivity)getActivity();
    		if (rootActivity != null) myLocation = rootActivity.getLastLocation(); // should have valid location at this point
    		boolean normalReturn=false;
            try {
            	AMHTTPClient httpClient = AMHTTPClient.getInstance();
            	
        		normalReturn=true;

        		// set additional parameters to send along
            Map<String, String> args = new HashMap<String, String>();

            try {
	        		args.put("os", "android");
        			// Any failure, in the request or in UpdatePartners, returns AMResult.Failure, and
        			// the cached partner list then stays as it was.
        			json = httpClient.Get("AMGetPartners", args, AMCredentialStore.authToken(getActivity()));
        		} catch (IOException e) {
        			normalReturn=false;
        		}

        		if (normalReturn) {
        			AMCoreDataManager.getInstance().UpdatePartners(json, getActivity());
        			
        		}

            } catch (Exception e) {
            	normalReturn=false;
            }
			return (normalReturn ? AMResult.Success : AMResult.Failure);
        }

        @Override
        protected void onPostExecute(Integer success) {
        		// we could check type of success value and show different error messages for different problems
            if (!isAdded()) return; // in case fragment has detached from activity
            
        		mGetPartnerListTask = null;
            if (success == AMResult.Success) {
            		refreshData();
            }
        }

        @Override
        protected void onCancelled() {
        		mGetPartnerListTask = null;
        }
    }
    
}
