/*
 * Builds the home screen menu and forwards taps to the activity. The list holds the fixed entries
 * from AMConfig.HOMEMENULIST, then the offers and partners flagged for home, turned into menu
 * items. Those offer and partner items sit in static lists. newInstance sets them and
 * onDataRefresh replaces them with data from the core data manager. onCreate fills the adapter
 * once, and onAttach requires the activity to implement OnHomeMenuListener, which receives the
 * tapped position.
 */
package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMConfig;
import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.adapter.HomeMenuAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMMenuItem;
import com.alvivia.alvivia.core.models.Offer;
import com.alvivia.alvivia.core.models.Partner;
import com.alvivia.alvivia.model.HomeMenuCell;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnHomeMenuListener}
 * interface.
 */
public class AMHomeFragment extends ListFragment {

    private final static String TAG = "AM_HomeFragment";

    /**
     * Static, so these survive fragment recreation but are shared by every instance and
     * overwritten by each newInstance or refresh. Empty in a new process until then.
     */
    private static ArrayList<AMMenuItem> mTopLevelOffers = new ArrayList<>();
    private static ArrayList<AMMenuItem> mTopLevelPartners = new ArrayList<>();

    private ArrayList<HomeMenuCell> arrayOfActions;
    private HomeMenuAdapter adapter;

    public AMHomeFragment() {
    }

    /**
     * Keeps only offers whose home flag is set, in their original order. Each becomes an "offer"
     * item with its title and logo and the "alwaysOn" condition. A null list gives an empty
     * result.
     */
    private static ArrayList<AMMenuItem> getOfferMenuItems (ArrayList<Offer> offers)
    {
            ArrayList<AMMenuItem> result = new ArrayList<>();
            if (offers != null) {
                for (int i = 0; i < offers.size(); i++) {
                    Offer off = offers.get(i);
                    if (off.home) {
                        AMMenuItem item = new AMMenuItem("offer", off.title, off.logo, "alwaysOn");
                        result.add(item);
                    }
                }
            }
        return result;
    }

    /**
     * Same as the offer conversion, but builds "partner" items from each partner's name and logo.
     */
    private static ArrayList<AMMenuItem> getPartnerMenuItems (ArrayList<Partner> partners)
    {
        ArrayList<AMMenuItem> result = new ArrayList<>();
        if (partners != null) {
            for (int i = 0; i < partners.size(); i++) {
                Partner par = partners.get(i);
                if (par.home) {
                    AMMenuItem item = new AMMenuItem("partner", par.name, par.logo, "alwaysOn");
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment AMHomeFragment.
     */

    public static AMHomeFragment newInstance(ArrayList<Offer> offers, ArrayList<Partner> partners) {
        AMHomeFragment fragment = new AMHomeFragment();
        // These are static fields, so every existing instance sees the new lists the next time it
        // populates.
        mTopLevelOffers = getOfferMenuItems(offers);
        mTopLevelPartners = getPartnerMenuItems(partners);
        return fragment;
    }



    public interface OnHomeMenuListener {
        void onHomeMenu(int position);
    }

    private OnHomeMenuListener mListener;

    /**
     * Adds config items first, then offers, then partners. A row's position in that combined order
     * is what onHomeMenu receives.
     */
    private void populateList(HomeMenuAdapter thisadapter){
        HomeMenuCell newAction;

        for (int i = 0; i < AMConfig.HOMEMENULIST.length; i++) {
            AMMenuItem item = AMConfig.HOMEMENULIST[i];
            // An item whose Condition is not the ALWAYS_ON object is checked by reflection. The
            // code calls the AMRootActivity method named by Condition, which takes one AMMenuItem,
            // and passes the item. The return value is ignored, so any effect comes through the
            // item passed in.
            if (item.Condition != AMConfig.ALWAYS_ON) {
                // invoke the condition to see if we should show this item
                try {
                    Method method = AMRootActivity.class.getMethod(item.Condition, new Class[] {AMMenuItem.class});
                    method.invoke(getActivity(), item);
                }
                catch (Exception e) {
                    // failed for some reason, so show it
                    item.Hidden = false;
                }
            }
            newAction = new HomeMenuCell(item.Description, item.Icon,item.Hidden, item.AlternativeSpeech);
            thisadapter.add(newAction);
        }

        for (int i = 0; i < mTopLevelOffers.size(); i++){
            AMMenuItem item = mTopLevelOffers.get(i);
            // Offer and partner cells use the IconUrl constructor without alternative speech,
            // unlike the config entries above.
            newAction = new HomeMenuCell(item.Description, item.IconUrl,item.Hidden);
            thisadapter.add(newAction);
        }

        for (int i = 0; i < mTopLevelPartners.size(); i++){
            AMMenuItem item = mTopLevelPartners.get(i);
            newAction = new HomeMenuCell(item.Description, item.IconUrl,item.Hidden);
            thisadapter.add(newAction);
        }
        return;
    }

    public void onDataRefresh(){
        Log.d(TAG, "onDataRefresh called");
        try{
        // If the adapter is null because onCreate has not run, the exception is caught and only
        // logged. An exception after this clear leaves the list empty until the next refresh.
        adapter.clear();

        mTopLevelOffers = getOfferMenuItems(AMCoreDataManager.getInstance().GetHomeLevelOfferList(getActivity()).offers);
        mTopLevelPartners = getPartnerMenuItems(AMCoreDataManager.getInstance().GetHomeLevelPartnerList(getActivity()).partners);
        populateList(adapter);
        // Tells the ListView to redraw, because populateList changed the adapter's contents.
        adapter.notifyDataSetChanged();
        }
        catch (Exception e){
            Log.d(TAG, "onDataRefresh exception " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity)getActivity()).onSectionAttached("Home", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        arrayOfActions = new ArrayList<>();
        // The adapter wraps arrayOfActions, so populateList's adds go into that list.
        adapter = new HomeMenuAdapter(getActivity(), arrayOfActions);
        setListAdapter(adapter);
        populateList(adapter);
        ((AMRootActivity)getActivity()).onSectionAttached("Home", true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host activity that does not implement the interface fails at attach with a message
            // naming it. mListener is cleared in onDetach, so taps after that are ignored.
            mListener = (OnHomeMenuListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnHomeMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onHomeMenu(position);
        }
    }
}
