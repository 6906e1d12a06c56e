/*
 * Shows the "More" menu, built from AMConfig.MOREMENULIST, and passes the tapped position to the
 * activity through OnMoreMenuListener. The listener is set in onAttach and cleared in onDetach.
 */
package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMConfig;
import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.adapter.MoreMenuAdapter;
import com.alvivia.alvivia.core.AMMenuItem;
import com.alvivia.alvivia.model.HomeMenuCell;

import java.util.ArrayList;

/**
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnMoreMenuListener}
 * interface.
 */
public class AMMoreFragment extends ListFragment {

    private ArrayList<HomeMenuCell> arrayOfActions;
    private MoreMenuAdapter adapter;

    public AMMoreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment AMMoreFragment.
     */
    public static AMMoreFragment newInstance() {
        AMMoreFragment fragment = new AMMoreFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity)getActivity()).onSectionAttached("More", true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        arrayOfActions = new ArrayList<>();
        adapter = new MoreMenuAdapter(getActivity(), arrayOfActions);
        setListAdapter(adapter);

        HomeMenuCell newAction;
        // Turns each config entry into one cell, in order, so a position equals the entry's index
        // in MOREMENULIST. Unlike the home menu, no condition method runs here, and the Hidden
        // flag is passed through as configured.
        for (int i = 0; i < AMConfig.MOREMENULIST.length; i++) {
            AMMenuItem item = AMConfig.MOREMENULIST[i];
            newAction = new HomeMenuCell(item.Description, item.Icon,item.Hidden, item.AlternativeSpeech);
            adapter.add(newAction);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host activity lacking OnMoreMenuListener makes attach fail with a
            // ClassCastException that names it.
            mListener = (OnMoreMenuListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnMoreMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means taps arriving after detach reach no activity.
        mListener = null;
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            mListener.onMoreMenu(position);
        }
    }
    private OnMoreMenuListener mListener;
    public interface OnMoreMenuListener {
        void onMoreMenu(int position);
    }
}
