package com.alvivia.alvivia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.models.DirectionStep;
import com.alvivia.alvivia.core.models.SiteDetail;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * A {@link Fragment} subclass that shows the site, the user's device and the route between them
 * on a map. Use the {@link SiteInfoMapFragment#newInstance} factory method to create an instance
 * of this fragment.
 */
public class SiteInfoMapFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private MapView mMapView;

    public SiteInfoMapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SiteInfoMapFragment.
     */
    public static SiteInfoMapFragment newInstance(String param1, String param2) {
        SiteInfoMapFragment fragment = new SiteInfoMapFragment();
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
        return inflater.inflate(R.layout.fragment_site_info_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMapView = (MapView) view.findViewById(R.id.map);
        update();
    }

    /**
     * Redraws the map from the parent AMSiteInfoFragment: a marker for the site, one for the
     * device when its location is known, and the route's points as one line. It does nothing
     * until the view exists.
     */
    public void update() {
        AMSiteInfoFragment parent = (AMSiteInfoFragment) getParentFragment();
        if (parent == null || mMapView == null) {
            return;
        }

        mMapView.clear();

        // The site's position comes with the fragment's arguments (dst); the cached detail only
        // holds it once the server has answered.
        SiteDetail site = parent.mSiteDetail;
        LatLng dst = parent.dst;
        if (dst == null && site != null) {
            dst = new LatLng(site.lat, site.lng);
        }
        if (dst != null) {
            String name = (site != null && site.name != null) ? site.name : "";
            mMapView.addMarker(new MarkerOptions().position(dst).title(name));
        }

        if (parent.src != null) {
            mMapView.addMarker(new MarkerOptions().position(parent.src).title("You are here"));
        }

        List<DirectionStep> route = parent.routeInfo;
        if (route != null) {
            PolylineOptions line = new PolylineOptions()
                    .width(8 * getResources().getDisplayMetrics().density)
                    .color(ContextCompat.getColor(getActivity(), R.color.amIconFilter));
            for (DirectionStep step : route) {
                line.addAll(step.point);
            }
            // The "Unable to calculate directions" step has no points, so no line is drawn.
            if (!line.getPoints().isEmpty()) {
                mMapView.addPolyline(line);
            }
        }
    }
}
