/*
 * Lets a new user register with an email address and a password typed twice, after accepting the
 * terms and conditions. The register button starts disabled and dimmed, and the checkbox listener
 * enables it and restores full opacity only while the box is checked. attemptRegistration checks
 * connectivity, validates the email and then the passwords, and starts a SubmitRegistrationTask
 * that posts to "AMRegistrationUnconfirmed" on a worker thread and parses the JSON reply into
 * Login. On success the task stores the token and user info and shows a dialog leading to
 * AMRootActivity; otherwise it shows the backend's error. Cancel returns to AMLoginActivity, and
 * the info button opens AMInfoActivity on top of this screen.
 */
package com.alvivia.alvivia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.models.Login;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// This activity page allows new users to register
public class AMRegisterActivity extends Activity {
    // UI references.
    private EditText mEmailAddress;
    /**
     * Password and confirmation; both must be filled and equal, and are checked only after the
     * email passes.
     */
    private EditText mPassword1;
    private EditText mPassword2;

    /**
     * Holds the running task; onPostExecute and onCancelled set it back to null.
     */
    private SubmitRegistrationTask mRegistrationTask = null;

    /**
     * Shown in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Prevents showAlertDialog from stacking a second dialog while one is visible.
     */
    private boolean mDialogOpen;

    /**
     * Starts as "Unknown" for each request, may be replaced by the reply's error, and is shown on
     * failure.
     */
    private String mErrorMessage = "";              // An error returned by the back end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amregister);

        // Set up the email and password entry views.
        mEmailAddress = (EditText) findViewById(R.id.email);
        mPassword1 = (EditText) findViewById(R.id.password1);
        mPassword2 = (EditText) findViewById(R.id.password2);

        // Declared final because the checkbox listener below enables and dims this same button.
        final Button  mRegisterButton = (Button) findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               attemptRegistration();
            }
        });
        // Button is not enabled until T&Cs are checked
        mRegisterButton.setEnabled(false);
        // Half opacity makes the disabled state visible; the checkbox listener restores 1.0 when
        // checked.
        mRegisterButton.setAlpha(0.50f);

        Button  mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent  = new Intent(AMRegisterActivity.this, AMLoginActivity.class);
                Bundle b = new Bundle();
                // Tells the login screen it was reached by cancelling registration.
                b.putBoolean("registration", true);
                myIntent.putExtras(b);
                startActivity(myIntent);
                finish();
            }
        });

        //Set up the checkbox for accepting the T&Cs
        CheckBox check = (CheckBox)findViewById(R.id.checkBox);
        // The terms text is a format string with the app name filled in.
        check.setText(getString(R.string.tAndCConfirm,getString(R.string.app_name)));
        // If it is checked then the register button is enabled
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox c = (CheckBox) view;
                // Follows the checkbox state on every click, so unchecking disables registration
                // again.
                mRegisterButton.setEnabled(c.isChecked());
                if (c.isChecked()) {
                    mRegisterButton.setAlpha(1.0f);
                } else {
                    mRegisterButton.setAlpha(0.50f);
                }
            }
        });

        // Set up the information button to load the explanatory information activity
        RelativeLayout info = (RelativeLayout) findViewById(R.id.button_info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent  = new Intent(AMRegisterActivity.this, AMInfoActivity.class);
                Bundle b = new Bundle();
                // Key 1 selects which explanation AMInfoActivity shows.
                b.putInt("key", 1);
                myIntent.putExtras(b);
                // This activity is not finished, so Back from the info screen returns here with
                // the entered values.
                startActivity(myIntent);
            }
        });
    }

    // Validate input and register a new user
    public void attemptRegistration() {

        // Reset errors.
        mEmailAddress.setError(null);
        // Old errors are cleared first so only the problems found in this attempt are shown.
        mPassword1.setError(null);
        mPassword2.setError(null);

        // Store values at the time of the registration attempt.
        String email = mEmailAddress.getText().toString();
        String password1 = mPassword1.getText().toString();
        String password2 = mPassword2.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Offline, only a dialog appears; nothing is validated or sent.
        if (!AMHTTPClient.getInstance().isConnected(getApplicationContext())) {
            showAlertDialog("Network problem", "No network connection is available");
        } else {
            // Check for a valid email address.
            if (TextUtils.isEmpty(email)) {
                mEmailAddress.setError(getString(R.string.error_field_required));
                focusView = mEmailAddress;
                cancel = true;
            } else if (!isEmailValid(email)) {
                mEmailAddress.setError(getString(R.string.error_invalid_email));
                focusView = mEmailAddress;
                cancel = true;
            }
            else   // Check for a valid password.
            if (TextUtils.isEmpty(password1)) {
                // Reached only when the email passed, so one chain flags at most one field, e.g.
                // "bob" with empty passwords marks only the email.
                mPassword1.setError(getString(R.string.error_field_required));
                focusView = mPassword1;
                cancel = true;
            } else if (TextUtils.isEmpty(password2)){
                mPassword2.setError(getString(R.string.error_field_required));
                focusView = mPassword2;
                cancel = true;
            } else if (!password1.equals(password2)) {
                // Exact comparison: "Pass1" and "pass1" do not match.
                mPassword2.setError(getString(R.string.error_password_match));
                focusView = mPassword2;
                cancel = true;
            }

            // Exactly one check set focusView when cancel is true, so it is never null here.
            if (cancel) {
                // Something went wrong.  Focus on the offending field.
                focusView.requestFocus();
            } else {
                // Passwordsl look good, so attempt to register with a background task.
                mRegistrationTask = new SubmitRegistrationTask(email, password1, "", "");
                // execute shows the progress dialog on the UI thread, then runs doInBackground on
                // a worker thread.
                mRegistrationTask.execute((Void) null);
            }
        }
    }

    private boolean isEmailValid(String email) {
        // Any "@" passes: "a@" is accepted and "user.example.com" is rejected.
        return email.contains("@");
    }

    // Shows a simple dialog
    private void showAlertDialog(String title, String message){
        if (!mDialogOpen) {
            // Set first so further calls are skipped until this dialog is closed.
            mDialogOpen = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Add the buttons
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    dialog.cancel();
                    mDialogOpen = false;
                }
            });
            // Back or a touch outside closes it too, and the next dialog may then show.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mDialogOpen = false;
                }
            });
            // Create the AlertDialog
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    /**
     * Represents an asynchronous registration task.
     */
    public class SubmitRegistrationTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The task keeps its own copies of the values it was built with, separate from the
         * activity's fields.
         */
        private final String mEmail;
        private final String mPassword;
        private final String mFirstName;
        private final String mLastName;

        SubmitRegistrationTask(String email, String password, String firstName, String lastName) {
            mEmail = email;
            mPassword = password;
            mFirstName = firstName;
            mLastName = lastName;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int success;

            try {
                Login loginData = null;

                // Stays "Unknown" if the post throws IOException or parsing fails.
                mErrorMessage = "Unknown"; // In case it has not been provided.

                AMHTTPClient client = AMHTTPClient.getInstance();

                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("email", mEmail);
                postParams.put("password", mPassword);
                postParams.put("scheme", Integer.toString(AssistMiApplication.AM_SCHEME));
                postParams.put("api", Integer.toString(AssistMiApplication.AM_API));

                // An IOException below leaves this at 0, so the error dialog is shown.
                success = 0;

                try {
                    //Posting using exception handling
                    String json = client.Post("AMRegistrationUnconfirmed", postParams, null);
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    // A null reply gives a null loginData and malformed JSON throws; the outer
                    // catch turns either into 0.
                    loginData = gson.fromJson(json, Login.class);
                    success = loginData.success;
                    // Replaces the "Unknown" default with the reply's error value.
                    mErrorMessage = loginData.error;

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only exactly 1 means registration succeeded; every other value is treated as
                // failure.
                if (success == 1) {
                    String token = loginData.token;
                    // Saves the returned token through AMCredentialStore before the user info
                    // step.
                    AMCredentialStore.setAuthToken(AMRegisterActivity.this, token);
                    // User info is passed on only when the reply carries at least one entry.
                    if (loginData.info.size() > 0) {
                        AMCoreDataManager.getInstance().UpdateUserInfo(
                                AMRegisterActivity.this, loginData.info);
                    }
                }

            }
            // Any unhandled exceptions will return a unseccesful login
            catch (Exception e) {
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; the dialog stays until onPostExecute
            // dismisses it.
            mProgressDialog = ProgressDialog.show(AMRegisterActivity.this, "",
                    "Setting password. Please wait...");
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Cleared before the dialogs are built, once the request has finished.
            mRegistrationTask = null;
            mProgressDialog.dismiss();

            if (success == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AMRegisterActivity.this);
                builder.setTitle("Success");
                // Not cancelable: only OK closes it, opening AMRootActivity and finishing this
                // screen.
                builder.setCancelable(false);
                builder.setMessage("User account successfully registered. You are now logged in.  An email has been sent to confirm your account and enable full functionality. Please follow the instructions in this email");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.cancel();
                        Intent myIntent  = new Intent(AMRegisterActivity.this, AMRootActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                });
                // Create the AlertDialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // Shows the reply's error, or "Unknown" when the request or parsing threw.
                showAlertDialog("Error",mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference left by a cancelled task.
            mRegistrationTask = null;
        }
    }

}
