/*
 * Lists every accessibility option held by the root activity, marks the ones in the user's saved
 * profile, and lets a user with a confirmed email toggle them. refreshData loads the profile's
 * selected options into mSelectedOptions, a list shared with the adapter, and the options menu
 * switches between edit and done modes. In edit mode a row tap adds or removes that option from
 * mSelectedOptions. Pressing done saves the selection locally through AMCoreDataManager and then
 * posts it to the server with UpdateUserAccessibilityTask.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.UserAccessibilityListAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.ProfileOptions;
import com.alvivia.alvivia.core.models.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AMUserAccessibilityListFragment extends ListFragment {
    private UserAccessibilityListAdapter adapter;
    private OnFragmentInteractionListener mListener;
    private final String TAG = "AM_UserAccessibility";
    /**
     * This is the same list object given to the adapter in refreshData; it is cleared and
     * refilled, never replaced, so the adapter keeps showing the current selection.
     */
    private ArrayList<ProfileOptions> mSelectedOptions = new ArrayList<>();
    /**
     * True while rows can be toggled; onCreateOptionsMenu uses it to pick the done menu or the
     * edit menu.
     */
    private boolean mEditing = false;
    private UpdateUserAccessibilityTask mUpdateUserAccessibilityTask = null;

    public AMUserAccessibilityListFragment() {
        // Required empty public constructor
    }
    public static AMUserAccessibilityListFragment newInstance(String param1, String param2) {
        AMUserAccessibilityListFragment fragment = new AMUserAccessibilityListFragment();

        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_user_accessibility), false);
        refreshData();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AMCoreDataManager.getInstance().IsEmailConfirmed(getActivity())) {
            // The edit menu is offered only when the email is confirmed, so without it editing can
            // never start.
            setHasOptionsMenu(true);
        }
    }

    public void refreshData() {
        UserProfile up = AMCoreDataManager.getInstance().GetUserProfile(getActivity());
        ArrayList<ProfileOptions> fullList = ((AMRootActivity) getActivity()).mProfileOptions;
        // If either the profile or the activity's option list is missing, nothing changes and any
        // rows already shown stay.
        if ((up != null) && (fullList != null)) {
            mSelectedOptions.clear();
            mSelectedOptions.addAll(up.profile);
            if (adapter == null) {
                adapter = new UserAccessibilityListAdapter(getActivity(), fullList, mSelectedOptions);
                setListAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // After mEditing flips, invalidateOptionsMenu in onOptionsItemSelected makes this run
        // again, which swaps the menu resource.
        if (this.mEditing) {
            inflater.inflate(R.menu.userdetails_done, menu);
        } else {
            inflater.inflate(R.menu.userdetails_edit, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.toggle) {
            if (this.mEditing) {
                // we are editing, make changes and send the new prefs to the server
                if (adapter != null) {
                    mEditing = false;
                    getActivity().invalidateOptionsMenu();
                    adapter.setEditing(false);
                    adapter.notifyDataSetChanged();

                    // The local profile is updated before the upload starts, so a refresh shows
                    // the new selection even if the upload later fails.
                    AMCoreDataManager.getInstance().UpdateUserAccessibility(getActivity(), mSelectedOptions);

                    // Each done press starts a new task, which takes its own copy of the
                    // selection.
                    mUpdateUserAccessibilityTask = new UpdateUserAccessibilityTask();
                    mUpdateUserAccessibilityTask.execute((Void) null);


                }
            } else {
                // we aren't editing, so we want to allow editing on the details
                if (adapter != null) {
                    mEditing = true;
                    getActivity().invalidateOptionsMenu();
                    adapter.setEditing(true);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            // Any item other than the toggle goes to the default handling.
            return super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Taps made outside edit mode change nothing.
        if (mEditing) {
            if (adapter != null) {
                final ArrayList<ProfileOptions> fullList = new ArrayList<>();
                // Rows follow the order of the activity's full option list, so the position
                // indexes into a copy of that list.
                fullList.addAll(((AMRootActivity) getActivity()).mProfileOptions);
                ProfileOptions selected = fullList.get(position);

                // toggle the selection state of the tapped option
                if (adapter.isSelected(selected.key)) {
                    // Matches by key rather than by object, collects only the first match and
                    // removes it after the scan.
                    ArrayList<ProfileOptions> itemsToRemove = new ArrayList<>();

                    for (final ProfileOptions p : mSelectedOptions) {
                        if (p.key == selected.key) {
                            itemsToRemove.add(p);
                            break;
                        }
                    }

                    for (final ProfileOptions p : itemsToRemove) {
                        mSelectedOptions.remove(p);
                    }
                } else {
                    // A newly selected entry is the full list's own object for that option.
                    mSelectedOptions.add(selected);
                }
                adapter.notifyDataSetChanged();
            }

        }
    }
    /**
     * Callback type for the host; mListener, which has this type, is cleared on detach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }
    /**
     * Posts the keys of the selected options to the server in the background.
     */
    public class UpdateUserAccessibilityTask extends AsyncTask<Void, Void, Integer> {
        // Copied on the UI thread when the task is made, before the selection can change again.
        private final ArrayList<ProfileOptions> options = new ArrayList<>(mSelectedOptions);

        @Override
        protected Integer doInBackground(Void... params) {
            // The result is AMResult.Success, or AMResult.Failure for any failure; onPostExecute
            // tells the user of a failure.
            Integer success = AMResult.Failure;
            try {
                Log.d(TAG, "UpdateUserAccessibility called");
                AMHTTPClient httpClient = AMHTTPClient.getInstance();
                StringBuilder sb = new StringBuilder(128);
                // The copy is read here, so the UI thread can change the selection meanwhile.
                for (ProfileOptions f : options) {
                    // Every key gets a trailing comma, so keys 3 and 7 give "3,7," and an empty
                    // selection sends an empty string.
                    sb.append(f.key + ",");
                }

                Map<String, String> args = new HashMap<String, String>();
                args.put("arguments", sb.toString());
                try {
                    // The token is read through the application context, so reading it does not
                    // depend on the fragment still being attached.
                    httpClient.Post("AMUpdateProfile", args, AMCredentialStore.authToken(AssistMiApplication.getAppContext()));
                    success = AMResult.Success;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(success == AMResult.Success) {
                    Log.d(TAG, "UpdateUserAccessibility succeeded");
                }

            } catch(Exception e) {
                Log.d(TAG, "UpdateUserAccessibility failed");
                // Any other exception, such as one thrown while building the request, also ends as
                // Failure.
                success = AMResult.Failure;
            }

            return success;
        }
        @Override
        protected void onPostExecute(final Integer success) {
            if (success == AMResult.Success) {
                Log.d(TAG, "UpdateUserAccessibility completed");
            } else if (isAdded()) {
                new AlertDialog.Builder(getActivity()).setTitle("Update Failed")
                        .setMessage("Your accessibility profile could not be sent to the server. Please try again later.")
                        .setPositiveButton("OK", null).show();
            }
        }
    }
}
