package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.OfferListAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.Offer;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// -----------------------------------------------------------------------
// Content fragment showing list of offers from partners
// -----------------------------------------------------------------------

public class AMOfferListFragment extends ListFragment {
	
    private GetOfferListTask mGetOfferListTask = null;
	private ArrayList<Offer> mOfferList = new ArrayList<Offer>();
	private OfferListAdapter adapter;

    public static AMOfferListFragment newInstance() {
    	  AMOfferListFragment fragment = new AMOfferListFragment();
        return fragment;
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public AMOfferListFragment() {
    }
    
    // -----------------------------------------------------------------------
    // Called every time we enter this fragment (after being re-displayed)
    // -----------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_offers), false);
        // on re-entry, updates to our items list could have happened
        refreshData();

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // The offers are fetched only on a fresh create; after recreation the list comes from
        // cached data through refreshData in onResume.
        if (savedInstanceState == null) {
        	    // fetch the latest list of offers
        		mGetOfferListTask = new GetOfferListTask();
        		mGetOfferListTask.execute((Void) null); // could use .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) instead
        }
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_offers), false);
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
    // Click on one of the items in the offer list to see details of offers
    // ---------------------------------------------------------------------------
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position indexes mOfferList, which must be in the same order the adapter shows.
        Offer selected = mOfferList.get(position);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        AMOfferInfoFragment fragment = AMOfferInfoFragment.newInstance(selected);
        // The back stack entry lets Back return to this list, and the list reloads in onResume.
        fragmentManager.beginTransaction().replace(R.id.container, fragment, "offerInfo").addToBackStack("test").commit();
    }
    
    /**
     * Reads the cached offer list; the offers field must not be null, because addAll would throw
     * on a null list.
     */
    public void refreshData()  {
        // refresh data in view to make sure we are up to date with latest offer status changes
        ArrayList<Offer> list = AMCoreDataManager.getInstance().GetListLevelOfferList(getActivity()).offers;
        mOfferList.clear(); // clear old data
        mOfferList.addAll(list); // add new data

        // The adapter wraps mOfferList itself, so clearing and refilling that list, then
        // notifying, updates the view without a new adapter.
        if (adapter==null) {
            adapter = new OfferListAdapter(getActivity(), mOfferList);
            setListAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();

    }

    
    // ---------------------------------------------------------------------------
    // asynctask: get list of offers
    // ---------------------------------------------------------------------------
    public class GetOfferListTask extends AsyncTask<Void, Void, Integer> {

        GetOfferListTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
        		String json = null;
    		// The location is read but never sent with the request.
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
        			// Any exception, including from parsing in UpdateOffers, is caught below and
        			// gives AMResult.Failure, so a failure simply leaves the cached list unchanged.
        			json = httpClient.Get("AMGetPromotions", args, AMCredentialStore.authToken(getActivity()));
        		} catch (IOException e) {
        			normalReturn=false;
        		}

        		if (normalReturn) {
        			AMCoreDataManager.getInstance().UpdateOffers(json, getActivity());
        			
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
            
        		mGetOfferListTask = null;
            if (success == AMResult.Success) {
            		refreshData();
            }
        }

        @Override
        protected void onCancelled() {
        		mGetOfferListTask = null;
        }
    }
}
