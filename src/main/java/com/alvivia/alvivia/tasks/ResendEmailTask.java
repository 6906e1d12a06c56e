/*
 * Runs a background GET of "AMResendEmail" with an empty parameter map and the stored auth token,
 * turning the outcome into an AMResult code. onPostExecute then runs on the UI thread and shows a
 * dialog on the parent activity only for connection failures; success is just logged, and plain
 * failures show nothing.
 */
package com.alvivia.alvivia.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.AssistMiApplication;
import com.alvivia.alvivia.core.AMCredentialStore;
import com.alvivia.alvivia.core.AMHTTPClient;
import com.alvivia.alvivia.core.AMResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ResendEmailTask extends AsyncTask<Void, Void, Integer> {
    private final String TAG = "ResendEmailTask";

    /**
     * Used as the dialog's context, so it must be set for the connection-failure path.
     */
    private AMRootActivity mParent = null;

    public ResendEmailTask(AMRootActivity parent) { super(); this.mParent = parent; }




    @Override
    protected Integer doInBackground(Void... params) {
        Integer result;

        try
        {
            // Ask the server to resend the email
            AMHTTPClient http = AMHTTPClient.getInstance();

            Map<String, String> map = new HashMap<String,  String>();

            int ret = AMResult.Failure;
            try
            {
                http.Get("AMResendEmail", map, AMCredentialStore.authToken(AssistMiApplication.getAppContext()));
                // Success only means Get returned without throwing; the response itself is not
                // checked.
                ret = AMResult.Success;
            }
            catch (IOException ex)
            {
                ret = AMResult.Failure;
                // A DNS failure such as "Unable to resolve host ..." becomes Failure_Connection;
                // any other IOException stays Failure.
                if ( ex.getMessage().contains("Unable to resolve host") )
                    ret = AMResult.Failure_Connection;
            }

            if ( ret == AMResult.Success )
                Log.d(TAG,"Request Email succeeded");
            result = ret;
        }
        catch (Exception ex)
        {
            Log.d(TAG,"Request Email failed");
            result = AMResult.Failure ;
        }

        return result;
    }


    @Override
    protected void onPostExecute(Integer result)
    {
        if ( result == AMResult.Success ) {
            Log.d(TAG, "Request Email completed");
        }
        else if ( result == AMResult.Failure_Connection )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
            builder.setTitle("Request Failed");
            // With cancelable off, Back cannot dismiss the dialog; only OK closes it.
            builder.setCancelable(false);
            builder.setMessage("Unable to connect to the server: your internet connection may be temporarily lost.\n Please try again later.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }

    }
}
