package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.RequestListAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.models.Request;

import java.util.ArrayList;

// -----------------------------------------------------------------------
// Content fragment showing list of requests
// -----------------------------------------------------------------------

public class AMRequestListFragment extends ListFragment {
	
	private ArrayList<Request> mRequests = new ArrayList<Request>();
	private RequestListAdapter adapter;

    public static AMRequestListFragment newInstance() {
    	    AMRequestListFragment fragment = new AMRequestListFragment();
        return fragment;
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    public AMRequestListFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    // -----------------------------------------------------------------------
    // Called every time we enter this fragment (after being re-displayed)
    // -----------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_requests), false);
        // on re-entry, we want to show the latest cached request data
        refreshData();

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
    // Click on one of the items in the request list to see details of its site
    // ---------------------------------------------------------------------------
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // when clicked, we navigate into the site details fragment for this request
        Request selected = mRequests.get(position);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Opens the site of the selected request and passes the request key along.
        AMSiteInfoFragment fragment = AMSiteInfoFragment.newInstance(selected.siteKey, selected.siteName, selected.siteLat, selected.siteLng, selected.key);
        // Added to the back stack so Back returns to this list, and the list reloads from the
        // cache in onResume.
        fragmentManager.beginTransaction().replace(R.id.container, fragment, "siteDetail").addToBackStack("test").commit();
    }
    
    public void refreshData()  {
    		// refresh data in list in case there are new or updated requests
        ArrayList<Request> list = AMCoreDataManager.getInstance().GetRequestList(getActivity()).requests;
        // A null list keeps the previous requests on screen instead of clearing them.
        if (list!=null) {
        		mRequests.clear(); // clear old data
        		mRequests.addAll(list); // add new data
        }

        // The adapter keeps mRequests itself; later refreshes only notify it of changes.
        if (adapter==null) {
            adapter = new RequestListAdapter(getActivity(), mRequests);
            setListAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();

    }
    
}
