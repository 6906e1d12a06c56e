/*
 * Shows one offer's HTML text in a WebView. When the offer takes registration, it also shows a
 * button that asks for confirmation and then hands the offer key to the root activity's
 * updateOfferRegistration. newInstance copies the offer's fields into the argument Bundle,
 * onCreate reads them back into fields and an Offer copy, and onCreateView builds the screen from
 * those fields, so onCreate must run before onCreateView or attemptOfferRegistration. The HTML
 * shown is the plain text, or one of two registered texts chosen by whether the core data manager
 * reports the mobile phone details as complete.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.models.Offer;

// -----------------------------------------------------------------------
// Content fragment showing details of one particular offer
// -----------------------------------------------------------------------

public class AMOfferInfoFragment extends Fragment {
	
	private final static String TAG = "AM_OfferInfo";
    private final boolean debug = false;

    /**
     * Bundle keys that newInstance writes and onCreate reads back; if a key changes in only one
     * place, onCreate finds nothing for it and that field stays null or false.
     */
    private static final String ARG_KEY = "key";
    private static final String ARG_TITLE = "title";
    private static final String ARG_LOGO = "logo";
    private static final String ARG_TEXT = "text";
    private static final String ARG_TEXT_REGISTERED1 = "textregistered1";
    private static final String ARG_TEXT_REGISTERED2 = "textregistered2";
    private static final String ARG_ENDTIME = "endTime";
    private static final String ARG_REGISTRATION = "registration";
    private static final String ARG_REGISTERED = "registered";

    private long mKey;
    private String mTitle;
    private String mLogo;
    private String mText;
    private String mTextReg1;
    private String mTextReg2;
    private String mEndTime;
    private boolean mRegistration; // if true, show registration button
    private boolean mRegistered;   // if true, this offer has already been registered for
    /**
     * Assigned in onCreateView and used by attemptOfferRegistration and its cancel listener to
     * swap the displayed HTML, so it is null until the view has been created.
     */
    private WebView htmltext = null;
    /**
     * Rebuilt in onCreate from the arguments; of its fields, the code here reads only key, when
     * the user confirms registration.
     */
    private Offer mOffer;
    
        
    /**
     * The offer goes into the arguments Bundle rather than a constructor because the framework
     * recreates fragments through the empty constructor and restores only the arguments.
     */
    public static AMOfferInfoFragment newInstance(Offer off) {
    		AMOfferInfoFragment fragment = new AMOfferInfoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_KEY, off.key);
        args.putString(ARG_TITLE, off.title);
        args.putString(ARG_LOGO, off.logo);
        args.putString(ARG_TEXT, off.text);
        args.putString(ARG_TEXT_REGISTERED1, off.textRegistered1);
        args.putString(ARG_TEXT_REGISTERED2, off.textRegistered2);
        args.putString(ARG_ENDTIME, off.endtime);
        args.putBoolean(ARG_REGISTRATION, off.registration);
        args.putBoolean(ARG_REGISTERED, off.registered);
        fragment.setArguments(args);
        return fragment;
    }

    public AMOfferInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, every field keeps its default and mOffer stays null, so confirming
        // registration would then throw a NullPointerException on mOffer.key.
        if (getArguments() != null) {
        		mKey = getArguments().getLong(ARG_KEY);
            mTitle = getArguments().getString(ARG_TITLE);
            mLogo = getArguments().getString(ARG_LOGO);
            mText = getArguments().getString(ARG_TEXT);
            mTextReg1 = getArguments().getString(ARG_TEXT_REGISTERED1);
            mTextReg2 = getArguments().getString(ARG_TEXT_REGISTERED2);
            mEndTime = getArguments().getString(ARG_ENDTIME);
            mRegistration = getArguments().getBoolean(ARG_REGISTRATION);
            mRegistered = getArguments().getBoolean(ARG_REGISTERED);
            mOffer = new Offer();
            mOffer.key = mKey;
            mOffer.title = mTitle;
            mOffer.logo = mLogo;
            mOffer.text = mText;
            mOffer.endtime = mEndTime;
            mOffer.registered = mRegistered;
            mOffer.registration = mRegistration;
        }
    }
    
    // ---------------------------------------------------------------------------
    // Button pressed to register for an offer
    // ---------------------------------------------------------------------------
    public void attemptOfferRegistration() {
    	    // The button is found through the activity's view hierarchy, so this works only while
    	    // this fragment's layout is attached to the activity.
    	    Button mRegisterButton = (Button) getActivity().findViewById(R.id.offer_registerbutton);
        // disable button again until update offer has been successfully sent
        mRegisterButton.setEnabled(false);
        mRegisterButton.setClickable(false);
        mRegisterButton.setAlpha(0.5f);
        
        // ask user for confirmation of more detailed details being shared with this offer partner
     	    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        // The title is built from the offer title; a null title prints as "Register for null".
        alertDialog.setTitle("Register for " + mTitle);
        alertDialog.setMessage("By registering, you agree that " + getString(R.string.app_name, false) + " may share relevant details with this partner.");
        // On OK the button stays disabled and dimmed, and nothing here re-enables it on this path;
        // only the cancel listener restores it.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	    // querry web service to update offer registration status
	    						AMRootActivity root = (AMRootActivity)getActivity();
	    						root.updateOfferRegistration(mOffer.key);
                	    	    dialog.dismiss();
                	    }
                });
        // Back or a touch outside registers nothing: the button and the offer text return.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mRegisterButton.setEnabled(true);
                mRegisterButton.setClickable(true);
                mRegisterButton.setAlpha(1.0f);
                htmltext.loadDataWithBaseURL("", mText, "text/html", "UTF-8", "");
            }
        });
        alertDialog.show();
    		// This replaces the offer text at once, before the user has answered the dialog and
    		// before the registration request has completed; as in onCreateView, the text depends
    		// on whether the mobile phone details are complete.
    		htmltext.loadDataWithBaseURL("", AMCoreDataManager.getInstance().IsMobilePhoneComplete(getActivity())
    				? mTextReg1 : mTextReg2, "text/html", "UTF-8", "");
    }
    	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_amoffer_info, container, false);

        // set offer html detail text in webview
        htmltext = (WebView) v.findViewById(R.id.offer_htmltext);
        // JavaScript, DOM storage and network images are enabled so the offer HTML can run its
        // scripts and load remote pictures.
        htmltext.getSettings().setJavaScriptEnabled(true);
        htmltext.getSettings().setDomStorageEnabled(true);
        htmltext.getSettings().setBlockNetworkImage(false);
        htmltext.getSettings().setLoadsImagesAutomatically(true);
        // The plain offer text is loaded first; the registered branch below replaces it with one
        // of the two registered texts.
        htmltext.loadDataWithBaseURL("", mText, "text/html", "UTF-8", "");
        
        Button mRegisterButton = (Button) v.findViewById(R.id.offer_registerbutton);
        // Three states result: no registration hides the button but keeps its space (INVISIBLE,
        // not GONE); registered shows it disabled at half opacity with a registered text; not yet
        // registered shows it enabled at full opacity with a click handler.
        if (mRegistration) {
        		// should this offer on this items be registered
        		mRegisterButton.setVisibility(View.VISIBLE);
        		if (mRegistered) {
            		mRegisterButton.setEnabled(false);
            		mRegisterButton.setClickable(false);
            		mRegisterButton.setAlpha(0.5f);
            		// For example, a registered offer on a device whose phone details are complete
            		// shows mTextReg1; incomplete details show mTextReg2.
            		if (AMCoreDataManager.getInstance().IsMobilePhoneComplete(getActivity()))
            			htmltext.loadDataWithBaseURL("", mTextReg1, "text/html", "UTF-8", "");
            		else
            	    		htmltext.loadDataWithBaseURL("", mTextReg2, "text/html", "UTF-8", "");
        		}
        		else {
            		// Only unregistered offers get a listener, so a registered offer's button has
            		// no click handler even if it were enabled.
            		mRegisterButton.setOnClickListener(new View.OnClickListener() {
            			@Override
            		    public void onClick(View view) {
            				attemptOfferRegistration();
            		    }
            		});
            		mRegisterButton.setEnabled(true);
            		mRegisterButton.setClickable(true);
            		mRegisterButton.setAlpha(1.0f);
        		}
        }
        else
        		mRegisterButton.setVisibility(View.INVISIBLE);
        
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
        // On every resume, the offer title goes to the root activity as the section title with
        // true, as the popup fragment also does.
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(mTitle, true);

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, because every field is restored from the arguments in onCreate.
        super.onSaveInstanceState(outState);
     
    }

}
