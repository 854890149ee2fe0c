/*
 * Start screen that registers the device with Google Cloud Messaging when it has no registration
 * id yet, hides the join button once a saved card exists, and routes sign-in to SignIn with a
 * saved card or to AddCard without one.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.GCMIntentService;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

public class Main extends Activity {
    /**
     * True only when the join button was found and the API reports a saved card; doSignIn picks
     * its target from it.
     */
    private boolean hasIdentity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        JalvivioAPI pxAPI = AppUtil.makeJalvivioAPI(this);
        Context ctx = BaseAndroidApp.getAppContext();
        // Catching Throwable lets the screen open even when the device or manifest checks fail;
        // the failure is only logged.
        try {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(ctx);
            // Make sure the manifest was properly set.
            GCMRegistrar.checkManifest(ctx);
            Log.i(toString(), "GCM is successfully configured on this device!");
            final String regId = GCMRegistrar.getRegistrationId(ctx);
            // An empty registration id is taken as not registered yet, and registration starts
            // with the sender id from GCMIntentService.
            if (regId.equals("")) {
                // Register with GCM if not registered yet.
                GCMRegistrar.register(ctx, GCMIntentService.getSenderId());
            } else {
                Log.v(toString(), "Already registered with GCM");
            }
        } catch (Throwable t) {
            Log.e(toString(), "GCM is NOT successfully configured to run with this manifest!", t);
        }

        Button joinButton = (Button) findViewById(R.id.join_button);
        if (joinButton != null && pxAPI.hasSavedCard(this)) {
            hasIdentity = true;
            joinButton.setVisibility(View.GONE);
        }
    }

    public void doJoin(View view) {
        AppUtil.startActivity(this, Enroll.class);
    }

    public void doSignIn(View view) {
        if (hasIdentity) {
            AppUtil.startActivity(this, SignIn.class);
        } else {
            AppUtil.startActivity(this, AddCard.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
