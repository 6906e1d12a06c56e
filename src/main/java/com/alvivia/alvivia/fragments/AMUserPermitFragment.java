/*
 * Shows the user's blue badge status, badge id, expiry date and two number plates, and lets the
 * user edit the plates and photograph the front and rear of the badge. Editing has two gates: the
 * menu toggle sets mEditing and the terms checkbox sets mAcceptedTerms, and updateState enables
 * the plate fields and photo buttons only when both are true. Finishing an edit stores the plates
 * locally and posts them through UpdateBBInfoTask. A photo button creates a file and starts the
 * camera with it as the output. onActivityResult then asks for confirmation before SubmitBadgeTask
 * uploads the photo to the front or rear endpoint. The pending photo path and side survive
 * activity recreation through the saved instance state.
 */
package com.alvivia.alvivia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.activities.AMInfoActivity;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;
import com.alvivia.alvivia.core.models.BBadgeInfo;
import com.alvivia.alvivia.core.models.UserProfile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The main fragment responsible for the user's blue badge permit
 */
public class AMUserPermitFragment extends Fragment {
    private final String TAG = "AM_UserPermit";

    private ScrollView mScrollView;
    private LinearLayout mEdit;
    private LinearLayout mNoEdit;
    private OnSearchMenuListener mListener;
    /**
     * Badge data from the last refreshData call.
     */
    private BBadgeInfo mBlueBadge;
    private boolean mEditing = false;
    /**
     * Updated by the terms checkbox on every click; together with mEditing it gates the inputs in
     * updateState.
     */
    private boolean mAcceptedTerms = false;

    private EditText et1;
    private EditText et2;
    private Button fImage;
    private Button rImage;
    private TextView status;
    private TextView badgeId;
    private TextView tv1, tv2;
    private TextView expiry;

    /**
     * Both formats are created in onCreate. mParser reads the server's validTo value, and mOutput
     * renders it as the day, full month name and year.
     */
    private SimpleDateFormat mOutput, mParser;
    private File mFrontPhotoFile = null;
    private File mBackPhotoFile = null;

    /**
     * Request code for the camera intent. onActivityResult offers the photo once it is taken.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Path of the file handed to the camera, stored with a file: prefix; onActivityResult strips
     * the prefix through Uri.parse(...).getPath().
     */
    private String mCurrentPhotoPath;
    /**
     * Side of the pending photo: true for the front, false for the rear.
     */
    private boolean mCurrentPhotoFront;

    /**
     * Creates an empty .jpg in the shared public Pictures directory and records its path in
     * mCurrentPhotoPath as a side effect. createTempFile adds random characters after the
     * JPEG_<timestamp>_ prefix, so two photos taken in the same second still get separate files.
     * Throws IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file: path of the new image
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Starts the camera for one badge side. The camera writes the photo into the new file passed
     * as EXTRA_OUTPUT instead of returning it in the result intent. If no app can handle
     * ACTION_IMAGE_CAPTURE, the click does nothing.
     */
    private void dispatchTakePictureIntent(final File imageFile, final boolean front) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go

            File file = null;
            try {
                file = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                new AlertDialog.Builder(getActivity()).setMessage("Unable to create the image file")
                        .setPositiveButton("OK", null).show();
            }
            // Continue only if the File was successfully created
            if (file != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                // The confirmation dialog appears in onActivityResult, once the camera has saved
                // the photo.
                mCurrentPhotoFront = front;
                // The side flag is set only once the file exists, just before the camera starts.
                // The result arrives in onActivityResult under REQUEST_TAKE_PHOTO.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TAKE_PHOTO || resultCode != Activity.RESULT_OK)
            return;
        // The file the camera was told to write to, now holding the photo.
        final File photoFile = new File(Uri.parse(mCurrentPhotoPath).getPath());
        // Path and side are copied into finals, so the dialog's listener uploads the photo just
        // taken even if a later capture changes the fields.
        final boolean front = mCurrentPhotoFront;

        // Answering No skips the upload, and the file stays where the camera wrote it.
        new AlertDialog.Builder(getActivity()).setMessage(
                "Do you want to submit this image to assistMi?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSubmitBadgeTask = new SubmitBadgeTask(photoFile, front);
                        mSubmitBadgeTask.execute((Void) null);
                    }
                }).setNegativeButton("No", null).show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may return to a new activity, after the phone is turned.
        outState.putString("photoPath", mCurrentPhotoPath);
        // onCreate reads both keys back, so their names must match here.
        outState.putBoolean("photoFront", mCurrentPhotoFront);
    }


    public static AMUserPermitFragment newInstance() {
        AMUserPermitFragment fragment = new AMUserPermitFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The edit menu is offered only once the email is confirmed. Without it mEditing never
        // becomes true, so the plates and photo buttons stay disabled.
        if (AMCoreDataManager.getInstance().IsEmailConfirmed(getActivity()))
            setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("photoPath");
            mCurrentPhotoFront = savedInstanceState.getBoolean("photoFront");
        }

        // Date/time parsers
        mParser = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss'Z'");
        mOutput = new SimpleDateFormat("dd MMMM yyyy");
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshData runs before updateState, so the freshly filled fields get the correct
        // enabled state. Both depend on views from onCreateView, which runs before onResume.
        refreshData();
        updateState();

        ((AMRootActivity) getActivity()).onSectionAttached(getString(R.string.title_user_permit), false);
    }

    private void updateState ()
    {
        // Using & on booleans evaluates both sides but gives the same result as &&. The inputs are
        // enabled only while editing with the terms ticked; tapping edit without ticking leaves
        // every input grey and disabled.
        if (mAcceptedTerms & mEditing) {
            et1.setEnabled(true);
            et2.setEnabled(true);
            et1.setTextColor(0xFF5858FF);
            et2.setTextColor(0xFF5858FF);

            fImage.setEnabled(true);
            fImage.setTextColor(0xFF5858FF);

            rImage.setEnabled(true);
            rImage.setTextColor(0xFF5858FF);
        } else
        {
            et1.setEnabled(false);
            et2.setEnabled(false);
            et1.setTextColor(0xFF585858);
            et2.setTextColor(0xFF585858);

            fImage.setEnabled(false);
            fImage.setTextColor(0xFF585858);

            rImage.setEnabled(false);
            rImage.setTextColor(0xFF585858);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amuserpermit, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.userDetails);
        mEdit    = (LinearLayout) view.findViewById(R.id.edit);
        mNoEdit    = (LinearLayout) view.findViewById(R.id.notEdit);

        tv1 = (TextView) (view.findViewById(R.id.description1));
        et1 = (EditText) (view.findViewById(R.id.text1));
        tv2 = (TextView) (view.findViewById(R.id.description2));
        et2 = (EditText) (view.findViewById(R.id.text2));

        status = (TextView) (view.findViewById(R.id.status));
        badgeId = (TextView) (view.findViewById(R.id.idText));

        fImage = (Button) (view.findViewById(R.id.fImage));
        // Both photo buttons share dispatchTakePictureIntent and differ only in the side flag:
        // true for the front, false for the rear.
        fImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dispatchTakePictureIntent(mFrontPhotoFile, true);
            }
        });


        rImage = (Button) (view.findViewById(R.id.rImage));
        rImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dispatchTakePictureIntent(mBackPhotoFile, false);
            }
        });

        expiry = (TextView) (view.findViewById(R.id.expiryText));

        CheckBox check = (CheckBox) view.findViewById(R.id.accept);
        // The app name is inserted into the terms text as a format argument.
        check.setText(getString(R.string.tAndCBlueBadgeConfirm, getString(R.string.app_name)));

        // Looks up the platform's holo light checkbox drawable by name.
        int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        check.setButtonDrawable(id);

        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CheckBox c = (CheckBox)view;
                // The field follows the box on every click, so unticking disables the inputs again
                // at once.
                mAcceptedTerms = c.isChecked();

                updateState();
            }
        });

        RelativeLayout info = (RelativeLayout) view.findViewById(R.id.button_info);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(getActivity(), AMInfoActivity.class);

                Bundle b = new Bundle();
                b.putInt("key", 2);
                myIntent.putExtras(b);

                startActivity(myIntent);
            }
        });
        info.setContentDescription("More information. Button");

        // The scroll view stays hidden until refreshData finds a profile. The non-edit section
        // shows first because mEditing starts false.
        mScrollView.setVisibility(View.GONE);
        mEdit.setVisibility(View.GONE);
        mNoEdit.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Copies the profile's badge data into the views. Expiry is first shown as raw text and then
     * replaced by the reformatted date. When no profile exists nothing changes and the scroll view
     * stays hidden.
     */
    public void refreshData() {
        UserProfile up = AMCoreDataManager.getInstance().GetUserProfile(getActivity());

        if (up != null) {
            mBlueBadge = up.bbStatus;
            status.setText(mBlueBadge.text);
            badgeId.setText(mBlueBadge.badgeID);
            expiry.setText(mBlueBadge.validTo);

            tv1.setText("Primary Number Plate");
            et1.setText(mBlueBadge.vrm1);
            tv2.setText("Secondary Number Plate");
            et2.setText(mBlueBadge.vrm2);

            try
            {
                // mParser's pattern takes a one- or two-digit day and matches T and Z as literal
                // characters, so no zone is read from the text and the device's default time zone
                // applies. If parsing fails, the exception is swallowed and the raw validTo text
                // stays on screen.
                Date date = mParser.parse(mBlueBadge.validTo);
                expiry.setText(mOutput.format(date));
            }
            catch (Exception e )
            {}

            // A status of -1 gives the first-submission labels, and any other value gives the
            // re-submit labels. SubmitBadgeTask calls refreshData after ResetBBStatus, so these
            // labels can change after an upload.
            if (mBlueBadge.status == -1)
            {
                fImage.setText("submit front image");
                rImage.setText("submit rear image");
            } else
            {
                fImage.setText("re-submit front image");
                rImage.setText("re-submit rear image");
            }

            mScrollView.setVisibility(View.VISIBLE);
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
        // mEditing picks the menu: done while editing, edit otherwise.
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
        if (id == R.id.toggle) {
            // Leaving edit mode saves the plates through UpdateBBInfo and then posts them.
            // UpdateBBInfoTask's constructor reads the same fields again on this thread.
            if (mEditing) {
                mEditing = false;
                mEdit.setVisibility(View.GONE);
                mNoEdit.setVisibility(View.VISIBLE);
                et1.setFocusable(false);

                AMCoreDataManager.getInstance().UpdateBBInfo(getActivity(), et1.getText().toString(), et2.getText().toString());

                mUpdateBBInfoTask = new UpdateBBInfoTask();
                mUpdateBBInfoTask.execute((Void) null);
            } else {
                et1.setFocusable(true);
                mEditing = true;
                mEdit.setVisibility(View.VISIBLE);
                mNoEdit.setVisibility(View.GONE);
            }

            // Update the option menu to show either the 'edit' or 'done' option
            getActivity().invalidateOptionsMenu();
            // updateState runs after mEditing changes, so the inputs follow the new mode even when
            // the terms box stays ticked.
            updateState();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private UpdateBBInfoTask mUpdateBBInfoTask = null;

    /**
     * Sends both number plates to AMUpdateBBInfo with the stored auth token.
     */
    public class UpdateBBInfoTask extends AsyncTask<Void, Void, Integer> {
        String vrm1, vrm2;

        /**
         * Reads the EditTexts in the constructor, on the main thread where the task is created,
         * because doInBackground runs on a worker thread and must not touch views.
         */
        UpdateBBInfoTask ()
        {
            vrm1 = et1.getText().toString();
            vrm2 = et2.getText().toString();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int success = AMResult.Failure;
            AMHTTPClient httpClient;

            try {
                Log.d(TAG, "UpdateBBInfo called");
                httpClient = AMHTTPClient.getInstance();
                Map<String, String> args = new HashMap<String, String>();

                // Add the number plates to the request
                args.put("vrm1", vrm1);
                args.put("vrm2", vrm2);

                try {
                    httpClient.Post("AMUpdateBBInfo", args, AMCredentialStore.authToken(AssistMiApplication.getAppContext()));
                    success = AMResult.Success;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "UpdateBBInfo succeeded");
                }

            } catch (Exception e) {
                // Any other exception thrown while building or sending the request also gives
                // Failure.
                Log.d(TAG, "UpdateBBInfo failed");
                success = AMResult.Failure;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            if (success == AMResult.Success) {
                Log.d(TAG, "UpdateBBInfo completed");
            } else if (isAdded()) {
                new AlertDialog.Builder(getActivity()).setTitle("Update Failed")
                        .setMessage("Your number plates could not be sent to the server. Please try again later.")
                        .setPositiveButton("OK", null).show();
            }
        }
    }

    private SubmitBadgeTask mSubmitBadgeTask = null;

    /**
     * Uploads one badge photo; the side flag chooses between the AMSubmitBadge and
     * AMSubmitBadgeRear endpoints.
     */
    public class SubmitBadgeTask extends AsyncTask<Void, Void, Integer> {
        File file;
        boolean isFront;

        /**
         * The file and side are fixed at construction, so a later capture cannot change what this
         * task sends.
         */
        SubmitBadgeTask (File f, boolean front)
        {
            file = f;
            isFront = front;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int success = AMResult.Failure;
            AMHTTPClient httpClient;

            try {
                Log.d(TAG, "SubmitBadge called");
                httpClient = AMHTTPClient.getInstance();

                try {
                    if (isFront)
                        httpClient.Send("AMSubmitBadge", file, AMCredentialStore.authToken(AssistMiApplication.getAppContext()));
                    else
                        httpClient.Send("AMSubmitBadgeRear", file, AMCredentialStore.authToken(AssistMiApplication.getAppContext()));
                    // Set only after Send returns; an IOException skips it.
                    success = AMResult.Success;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (success == AMResult.Success) {
                    Log.d(TAG, "SubmitBadge succeeded");
                }

            } catch (Exception e) {
                Log.d(TAG, "SubmitBadge failed");
                success = AMResult.Failure;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            if (success == AMResult.Success) {
                Log.d(TAG, "SubmitBadge completed");

                // Runs only on success. The local badge status is reset and the screen, if still
                // shown, is refreshed, which may change the button labels.
                AMCoreDataManager.getInstance().ResetBBStatus(AssistMiApplication.getAppContext());
                if (!isAdded()) return; // in case fragment has detached from activity
                refreshData();

                // The dialog is built only after the isAdded check, so it always has an activity
                // to attach to.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Badge image submitted");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }
}
