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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.models.Login;
import com.alvivia.alvivia.core.models.ServerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// This activity page lets a registered user log in, and leads to registration and to password
// retrieval
public class AMLoginActivity extends Activity {
    // UI references.
    private EditText mEmailAddress;
    private EditText mPassword;

    /**
     * Shown only when servers are stored (they come with the user's profile); the one selected
     * when logging in is saved and used.
     */
    private Spinner mServerSpinner;
    private ArrayList<ServerOptions> mServers;

    /**
     * Null while no request is running; the attempt methods return early while one is set, so a
     * double tap cannot send two requests.
     */
    private UserLoginTask mAuthTask = null;
    private RetrievePasswordTask mRetrieveTask = null;

    private ProgressDialog mProgressDialog;

    /**
     * Set while an error dialog is open, so only one dialog is shown at a time.
     */
    private boolean mDialogOpen;

    private String mErrorMessage = "";              // An error returned by the back end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amlogin);

        // Set up the email and password entry views.
        mEmailAddress = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);

        // Set up the server choice, if there is any to make
        mServerSpinner = (Spinner) findViewById(R.id.server_spinner);
        mServers = AMCoreDataManager.getInstance().GetServers(this);
        if (mServers.size() > 0) {
            ArrayAdapter<ServerOptions> adapter = new ArrayAdapter<ServerOptions>(this,
                    android.R.layout.simple_spinner_item, mServers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mServerSpinner.setAdapter(adapter);

            // Start on the server chosen last time
            long serverKey = AMCredentialStore.Server(this);
            for (int i = 0; i < mServers.size(); i++) {
                if (mServers.get(i).key == serverKey) {
                    mServerSpinner.setSelection(i);
                    break;
                }
            }
            mServerSpinner.setVisibility(View.VISIBLE);
        } else {
            mServerSpinner.setVisibility(View.GONE);
        }

        Button mLoginButton = (Button) findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button mRegisterButton = (Button) findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The registration page comes back with a new login page, so this one finishes.
                Intent myIntent = new Intent(AMLoginActivity.this, AMRegisterActivity.class);
                startActivity(myIntent);
                finish();
            }
        });

        Button mForgotButton = (Button) findViewById(R.id.forgot_button);
        mForgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRetrievePassword();
            }
        });
    }

    // Validate input and log in
    public void attemptLogin() {
        // A request is already in flight; it is cleared in onPostExecute or onCancelled.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailAddress.setError(null);
        mPassword.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailAddress.getText().toString();
        String password = mPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // When offline only the alert is shown and the fields are not checked.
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
            } else if (TextUtils.isEmpty(password)) {
                mPassword.setError(getString(R.string.error_field_required));
                focusView = mPassword;
                cancel = true;
            }

            if (cancel) {
                // Something went wrong.  Focus on the offending field.
                focusView.requestFocus();
            } else {
                // Log in on the chosen server, which AMRootActivity then keeps using.
                if (mServers.size() > 0) {
                    ServerOptions server = (ServerOptions) mServerSpinner.getSelectedItem();
                    if (server != null) {
                        AMCredentialStore.setServer(this, server.key);
                        AMHTTPClient.getInstance().SetServer(server.url);
                    }
                }

                mAuthTask = new UserLoginTask(email, password);
                mAuthTask.execute((Void) null);
            }
        }
    }

    // Validate the email and ask the server to mail a code for setting a new password
    public void attemptRetrievePassword() {
        if (mRetrieveTask != null) {
            return;
        }

        mEmailAddress.setError(null);

        String email = mEmailAddress.getText().toString();

        if (!AMHTTPClient.getInstance().isConnected(getApplicationContext())) {
            showAlertDialog("Network problem", "No network connection is available");
        } else if (TextUtils.isEmpty(email)) {
            mEmailAddress.setError(getString(R.string.error_field_required));
            mEmailAddress.requestFocus();
        } else if (!isEmailValid(email)) {
            mEmailAddress.setError(getString(R.string.error_invalid_email));
            mEmailAddress.requestFocus();
        } else {
            mRetrieveTask = new RetrievePasswordTask(email);
            mRetrieveTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // Any text containing "@" passes, as on the registration page.
        return email.contains("@");
    }

    // Shows a simple dialog
    private void showAlertDialog(String title, String message){
        if (!mDialogOpen) {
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
     * Represents an asynchronous login task.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {
        private final String mEmail;
        private final String mPasswordText;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPasswordText = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int success;

            try {
                Login loginData = null;

                // Set before the request so the error dialog has text if the request throws or the
                // server gives no error.
                mErrorMessage = "Unknown"; // In case it has not been provided.

                AMHTTPClient client = AMHTTPClient.getInstance();

                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("email", mEmail);
                postParams.put("password", mPasswordText);
                postParams.put("scheme", Integer.toString(AssistMiApplication.AM_SCHEME));
                postParams.put("api", Integer.toString(AssistMiApplication.AM_API));

                success = 0;

                try {
                    String json = client.Post("AMLogin", postParams, null);
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    loginData = gson.fromJson(json, Login.class);
                    success = loginData.success;
                    mErrorMessage = loginData.error;

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only a result of exactly 1 stores the token and then the user info.
                if (success == 1) {
                    String token = loginData.token;
                    AMCredentialStore.setAuthToken(AMLoginActivity.this, token);
                    if (loginData.info.size() > 0) {
                        AMCoreDataManager.getInstance().UpdateUserInfo(
                                AMLoginActivity.this, loginData.info);
                    }
                }

            }
            // Any unhandled exceptions will return a unsuccessful login
            catch (Exception e) {
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(AMLoginActivity.this, "",
                    "Logging in. Please wait...");
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Cleared before the dialogs so the user can try again after an error.
            mAuthTask = null;
            mProgressDialog.dismiss();

            if (success == 1) {
                Intent myIntent = new Intent(AMLoginActivity.this, AMRootActivity.class);
                startActivity(myIntent);
                finish();
            } else {
                showAlertDialog("Error", mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

    /**
     * Represents an asynchronous request for a password retrieval code. The server mails the code
     * to the address; the new password page then takes it.
     */
    public class RetrievePasswordTask extends AsyncTask<Void, Void, Integer> {
        private final String mEmail;

        RetrievePasswordTask(String email) {
            mEmail = email;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int success;

            try {
                Login reply = null;

                mErrorMessage = "Unknown"; // In case it has not been provided.

                AMHTTPClient client = AMHTTPClient.getInstance();

                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("email", mEmail);
                postParams.put("scheme", Integer.toString(AssistMiApplication.AM_SCHEME));
                postParams.put("api", Integer.toString(AssistMiApplication.AM_API));

                success = 0;

                try {
                    String json = client.Post("AMRetrievePassword", postParams, null);
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    reply = gson.fromJson(json, Login.class);
                    success = reply.success;
                    mErrorMessage = reply.error;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                success = 0;
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(AMLoginActivity.this, "",
                    "Requesting a password code. Please wait...");
        }

        @Override
        protected void onPostExecute(final Integer success) {
            mRetrieveTask = null;
            mProgressDialog.dismiss();

            if (success == 1) {
                // The new password page comes back with a new login page, so this one finishes.
                Intent myIntent = new Intent(AMLoginActivity.this, AMNewPasswordActivity.class);
                Bundle b = new Bundle();
                b.putString("email", mEmail);
                myIntent.putExtras(b);
                startActivity(myIntent);
                finish();
            } else {
                showAlertDialog("Error", mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mRetrieveTask = null;
        }
    }

}
