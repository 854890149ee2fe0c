// Plain stand-in for Google's GCM client library (com.google.android.gcm), which no package
// registry serves. It holds only the members this app calls, so the app runs under Robolectric.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM broadcasts declared in the manifest and hands each one to the app's
 * <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = context.getPackageName();
        context.startService(new Intent(intent).setClassName(pkg, pkg + ".GCMIntentService"));
    }
}
