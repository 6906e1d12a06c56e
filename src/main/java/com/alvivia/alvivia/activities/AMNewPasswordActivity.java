/*
 * Lets a user who asked for a password reset enter the emailed code and a new password twice, then
 * sends them to the backend and logs the user in. onCreate reads the email from the launching
 * intent's extras and wires the submit and cancel buttons. attemptSubmit checks connectivity,
 * validates the fields locally and starts a SubmitPasswordTask only when none is already running.
 * The task shows a progress dialog, posts to "AMChangePassword" on a worker thread, parses the
 * JSON reply into Login, and on success stores the token and user info. Back on the UI thread it
 * shows either a success dialog leading to AMRootActivity or an error dialog, using the fields it
 * shares with the activity.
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

// This activity page allows the user to enter their password following retrieval.
public class AMNewPasswordActivity extends Activity {
    // UI references.
    private EditText mCode;                 // The retrieval code from their email
    /**
     * The new password and its confirmation; both must be non-empty and equal before a request is
     * sent.
     */
    private EditText mPassword1;
    private EditText mPassword2;

    /**
     * Non-null while a request is in flight; attemptSubmit returns early then, and onPostExecute
     * or onCancelled set it back to null.
     */
    private SubmitPasswordTask mPasswordTask = null;

    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog mProgressDialog;

    /**
     * True while a showAlertDialog dialog is visible, so a second call during that time is ignored
     * instead of stacking dialogs.
     */
    private boolean mDialogOpen;

    private String mEmail = "";                     // The email from the password retrieval page
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute for the error
     * dialog.
     */
    private String mErrorMessage = "";              // An error returned by the back end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amnewpassword);

        // Get the information passed from previous pages
        Bundle b = getIntent().getExtras();
        if(b != null) {
            // getString returns null when the key is missing, so mEmail can become null here even
            // though it starts empty.
            mEmail = b.getString("email");
        }

        // Set up the entry views.
        mCode = (EditText) findViewById(R.id.code);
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
                // Cancel returns to the login screen and finishes this activity so it does not
                // stay on the back stack.
                Intent myIntent  = new Intent(AMNewPasswordActivity.this, AMLoginActivity.class);
                startActivity(myIntent);
                finish();
            }
        });
    }

    // Validate input and attempt to reset the password.
    public void attemptSubmit() {
        // One request at a time: taps while a task is running do nothing.
        if (mPasswordTask != null) {
            return;
        }

        // Reset errors.
        mCode.setError(null);
        mPassword1.setError(null);
        mPassword2.setError(null);

        // Store values at the time of the registration attempt.
        String code = mCode.getText().toString();
        String password1 = mPassword1.getText().toString();
        String password2 = mPassword2.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // With no network nothing is validated or sent; only the dialog appears, after the field
        // errors above were cleared.
        if (!AMHTTPClient.getInstance().isConnected(getApplicationContext())) {
            showAlertDialog("Network problem", "No network connection is available");
        } else {

            // First check the entered code is valid
            if (TextUtils.isEmpty(code)) {
                mCode.setError(getString(R.string.error_field_required));
                focusView = mCode;
                cancel = true;
            } else if (!isCodeValid(code)) {
                mCode.setError(getString(R.string.error_invalid_code));
                focusView = mCode;
                cancel = true;
            }

            // Then check the passwords
            if (TextUtils.isEmpty(password1)) {
                mPassword1.setError(getString(R.string.error_field_required));
                focusView = mPassword1;
                cancel = true;
            } else if (TextUtils.isEmpty(password2)) {
                mPassword2.setError(getString(R.string.error_field_required));
                focusView = mPassword2;
                cancel = true;
            } else if (!password1.equals(password2)) {
                // String.equals is exact, so case and trailing spaces matter: "abc " and "abc" do
                // not match.
                mPassword2.setError(getString(R.string.error_password_match));
                focusView = mPassword2;
                cancel = true;
            }

            // The code check and the password checks are separate chains, so both can flag errors;
            // focusView then holds the field assigned last, e.g. an empty code plus mismatched
            // passwords marks both but focuses mPassword2.
            if (cancel) {
                // Something went wrong.  Focus on the offending field.
                focusView.requestFocus();
            } else {
                // Code and passwords look good, so attempt to change the password using a background task.
                mPasswordTask = new SubmitPasswordTask(code, mEmail, password1);
                // execute runs onPreExecute on the UI thread before doInBackground starts on a
                // worker thread.
                mPasswordTask.execute((Void) null);
            }
        }
    }

    // The code is valid if it parses as an integer
    private boolean isCodeValid(String code) {
        boolean codeValid = false;

        try
        {
            // parseInt accepts an optional sign and digits that fit in an int: "123456" and "-7"
            // pass, while "12a4", " 123" and "9999999999" (beyond int range) throw and fail.
            Integer.parseInt(code);
            codeValid = true;
        }
        catch ( NumberFormatException e )
        {
            codeValid = false;
        }

        return codeValid;
    }

    private boolean isPasswordValid(String password) {
        // Needs at least five characters: "abcde" (length 5) passes, "abcd" fails.
        return password.length() > 4;
    }

    // Shows a simple dialog
    private void showAlertDialog(String title, String message){
        if (!mDialogOpen) {
            // Set before the dialog is built so any call made while it is showing is skipped.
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
     * Represents an asynchronous password reset task.
     */
    public class SubmitPasswordTask extends AsyncTask<Void, Void, Integer> {
        private final String mCode;
        private final String mPassword;

        SubmitPasswordTask(String code, String email, String password) {
            mCode = code;
            mPassword = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int success;

            try {
                // Stays null if the post throws IOException; success is then still 0, so the
                // success branch never reads it.
                Login loginData = null;

                mErrorMessage = "Unknown"; // In case it has not been provided.

                AMHTTPClient client = AMHTTPClient.getInstance();

                Map<String, String> postParams = new HashMap<String, String>();
                // mEmail here resolves to the activity's field, since the task declares no field
                // of that name.
                postParams.put("email", mEmail);
                postParams.put("password", mPassword);
                postParams.put("code", mCode);
                postParams.put("scheme", Integer.toString(AssistMiApplication.AM_SCHEME));
                postParams.put("api", Integer.toString(AssistMiApplication.AM_API));

                // Default result: an IOException below leaves success at 0 and mErrorMessage at
                // "Unknown".
                success = 0;

                try {
                    //Posting using exception handling
                    String json = client.Post("AMChangePassword", postParams, null);
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    // A null reply makes fromJson return null and malformed JSON makes it throw;
                    // either way reading loginData.success fails and the outer catch returns 0.
                    loginData = gson.fromJson(json, Login.class);
                    success = loginData.success;
                    // Replaces the "Unknown" default with the reply's error value, which
                    // onPostExecute shows on failure.
                    mErrorMessage = loginData.error;

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only a success value of exactly 1 counts; any other number is treated as
                // failure.
                if (success == 1) {
                    String token = loginData.token;
                    // Stores the returned token through AMCredentialStore before the user info is
                    // updated.
                    AMCredentialStore.setAuthToken(AMNewPasswordActivity.this, token);
                    // User info is passed on only when the reply's info collection has at least
                    // one entry.
                    if (loginData.info.size() > 0) {
                        AMCoreDataManager.getInstance().UpdateUserInfo(
                                AMNewPasswordActivity.this, loginData.info);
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
            // Runs on the UI thread before the request starts; the dialog stays up until
            // onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(AMNewPasswordActivity.this, "",
                "Setting password. Please wait...");
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Cleared first so attemptSubmit accepts a new try, e.g. after an error.
            mPasswordTask = null;
            mProgressDialog.dismiss();

            if (success == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AMNewPasswordActivity.this);
                builder.setTitle("Password Reset");
                // Not cancelable, so the only way out is OK, which opens AMRootActivity and
                // finishes this screen.
                builder.setCancelable(false);
                builder.setMessage("Password successfully set.\n You are now logged in.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.cancel();
                        Intent myIntent  = new Intent(AMNewPasswordActivity.this, AMRootActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                });
                // Create the AlertDialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // Shows the reply's error text, or "Unknown" when the request or parsing threw
                // before a reply was read.
                showAlertDialog("Error",mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so a later submit is not blocked.
            mPasswordTask = null;
        }
    }

}
