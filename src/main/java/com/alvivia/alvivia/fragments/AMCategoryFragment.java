/*
 * Shows a list of categories taken from the host activity, either the top level (key -999) or the
 * subcategories of one key, and drills down when an entry is tapped. The mode argument picks the
 * source list: modes 0 and 1 use the activity's mCategories, and any other mode uses
 * mLastSearchedCategories. Tapping an entry with more than one subcategory opens another instance
 * of this fragment for that key; otherwise a site-list fragment opens. mode, keyword and postcode
 * are passed unchanged to every fragment opened from here, and the list is reloaded on every
 * onResume.
 */
package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.NavigationAdapter;
import com.alvivia.alvivia.core.models.Category;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists the top-level categories, or the subcategories of one category.
 */
public class AMCategoryFragment extends ListFragment {
	private static final String ARG_CATEGORY = "category";
	private static final String ARG_MODE 	 = "mode";
	private static final String ARG_KEYWORD  = "keyword";
	private static final String ARG_POSTCODE = "postcode";

    private ArrayList<Category> mCategories = new ArrayList<Category>();
    private long mCategory;
    private int mMode;
    private String mKeyword;
    private String mPostcode;
    private NavigationAdapter adapter;

    /**
     * Packs every argument into a Bundle, which the fragment keeps across re-creation; onCreate
     * reads the values back into the fields.
     */
    public static AMCategoryFragment newInstance(long key, int mode, String keyword, String postcode) {
        AMCategoryFragment fragment = new AMCategoryFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CATEGORY, key);
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_KEYWORD, keyword);
        args.putString(ARG_POSTCODE, postcode);
        fragment.setArguments(args);
        return fragment;
    }

    public AMCategoryFragment() {
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // -999 marks the top level of the category tree
        if (mCategory != -999) {
        	((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_subcategory), true);
        } else {
        	((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_category), true); 
        }
        refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	mCategory = getArguments().getLong(ARG_CATEGORY);
        	mMode 	  = getArguments().getInt(ARG_MODE);
        	mKeyword  = getArguments().getString(ARG_KEYWORD);
        	mPostcode = getArguments().getString(ARG_POSTCODE);
        }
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
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Branches on the subcategory count. More than one opens another category list for this
        // key. Exactly one goes straight to its sites with that subcategory's key; for example, an
        // entry with the single subcategory 5 opens the site list for (key, 5). None opens a site
        // list as below.
        Category selected = mCategories.get(position);
        if (selected.subcategories.size() > 1) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
	        AMCategoryFragment categoryFragment = newInstance(selected.key, mMode, mKeyword, mPostcode);
	        fm.beginTransaction().replace(R.id.container, categoryFragment, "subcategory").addToBackStack("test").commit();
        } else if (selected.subcategories.size() == 1) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			AMSiteListFragment siteListFragment = AMSiteListFragment.newInstance(selected.key, selected.subcategories.get(0).key, mMode, mKeyword, mPostcode);
	        fm.beginTransaction().replace(R.id.container, siteListFragment, "siteList").addToBackStack("test").commit();
        } else {
        	// With no subcategories at the top level, the tapped key is the category and 0 is the
        	// subcategory. Deeper down, the current key is the category and the tapped key is the
        	// subcategory.
        	if (mCategory == -999) {
    			FragmentManager fm = getActivity().getSupportFragmentManager();
    			AMSiteListFragment siteListFragment = AMSiteListFragment.newInstance(selected.key, 0, mMode, mKeyword, mPostcode);
    	        fm.beginTransaction().replace(R.id.container, siteListFragment, "siteList").addToBackStack("test").commit();
        	} else {
    			FragmentManager fm = getActivity().getSupportFragmentManager();
    			AMSiteListFragment siteListFragment = AMSiteListFragment.newInstance(mCategory, selected.key, mMode, mKeyword, mPostcode);
    	        fm.beginTransaction().replace(R.id.container, siteListFragment, "siteList").addToBackStack("test").commit();
        	}
        }
    }
    
	/**
	 * Loads the chosen source into mCategories and refreshes the list. Below the top level it
	 * swaps in the subcategories of the entry whose key matches mCategory; if none matches, the
	 * whole top-level list is shown. If the source is null, the old contents stay.
	 */
	public void refreshData() {
		ArrayList<Category> categories = null;
		
    	if (mMode == 0 || mMode == 1) {
    		categories = ((AMRootActivity) getActivity()).mCategories;
    	} else {
    		categories = ((AMRootActivity) getActivity()).mLastSearchedCategories;
    	}
		
		if (categories != null) {
	    	if (mCategory != -999) {
	    		for (Category item: categories) {
	    			if (item.key == mCategory) {
	    				categories = item.subcategories;
	    				break;
	    			}
	    		}
	    	}
			
	    	// Refills the same list object that was handed to the adapter instead of replacing it,
	    	// so notifyDataSetChanged covers the new contents.
	    	mCategories.clear();
			mCategories.addAll(categories);
		}
		
		// mCategories is never null, so the adapter is built on the first call and only notified
		// on later calls.
		if (adapter == null && mCategories != null) {
			adapter = new NavigationAdapter(getActivity(), mCategories);
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
}
