/*
 * Shows the splash layout, then after a 1.5-second delay reads the stored auth token and opens
 * either the login screen or the root activity. It finishes itself afterwards so Back does not
 * return to it.
 */
package com.alvivia.alvivia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.AMCredentialStore;

public class AMSplash extends Activity {
    private final int SPLASH_DISPLAY_LENGTH = 1500;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splashscreen);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                final String token = AMCredentialStore.authToken(AMSplash.this);
                Intent mainIntent = null;
                // A token equal to "?" is treated as no saved login. Any other value goes straight
                // to the root activity.
                if ( token.equals("?") ) {
                    mainIntent = new Intent(AMSplash.this, AMLoginActivity.class);
                } else {
                    mainIntent = new Intent(AMSplash.this, AMRootActivity.class);
                }

                AMSplash.this.startActivity(mainIntent);
                AMSplash.this.finish();

            }
        }, SPLASH_DISPLAY_LENGTH);
    }

}
