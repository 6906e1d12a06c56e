/*
 * Shows the signed-in user's profile entries as up to twelve label and text rows, and lets the
 * user edit them and send them to the server. onCreateView looks the row views up by generated
 * resource names, and onResume fills them from the profile held by AMCoreDataManager. The options
 * menu toggles between viewing and editing. Finishing an edit copies the typed text back into the
 * shared mUserInfo list, stores it locally, then posts it on a background task that redraws the
 * rows on success. onCreate may instead show a dialog offering to resend the validation email.
 */
package com.alvivia.alvivia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivia.alvivia.AMConfig;
import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.UserInfo;
import com.alvivia.alvivia.core.models.UserProfile;
import com.alvivia.alvivia.tasks.ResendEmailTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The main fragment responsible for user details
 */
public class AMUserDetailsFragment extends Fragment {
    private final String TAG = "AM_UserDetails";

    private LinearLayout mLinearLayout;
    private OnSearchMenuListener mListener;
    /**
     * Profile entries from the last refreshData call. The toggle handler writes typed text into
     * these same objects, and UpdateUserDetailsTask then reads them off the main thread.
     */
    private ArrayList<UserInfo> mUserInfo;
    /**
     * True while the rows are editable; onCreateOptionsMenu uses it to choose between the done and
     * edit menus.
     */
    private boolean mEditing = false;

    /**
     * Row views indexed by position, filled in onCreateView; refreshData checks each label entry
     * for null before using it.
     */
    ArrayList<TextView> tv;
    ArrayList<EditText> et;

    /**
     * Number of rows the layout provides. Profile entries past this index are still posted to the
     * server but are never shown.
     */
    private int NUM_PREDEFINED_FIELDS = 12;


    public AMUserDetailsFragment() {
        mUpdateUserDetailsTask = null;
        mResendEmailTask = null;
    }

        public static AMUserDetailsFragment newInstance(AMRootActivity parent) {
        AMUserDetailsFragment fragment = new AMUserDetailsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog branch runs only when the email is unconfirmed and the mandatory entries are
        // complete. In every other case the edit menu is enabled instead, so no menu appears
        // alongside the dialog.
        if (!(AMCoreDataManager.getInstance().IsEmailConfirmed(getActivity())) &&
                (AMCoreDataManager.getInstance().IsMandatoryUserInfoComplete(getActivity()))) {

            if ((AMConfig.AM_FLAVOUR == AssistMiApplication.AMFlavour.OMNIA) &&
                    (!AMCoreDataManager.getInstance().IsEmailConfirmed(getActivity()))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Account Validation");
                // Not cancelable, so the user has to choose one of the two buttons.
                builder.setCancelable(false);
                builder.setMessage("Your email address has not been verified. Click OK to resend validation email or Cancel to continue");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // getActivity() is cast here and in onResume, so the host must be an
                        // AMRootActivity.
                        mResendEmailTask = new ResendEmailTask((AMRootActivity) getActivity());
                        mResendEmailTask.execute((Void) null);
                    }

                });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            }
        }
        else
            setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();

        ((AMRootActivity)getActivity()).onSectionAttached(getString(R.string.title_user_details), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amuserdetails, container, false);

        mLinearLayout = (LinearLayout) view.findViewById(R.id.userDetails);

        Context context = getActivity().getApplicationContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        tv = new ArrayList<>();
        et = new ArrayList<>();

        // Resolves ids named up_description0 to up_description11 and up_text0 to up_text11 by
        // name; getIdentifier returns 0 when no resource has that name.
        for (int i = 0; i < NUM_PREDEFINED_FIELDS; i++) {
            int tvResourceId = resources.getIdentifier("up_description" + i, "id", packageName);
            int etResourceId = resources.getIdentifier("up_text" + i, "id", packageName);

            tv.add(i, (TextView) (view.findViewById(tvResourceId)));
            et.add(i, (EditText) (view.findViewById(etResourceId)));
        }

        // Stays hidden until refreshData finds a profile.
        mLinearLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Fills the first min(size, 12) rows from the profile and hides the rest. With 9 entries, rows
     * 9 to 11 are cleared and set GONE. When no profile is available nothing changes and the
     * layout stays hidden.
     */
    public void refreshData() {
        UserProfile up = AMCoreDataManager.getInstance().GetUserProfile(getActivity());

        if (up != null) {
            mUserInfo = up.info;
            UserInfo u;
            int i;
            for (i = 0; i < mUserInfo.size() && i < NUM_PREDEFINED_FIELDS; i++) {
                u = mUserInfo.get(i);

                String sSuffix = "";
                String sAlternativeSpeech = "";
                // A mandatory entry described as Phone is shown as Phone*, while screen readers
                // announce Phone. Mandatory field.
                if (u.mandatory == 1)
                {
                    sSuffix += "*";
                    sAlternativeSpeech = ". Mandatory field.";
                }

                TextView t = tv.get(i);
                EditText text = et.get(i);

                if (t != null) {
                    tv.get(i).setText(u.description + sSuffix);
                    tv.get(i).setVisibility(View.VISIBLE);
                    tv.get(i).setContentDescription(u.description + sAlternativeSpeech);
                }

                if (et != null) {
                    et.get(i).setText(u.text);
                    et.get(i).setVisibility(View.VISIBLE);
                }
            }

            // i carries on from where the first loop stopped, so only the unused rows are cleared.
            for (; i < NUM_PREDEFINED_FIELDS; i++) {
                tv.get(i).setText("");
                tv.get(i).setVisibility(View.GONE);

                et.get(i).setText("");
                et.get(i).setVisibility(View.GONE);
            }

            mLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSearchMenuListener {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mEditing)
            inflater.inflate(R.menu.userdetails_done, menu);
        else
            inflater.inflate(R.menu.userdetails_edit, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // One toggle item serves as both edit and done; which one is shown depends on mEditing.
        if (id == R.id.toggle) {
            if (mEditing) {
                mEditing = false;

                // Leaving edit mode: the rows stop taking focus and turn grey.
                int i;
                for (i = 0; i < mUserInfo.size() && i < NUM_PREDEFINED_FIELDS; i++) {
                    et.get(i).setFocusable(false);
                    et.get(i).setTextColor(0xFF585858);
                }

                // Rebuilds the menu so that onCreateOptionsMenu inflates the edit variant for the
                // new mEditing value.
                getActivity().invalidateOptionsMenu();

                // The text must be copied into mUserInfo before UpdateUserInfo and before the task
                // starts, because both read the list rather than the views.
                for (i = 0; i < mUserInfo.size() && i < NUM_PREDEFINED_FIELDS; i++)
                    mUserInfo.get(i).text = et.get(i).getText().toString();

                AMCoreDataManager.getInstance().UpdateUserInfo(getActivity(), mUserInfo);

                mUpdateUserDetailsTask = new UpdateUserDetailsTask();
                mUpdateUserDetailsTask.execute((Void) null);

            } else {
                // Entering edit mode: the rows become touch-focusable and turn blue. The list
                // itself is not changed until done is pressed.
                mEditing = true;

                for (int i = 0; i < mUserInfo.size() && i < NUM_PREDEFINED_FIELDS; i++) {
                    et.get(i).setFocusableInTouchMode(true);
                    et.get(i).setTextColor(0xFF5858FF);
                }

                getActivity().invalidateOptionsMenu();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private UpdateUserDetailsTask mUpdateUserDetailsTask = null;
    private ResendEmailTask mResendEmailTask = null;

    /**
     * Posts every profile entry as a key/text pair to AMUpdateUserInfo with the stored auth token,
     * and records whether all mandatory entries are filled.
     */
    public class UpdateUserDetailsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int success = AMResult.Failure;
            AMHTTPClient httpClient;

            try {
                Log.d(TAG, "doInBackground UpdateUserInfo called");
                httpClient = AMHTTPClient.getInstance();
                Map<String, String> args = new HashMap<String, String>();
                boolean profileComplete = true;

                // Add user information to the request
                for (UserInfo u : mUserInfo)
                {
                   args.put(u.key, u.text);

                    // profileComplete covers the whole list, not just the shown rows; a single
                    // mandatory entry with empty text makes it false.
                    if ((u.mandatory == 1) && (u.text.isEmpty()))
                        profileComplete = false;
                }

                try {
                    httpClient.Post("AMUpdateUserInfo", args, AMCredentialStore.authToken(AssistMiApplication.getAppContext()));
                    // This is set only when Post returns without throwing. An IOException leaves
                    // it at AMResult.Failure.
                    success = AMResult.Success;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (success == AMResult.Success)
                {
                    Log.d(TAG, "doInBackground UpdateUserInfo succeeded");
                    // The completeness flag is saved only after a successful post.
                    AMCredentialStore.setProfileComplete(AssistMiApplication.getAppContext(), profileComplete);
                }

            } catch (Exception e) {
                // Any other exception thrown while building or sending the request also ends as
                // Failure.
                Log.d(TAG, "doInBackground UpdateUserInfo exception: " + e.getMessage());
                success = AMResult.Failure;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // On success the rows are redrawn from the stored profile, which already holds the
            // edited values from UpdateUserInfo.
            if (success == AMResult.Success) {
                Log.d(TAG, "onPostExecute UpdateUserInfo completed");

                // Refresh the UI with the new data
                refreshData();
            }
            else {
                Log.d(TAG, "onPostExecute UpdateUserInfo failed");
                // isAdded guards the dialog, since getActivity() returns null once the fragment is
                // detached.
                if (isAdded())
                    new AlertDialog.Builder(getActivity()).setTitle("Update Failed")
                            .setMessage("Your details could not be sent to the server. Please try again later.")
                            .setPositiveButton("OK", null).show();
            }
        }
    }
}
