/*
 * Lets a user coming from the registration page choose a password, then registers an unconfirmed
 * account with the backend and logs them in. onCreate reads the email, first name and last name
 * from the intent extras and wires the submit and cancel buttons. attemptSubmit checks
 * connectivity and that both passwords are non-empty and equal, then starts a SubmitPasswordTask
 * only if none is running. The task posts the details to "AMRegistrationUnconfirmed" on a worker
 * thread, parses the JSON reply into Login, and on success stores the token and any user info.
 * onPostExecute shows either a success dialog that opens AMRootActivity or an error dialog with
 * the backend's message.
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
import android.widget.EditText;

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

// This activity page allows the unapproved user to enter their password following registration
public class AMPasswordActivity extends Activity {
    // UI references.
    private EditText mPassword1;
    /**
     * Confirmation entry; must equal mPassword1 exactly before anything is sent.
     */
    private EditText mPassword2;

    /**
     * Non-null while a request runs; attemptSubmit refuses to start another until onPostExecute or
     * onCancelled reset it.
     */
    private SubmitPasswordTask mPasswordTask = null;

    /**
     * Shown in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Keeps showAlertDialog from opening a second dialog while one is still visible.
     */
    private boolean mDialogOpen;

    private String mEmail = "";                 // Registration details from the registration page
    private String mFirstName = "";
    private String mLastName = "";
    /**
     * Set on the worker thread before the reply is parsed and read on the UI thread in
     * onPostExecute.
     */
    private String mErrorMessage = "";          // An error returned by the back end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ampassword);

        // Get the information passed from the registration page
        Bundle b = getIntent().getExtras();
        if(b != null) {
            // Any missing key yields null from getString, replacing the empty default for that
            // field.
            mEmail = b.getString("email");
            mFirstName = b.getString("firstName");
            mLastName = b.getString("lastName");
       }

        // Set up the two entry views.
        mPassword1 = (EditText) findViewById(R.id.password1);
        mPassword2 = (EditText) findViewById(R.id.password2);

        Button  mSubmitButton = (Button) findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        Button  mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes back to login and finishes this screen, discarding the passed
                // registration details.
                Intent myIntent  = new Intent(AMPasswordActivity.this, AMLoginActivity.class);
                startActivity(myIntent);
                finish();
            }
        });
    }

    // Validate input and attempt to register an unconfirmed user
    public void attemptSubmit() {
        // Ignores repeated taps while a registration request is still running.
        if (mPasswordTask != null) {
            return;
        }

        // Reset errors.
        mPassword1.setError(null);
        mPassword2.setError(null);

        // Store values at the time of the registration attempt.
        String password1 = mPassword1.getText().toString();
        String password2 = mPassword2.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Offline, only a dialog is shown; the passwords are neither checked nor sent.
        if (!AMHTTPClient.getInstance().isConnected(getApplicationContext())) {
            showAlertDialog("Network problem", "No network connection is available");
        } else {

             // Check the passwords
            if (TextUtils.isEmpty(password1)) {
                mPassword1.setError(getString(R.string.error_field_required));
                focusView = mPassword1;
                cancel = true;
            } else if (TextUtils.isEmpty(password2)){
                mPassword2.setError(getString(R.string.error_field_required));
                focusView = mPassword2;
                cancel = true;
            } else if (!password1.equals(password2)) {
                // Exact comparison: "Secret1" and "secret1" count as different.
                mPassword2.setError(getString(R.string.error_password_match));
                focusView = mPassword2;
                cancel = true;
            }

            // focusView is set by whichever check failed, so it is non-null whenever cancel is
            // true.
            if (cancel) {
                // Something went wrong.  Focus on the offending field.
                focusView.requestFocus();
            } else {
                // Passwords look good, so attempt registering an unconfirmed account using a background task.
                mPasswordTask = new SubmitPasswordTask(mEmail, password1, mFirstName, mLastName);
                // execute shows the progress dialog on the UI thread and then runs doInBackground
                // on a worker thread.
                mPasswordTask.execute((Void) null);
            }
        }
    }

    private boolean isPasswordValid(String password) {
        // Needs at least six characters: "abcdef" passes, "abcde" fails.
        return password.length() > 5;
    }

    // Shows a simple dialog
    private void showAlertDialog(String title, String message){
        if (!mDialogOpen) {
            // Set first so calls made while this dialog is showing are skipped.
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
     * Represents an asynchronous task registering an unconfirmed account.
     */
    public class SubmitPasswordTask extends AsyncTask<Void, Void, Integer> {
        /**
         * These fields shadow the activity's mEmail, mFirstName and mLastName, so the request uses
         * the values captured when attemptSubmit built the task.
         */
        private final String mEmail;
        private final String mPassword;
        private final String mFirstName;
        private final String mLastName;

        SubmitPasswordTask(String email, String password, String firstName, String lastName) {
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

                // Stays "Unknown" if the post throws IOException or the reply cannot be parsed.
                mErrorMessage = "Unknown"; // In case it has not been provided.

                AMHTTPClient client = AMHTTPClient.getInstance();

                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("email", mEmail);
                postParams.put("firstName", mFirstName);
                postParams.put("lastName", mLastName);
                postParams.put("password", mPassword);
                postParams.put("scheme", Integer.toString(AssistMiApplication.AM_SCHEME));
                postParams.put("api", Integer.toString(AssistMiApplication.AM_API));

                // An IOException below leaves this at 0, so onPostExecute takes the error path.
                success = 0;

                try {
                    //Posting using exception handling
                    String json = client.Post("AMRegistrationUnconfirmed", postParams, null);
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    // A null reply gives a null loginData and malformed JSON throws; both end in
                    // the outer catch and a result of 0.
                    loginData = gson.fromJson(json, Login.class);
                    success = loginData.success;
                    // Replaces the "Unknown" default with the reply's error value, shown if the
                    // call failed.
                    mErrorMessage = loginData.error;

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only exactly 1 means the account was created; any other value is a failure.
                if (success == 1) {
                    String token = loginData.token;
                    // Saves the returned token through AMCredentialStore before handling user
                    // info.
                    AMCredentialStore.setAuthToken(AMPasswordActivity.this, token);
                    // User info is updated only when the reply carries at least one entry.
                    if (loginData.info.size() > 0) {
                        AMCoreDataManager.getInstance().UpdateUserInfo(
                                AMPasswordActivity.this, loginData.info);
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
            // Blocks the screen with a progress message until onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(AMPasswordActivity.this, "",
                    "Setting password. Please wait...");
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Reset before the dialogs so a failed attempt can be retried straight away.
            mPasswordTask = null;
            mProgressDialog.dismiss();

            if (success == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AMPasswordActivity.this);
                builder.setTitle("Success");
                // Not cancelable: the user must press OK, which opens AMRootActivity and finishes
                // this activity.
                builder.setCancelable(false);
                builder.setMessage("User account successfully registered. You are now logged in.  An email has been sent to confirm your account and enable full functionality. Please follow the instructions in this email");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.cancel();
                        Intent myIntent  = new Intent(AMPasswordActivity.this, AMRootActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                });
                // Create the AlertDialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // The message is the reply's error, or "Unknown" when no reply was parsed.
                showAlertDialog("Error",mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Without this reset a cancelled task would block every later submit.
            mPasswordTask = null;
        }
    }
}
