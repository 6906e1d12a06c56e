/*
 * Fills in the site summary screen and handles its buttons. update copies the parent
 * AMSiteInfoFragment's mSiteDetail, writes the text fields and favourite label, and rebuilds the
 * services and accessibility tables; onViewCreated binds the views and then calls update once.
 * Taps open the dialer, an email app or a map, toggle the favourite, or request or cancel
 * assistance. The openRequest flag is shared by update, onClick and onNewRequest, and it decides
 * both the assistance button's label and what a tap on that button does.
 */
package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.models.Accessibility;
import com.alvivia.alvivia.core.models.SiteDetail;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A {@link Fragment} subclass that contains the Site information screen.
 * Use the {@link SiteInfoSummaryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SiteInfoSummaryFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private SiteDetail mSiteDetail = null;
    private TextView mDescription;
    private TextView mAddress;
    private TextView mContactName;
    private TextView mContactTelephone;
    private TextView mContactEmail;
    private TableLayout mAccessTable;
    private TableLayout mServiceTable;
    private RelativeLayout mDirections;
    private RelativeLayout mMakeCall;
    private RelativeLayout mSendEmail;
    private RelativeLayout mFavourites;
    /**
     * Set from the data manager in each update, cleared when the user cancels, and set by
     * onNewRequest.
     */
    private boolean openRequest = false;
    /**
     * Inflated once per view and re-added to mServiceTable on every update that shows it.
     */
    private TableRow submit;
    /**
     * The label inside submit. It is looked up only in update, and only when the site accepts
     * assistance requests.
     */
    TextView mRequestButton;

    private TextView mFavouriteText;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public SiteInfoSummaryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SiteInfoSummaryFragment.
     */
    public static SiteInfoSummaryFragment newInstance(String param1, String param2) {
        SiteInfoSummaryFragment fragment = new SiteInfoSummaryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public void update() {

        // With no parent, the previously held detail is kept and redrawn.
        AMSiteInfoFragment parent = (AMSiteInfoFragment)getParentFragment();
        AMRootActivity root = (AMRootActivity)getActivity();
        if (parent != null ) {
            mSiteDetail = parent.mSiteDetail;
        }

        if (mSiteDetail != null) {
            // The views exist only after onViewCreated, so earlier calls change nothing on screen.
            if (mDescription != null) {

                openRequest = AMCoreDataManager.getInstance().HasOpenRequest(getActivity(), mSiteDetail.key);

                // Null fields are written as empty text so that values shown for an earlier detail
                // do not linger.
                if (mSiteDetail.description != null) {
                    mDescription.setText(mSiteDetail.description);
                } else {
                    mDescription.setText("");
                }

                if (mSiteDetail.address != null) {
                    mAddress.setText(mSiteDetail.address);
                } else {
                    mAddress.setText("");
                }

                if (mSiteDetail.contactname != null) {
                    mContactName.setText(mSiteDetail.contactname);
                } else {
                    mContactName.setText("");
                }

                if (mSiteDetail.contacttelephone != null) {
                    mContactTelephone.setText(mSiteDetail.contacttelephone);
                } else {
                    mContactTelephone.setText("");
                }

                if (mSiteDetail.contactemail != null) {
                    mContactEmail.setText(mSiteDetail.contactemail);
                } else {
                    mContactEmail.setText("");
                }

                // The visible text and the content description read by accessibility services both
                // follow the current favourite state, so the toggle in onClick only needs to call
                // update again.
                if (root.isFavourite(mSiteDetail.key)) {
                    mFavouriteText.setText("Remove from Favourites");
                    mFavourites.setContentDescription("Remove from Favourites. Clickable");
                } else {
                    mFavouriteText.setText("Add to Favourites");
                    mFavourites.setContentDescription("Add to Favourites. Clickable");
                }

                // Clearing first matters because submit is added again on each update, and adding
                // a view that still has a parent throws.
                mServiceTable.removeAllViews();
                if (mSiteDetail.assistancerequests) {
                    mRequestButton = (TextView) submit.findViewById(R.id.description);

                    if (!openRequest) {
                        mRequestButton.setText(R.string.button_request_assistance);
                        mRequestButton.setContentDescription(getString(R.string.button_request_assistance) + ". Clickable");
                    } else {
                        mRequestButton.setText(R.string.button_cancel_request);
                        mRequestButton.setContentDescription(getString(R.string.button_cancel_request) + ". Clickable");
                    }

                    mServiceTable.addView(submit);
                }

                // Rows are rebuilt from scratch, one per accessibility entry. Each icon URL is the
                // base URL followed by the entry's logo path; for example, a logo of "ramp.png"
                // loads baseURLString + "ramp.png".
                mAccessTable.removeAllViews();
                for (Accessibility access : mSiteDetail.accessibility) {
                    TableRow accessRow = (TableRow) View.inflate(getActivity(), R.layout.item_accessibility_cell, null);
                    TextView descr = (TextView) accessRow.findViewById(R.id.description);
                    descr.setText(access.description);

                    ImageView icon = (ImageView)accessRow.findViewById(R.id.menuIcon);
                    ImageLoader.getInstance().displayImage(AMHTTPClient.baseURLString + access.logo, icon);
                    mAccessTable.addView(accessRow);
                }
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_site_info_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mDescription = (TextView)view.findViewById(R.id.description);
        mAddress = (TextView)view.findViewById(R.id.address);
        mContactName = (TextView)view.findViewById(R.id.contact);
        mContactTelephone = (TextView)view.findViewById(R.id.telephone_number);
        mContactEmail = (TextView)view.findViewById(R.id.email_address);
        mAccessTable = (TableLayout)view.findViewById(R.id.access_table);
        mServiceTable = (TableLayout)view.findViewById(R.id.services_table);
        mServiceTable.setOnClickListener(this);

        mDirections = (RelativeLayout)view.findViewById(R.id.button_directions);
        mDirections.setOnClickListener(this);

        mFavourites = (RelativeLayout)view.findViewById(R.id.button_favourites);
        mFavourites.setOnClickListener(this);

        mFavouriteText = (TextView)view.findViewById(R.id.favourites);

        mMakeCall = (RelativeLayout)view.findViewById(R.id.button_call);
        mMakeCall.setOnClickListener(this);

        mSendEmail = (RelativeLayout)view.findViewById(R.id.button_email);
        mSendEmail.setOnClickListener(this);

        // Inflated with no parent so it can be attached to and removed from the table freely. The
        // "assist" tag lets onClick tell this row apart.
        submit = (TableRow)View.inflate(getActivity(), R.layout.item_service_cell, null);
        submit.setTag("assist");
        submit.setOnClickListener(this);



        // Populates the screen as soon as the views are bound.
        update();
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.button_call:
                if (mSiteDetail.contacttelephone == null) {
                    break;
                }
                // Spaces are stripped from the number, so "01 23 45" becomes "tel:012345".
                String contactNumber = "tel:" + mSiteDetail.contacttelephone.replace(" ", "");
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(contactNumber));
                // The activity is started only when some app can handle the intent, so a device
                // with no dialer just ignores the tap.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.button_email:
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                // EXTRA_EMAIL takes an array of recipients; here it holds the single site contact.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mSiteDetail.contactemail });
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.button_directions:
                // The destination is passed as "lat,lng"; for example, lat 51.5 and lng -0.12 give
                // daddr=51.5,-0.12.
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + mSiteDetail.lat + "," + mSiteDetail.lng);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
                break;
            case R.id.button_favourites:
                AMRootActivity root = (AMRootActivity)getActivity();
                root.toggleFavourite(mSiteDetail.key);
                update();
                break;
            case R.id.service:
                if (v.getTag() == "assist") {
                    // On cancel, the flag and label change locally before the root activity
                    // cancels every request for the site. Otherwise a new-request screen replaces
                    // the container and is put on the back stack, so Back returns here.
                    if (openRequest) {
                        openRequest = false;
                        mRequestButton.setText(R.string.button_request_assistance);
                        ((AMRootActivity)getActivity()).cancelAllRequests(mSiteDetail.key, this);
                    } else {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        AMNewRequestFragment newRequest = AMNewRequestFragment.newInstance(mSiteDetail.key);
                        fragmentManager.beginTransaction().replace(R.id.container, newRequest, "dialog").addToBackStack("dialog").commit();
                    }

                }
            default:
                break;
        }
    }

    /**
     * Switches the screen to the open-request state without a full update. It relies on
     * mRequestButton having already been set by update.
     */
    public void onNewRequest() {
        openRequest = true;
        mRequestButton.setText(R.string.button_cancel_request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is released on detach so it is not held past the fragment's attachment.
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
