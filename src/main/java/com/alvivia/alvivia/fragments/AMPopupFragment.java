/*
 * Shows a popup's header and HTML message. newInstance stores both in the argument Bundle,
 * onCreate reads them back, onCreateView loads the message into a WebView, and onResume passes the
 * header to the root activity as the section title. Pressing OK pops the back stack and returns to
 * the screen below this one.
 */
package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.models.Popup;

// -----------------------------------------------------------------------
// Content fragment showing popup info
// -----------------------------------------------------------------------

public class AMPopupFragment extends Fragment {
	
	@SuppressWarnings("unused")
	private final static String TAG = "AM_Popup";

    /**
     * Bundle keys shared by newInstance and onCreate; the two must use the same strings or the
     * fields stay null.
     */
    private static final String ARG_HEADER = "header";
    private static final String ARG_MSG = "msg";

	// we pack these up in the arg parameter so they are available
	// in case the fragment is being recreated at some later point:
    private String mHeader;

    private String mMsg;
    
    public static AMPopupFragment newInstance(Popup pop) {
    		AMPopupFragment fragment = new AMPopupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HEADER, pop.header);
        args.putString(ARG_MSG, pop.msg);
        fragment.setArguments(args);
        return fragment;
    }

    public AMPopupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	    mHeader = getArguments().getString(ARG_HEADER);
            mMsg = getArguments().getString(ARG_MSG);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to its
        // container.
        View v = inflater.inflate(R.layout.fragment_ampopup, container, false);
        
        // set popup html message in webview
        WebView htmltext = (WebView) v.findViewById(R.id.popup_htmltext);
        // Scripts, DOM storage and network images are allowed so the popup HTML renders as it
        // would in a browser.
        htmltext.getSettings().setJavaScriptEnabled(true);
        htmltext.getSettings().setDomStorageEnabled(true);
        htmltext.getSettings().setBlockNetworkImage(false);
        htmltext.getSettings().setLoadsImagesAutomatically(true);
        htmltext.loadDataWithBaseURL("", mMsg, "text/html", "UTF-8", "");

        // When ok button pressed, return to previous screen
        Button mOkButton = (Button) v.findViewById(R.id.popup_okbutton);
        // The button is first disabled and dimmed, then re-enabled at full opacity once its
        // listener is set, so it always ends up enabled and clickable.
        mOkButton.setVisibility(View.VISIBLE);
    		mOkButton.setEnabled(false);
    		mOkButton.setClickable(false);
    		mOkButton.setAlpha(0.5f);
    		mOkButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    		    public void onClick(View view) {
                    // Pops the most recent back stack entry, so this returns to the previous
                    // screen only if the fragment was added with addToBackStack; with an empty
                    // back stack nothing pops.
                    getActivity().getSupportFragmentManager().popBackStack();
    		    }
    		});
    		mOkButton.setEnabled(true);
    		mOkButton.setClickable(true);
    		mOkButton.setAlpha(1.0f);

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
        // The header is the section title each time the fragment resumes, with true as the second
        // argument.
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(mHeader, true);

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; header and message come back from the arguments in onCreate.
        super.onSaveInstanceState(outState);
     
    }

}
