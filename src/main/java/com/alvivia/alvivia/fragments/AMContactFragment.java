/*
 * Displays a site's description, address and contact fields, and has two buttons that open the
 * dialer or an e-mail app. The detail comes from AMCoreDataManager for site ID 0. It is read from
 * there on creation, and on a first creation only, a background task fetches AMGetSiteDetail,
 * passes the JSON to AMCoreDataManager, then rereads the detail and redraws. update() writes into
 * views bound in onCreateView, so it needs those views to exist first.
 */
package com.alvivia.alvivia.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.SiteDetail;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the contact details of the site and offers to call or e-mail it.
 */
public class AMContactFragment extends Fragment implements View.OnClickListener {
  
	private TextView  mDescription;
	private TextView  mAddress;
	private TextView  mContactName;
	private TextView  mContactTelephone;
	private TextView  mContactEmail;
	private RelativeLayout mMakeCall;
	private RelativeLayout mSendEmail;
	
    private GetSiteDetailTask   mGetSiteDetailTask = null;
    private SiteDetail mSiteDetail = null;


    public static AMContactFragment newInstance() {
        AMContactFragment fragment = new AMContactFragment();
        return fragment;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_contact), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation only the stored detail is read and no fetch starts, so the screen shows
        // whatever the manager holds.
        if (savedInstanceState != null) {
			mSiteDetail = AMCoreDataManager.getInstance().GetSiteDetail(getActivity(), 0);
        } else {
			mSiteDetail = AMCoreDataManager.getInstance().GetSiteDetail(getActivity(), 0);
        	// The task reference is kept only while the task runs; onPostExecute and onCancelled
        	// clear it.
        	mGetSiteDetailTask = new GetSiteDetailTask();
        	mGetSiteDetailTask.execute((Void) null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amcontact, container, false);
        
    	mDescription			= (TextView) view.findViewById(R.id.description);
    	mAddress				= (TextView) view.findViewById(R.id.address);
    	mContactName			= (TextView) view.findViewById(R.id.contact);
    	mContactTelephone		= (TextView) view.findViewById(R.id.telephone_number);
    	mContactEmail			= (TextView) view.findViewById(R.id.email_address);
    	
    	mMakeCall				= (RelativeLayout) view.findViewById(R.id.button_call);
    	mMakeCall.setOnClickListener(this);
     	mSendEmail				= (RelativeLayout) view.findViewById(R.id.button_email);
     	mSendEmail.setOnClickListener(this);
     	
	    // Draws whatever detail is already held; the task redraws the views once it succeeds.
	    update();
        return view;
    }
    
    /**
     * Null fields become empty text, so a view never keeps an earlier value. When there is no
     * detail at all, the views are left untouched.
     */
    public void update() {
    	if (mSiteDetail != null) {
	    	if (mSiteDetail.description != null)
	    		mDescription.setText(mSiteDetail.description);
	    	else
   	    		mDescription.setText("");
	    	
	    	if (mSiteDetail.address != null)
	    		mAddress.setText(mSiteDetail.address);
	    	else
	    		mAddress.setText("");
	    	
	    	if (mSiteDetail.contactname != null)
    		    mContactName.setText(mSiteDetail.contactname);
	    	else
		    	mContactName.setText("");
	    	
	    	if (mSiteDetail.contacttelephone != null)
		    	mContactTelephone.setText(mSiteDetail.contacttelephone);
	    	else
	    		mContactTelephone.setText("");
	    	
	    	if (mSiteDetail.contactemail != null)
		    	mContactEmail.setText(mSiteDetail.contactemail);
	    	else
	    		mContactEmail.setText("");
	       	}
    }
  
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {}
 
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
	        case R.id.button_call:
	        	if (mSiteDetail == null || mSiteDetail.contacttelephone == null) {
	        		break;
	        	}
	        	// Spaces are removed before the tel: URI is built; for example, "12 34 56" becomes
	        	// "tel:123456". ACTION_DIAL only fills in the dialer and needs no call permission.
	        	String telUri = "tel:" + mSiteDetail.contacttelephone.replace(" ", "");
	        	
	        	Intent intent = new Intent(Intent.ACTION_DIAL);
	        	intent.setData(Uri.parse(telUri));
	        	// resolveActivity returns null when no app can handle the intent, and starting the
	        	// intent anyway would throw ActivityNotFoundException.
	        	if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
	        	    startActivity(intent);
	        	}	        	
		    	break;
	        case R.id.button_email:
	        	if (mSiteDetail == null) {
	        		break;
	        	}
	        	// ACTION_SENDTO with a bare mailto: URI limits the choice to e-mail apps. The
	        	// address is passed in EXTRA_EMAIL as a one-element array.
	        	Intent emailintent = new Intent(Intent.ACTION_SENDTO);
	        	emailintent.setData(Uri.parse("mailto:"));
	        	emailintent.putExtra(Intent.EXTRA_EMAIL, new String[] { mSiteDetail.contactemail });
	        	if (emailintent.resolveActivity(getActivity().getPackageManager()) != null) {
	        	    startActivity(emailintent);
	        	}
	        	break;
	        default:
	        	break;
        }
    }
    
    /**
     * Fetches the site detail off the main thread and stores it through AMCoreDataManager. On
     * success, it reloads mSiteDetail and redraws if the fragment is still added.
     */
    public class GetSiteDetailTask extends AsyncTask<Void, Void, Integer> {

    	GetSiteDetailTask() {}

    	@Override
    	protected Integer doInBackground(Void... params) {    		
    		// The outer catch makes any failure return AMResult.Failure rather than end the task
    		// abnormally.
    		try {
	    		int success = AMResult.Failure;
	    		String json = null;
	    		
	    		AMHTTPClient client = AMHTTPClient.getInstance();
	    		Map<String, String> formData = new HashMap<String, String>();
	    		// Always requests site 0, the same ID used when the detail is read back.
	    		formData.put("siteID", String.valueOf(0));	    	
	    		
	    		try {
	    			json = client.Get("AMGetSiteDetail", formData, AMCredentialStore.authToken(getActivity()));				
	    			// Success is set only if Get returns without an IOException; any other
	    			// exception falls to the outer catch.
	    			success = AMResult.Success;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}			
				
			   	// getActivity() is checked because it is null once the fragment is detached
			   	// (isAdded() is still false while the transaction that adds it has not run yet).
			   	if (success == AMResult.Success && getActivity() != null) {
			        AMCoreDataManager.getInstance().UpdateSiteDetail(json, getActivity());
			   	}
			    
			    return success;
    		} catch (Exception e) {
    			return AMResult.Failure;
    		}
    	    }
    	
	        @Override
	        protected void onPostExecute(final Integer success) {
	        	// Cleared first, so the field refers only to a task that is still running.
	        	mGetSiteDetailTask = null;
	
	        	// isAdded() guards getActivity() and the views. On failure, the previously shown
	        	// detail stays on screen.
	        	if (isAdded() && success == AMResult.Success) {
		    		mSiteDetail = AMCoreDataManager.getInstance().GetSiteDetail(getActivity(), 0);	            
	            	update();
	        	}
	        }
	
	        @Override
	        protected void onCancelled() {  
	        	// A cancelled task skips onPostExecute, so the reference is cleared here as well.
	        	mGetSiteDetailTask = null;
	        }
    }
}
