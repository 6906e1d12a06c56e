package com.alvivia.alvivia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.DirectionsAdapter;
import com.alvivia.alvivia.core.models.DirectionStep;

import java.util.ArrayList;

/**
 * A {@link Fragment} subclass that lists the steps of the route to the site. Use the
 * {@link SiteInfoDirectionsFragment#newInstance} factory method to create an instance of this
 * fragment.
 */
public class SiteInfoDirectionsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The list the adapter shows; update() refills it from the parent's routeInfo.
     */
    private ArrayList<DirectionStep> mSteps = new ArrayList<>();
    private DirectionsAdapter mAdapter;

    public SiteInfoDirectionsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SiteInfoDirectionsFragment.
     */
    public static SiteInfoDirectionsFragment newInstance(String param1, String param2) {
        SiteInfoDirectionsFragment fragment = new SiteInfoDirectionsFragment();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_site_info_directions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mAdapter = new DirectionsAdapter(getActivity(), mSteps);
        ((ListView) view.findViewById(R.id.directions_list)).setAdapter(mAdapter);
        update();
    }

    /**
     * Refills the list from the parent AMSiteInfoFragment's routeInfo. It does nothing until the
     * view exists.
     */
    public void update() {
        AMSiteInfoFragment parent = (AMSiteInfoFragment) getParentFragment();
        if (parent == null || mAdapter == null) {
            return;
        }

        mSteps.clear();
        if (parent.routeInfo != null) {
            mSteps.addAll(parent.routeInfo);
        }
        mAdapter.notifyDataSetChanged();
    }
}
