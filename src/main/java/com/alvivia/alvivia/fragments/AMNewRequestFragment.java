package com.alvivia.alvivia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvivia.alvivia.R;

/**
 * A dialog for entering the details of a new request for a site.
 */
public class AMNewRequestFragment extends DialogFragment implements android.view.View.OnClickListener {


    private static final String ARG_SITE = "site";
    private static final String ARG_REQUEST = "requestDetails";
    private static final String ARG_TRAVEL = "travelDetails";
    private long mSite;
    private String mRequest;
    private String mTravel;
    private EditText mRequestDetails;
    private EditText mTravelDetails;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AMNewRequestFragment.
     */
    public static AMNewRequestFragment newInstance(long site) {
        // Empty strings mark "no prefilled text"; onCreateView only fills the fields when the
        // value is not that literal.
        AMNewRequestFragment fragment = new AMNewRequestFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SITE, site);
        args.putString(ARG_REQUEST, "");
        args.putString(ARG_TRAVEL, "");
        fragment.setArguments(args);
        return fragment;
    }

    public static AMNewRequestFragment newInstance(long site, String requestDetails, String travelDetails) {
        AMNewRequestFragment fragment = new AMNewRequestFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SITE, site);
        args.putString(ARG_REQUEST, requestDetails);
        args.putString(ARG_TRAVEL, travelDetails);
        fragment.setArguments(args);
        return fragment;
    }

    public AMNewRequestFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSite = getArguments().getLong(ARG_SITE);
            // Defaults to "" when the key is absent or its value is null.
            mRequest = getArguments().getString(ARG_REQUEST, "");
            mTravel = getArguments().getString(ARG_TRAVEL, "");
        }
    }

    @Override
    public void onClick(View v){
        // Sends the current field text even if empty; the dialog is popped from the back stack
        // whether or not a listener is set.
        if (mListener != null) {
            mListener.onNewRequest(mSite, mRequestDetails.getText().toString(), mTravelDetails.getText().toString());
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_amnewrequest, container, false);
        TextView v = (TextView) view.findViewById(R.id.submit);
        v.setOnClickListener(this);
        mRequestDetails = (EditText) view.findViewById(R.id.details);
        mTravelDetails = (EditText) view.findViewById(R.id.travelDetails);

        // This is a reference comparison: it relies on the "" stored by newInstance being the same
        // interned literal, so an empty string made elsewhere still gets set (harmlessly).
        if (mRequest != "") mRequestDetails.setText(mRequest);
        if (mTravel != "") mTravelDetails.setText(mTravel);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Uses the deprecated Activity overload of onAttach; the host must implement
            // OnNewRequestListener or attaching throws.
            mListener = (OnNewRequestListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement OnNewRequestListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnNewRequestListener {
        void onNewRequest(long site, String details, String travelDetails);
    }

    private OnNewRequestListener mListener;
}
