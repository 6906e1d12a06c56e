/*
 * Shows the profile menu, built from the descriptions in AMConfig.PROFILEMENULIST. It forwards the
 * tapped position to the activity through OnProfileMenuListener, which onAttach requires. Whenever
 * the fragment is created while the core data manager reports the email as unconfirmed, a
 * non-cancelable dialog appears. It offers to resend the validation email with a ResendEmailTask
 * or to continue.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.alvivia.alvivia.AMConfig;
import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.ProfileMenuAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMMenuItem;
import com.alvivia.alvivia.tasks.ResendEmailTask;

import java.util.ArrayList;

/**
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnProfileMenuListener}
 * interface.
 */
public class AMMiProfileFragment extends ListFragment {

    private ArrayList<String> arrayOfActions;
    private ProfileMenuAdapter adapter;
    private final String TAG = "AM_MiProfile";

    public AMMiProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @param parent Not kept: ResendEmailTask gets the activity the fragment is attached to.
     * @return A new instance of fragment AMMiProfileFragment.
     */
    public static AMMiProfileFragment newInstance(AMRootActivity parent) {
        AMMiProfileFragment fragment = new AMMiProfileFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AMRootActivity)getActivity()).onSectionAttached(getString(R.string.title_miprofile), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        arrayOfActions = new ArrayList<>();
        adapter = new ProfileMenuAdapter(getActivity(), arrayOfActions);
        setListAdapter(adapter);

        String newAction;
        // Adds one row per config entry in array order, so a tapped position equals the entry's
        // index in PROFILEMENULIST.
        for (int i = 0; i < AMConfig.PROFILEMENULIST.length; i++) {
            AMMenuItem item = AMConfig.PROFILEMENULIST[i];
            newAction = item.Description;
            adapter.add(newAction);
        }

        // Shown each time the fragment is created while the address is not verified.
        if (AMCoreDataManager.getInstance().IsEmailConfirmed(getActivity())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Account Validation");
        // With cancelable off, Back and outside touches do not dismiss the dialog, so the user
        // must choose OK or Cancel.
        builder.setCancelable(false);
        builder.setMessage("Your email address has not been verified. Click OK to resend validation email or Cancel to continue");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
                // The task receives the activity at click time. The reference is held only in
                // mResendEmailTask, and nothing here cancels it.
                mResendEmailTask = new ResendEmailTask((AMRootActivity) getActivity());
                mResendEmailTask.execute((Void) null);
            }
        });
        // "Cancel" button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach if the host activity does not implement
            // OnProfileMenuListener; the rethrown exception names that activity.
            mListener = (OnProfileMenuListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnProfileMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // Taps made before any listener is set are ignored.
        if (null != mListener) {
            mListener.onProfileMenu(position);
        }
    }
    private OnProfileMenuListener mListener;
    public interface OnProfileMenuListener {
        void onProfileMenu(int position);
    }

    private ResendEmailTask mResendEmailTask = null;
}
