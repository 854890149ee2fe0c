// Plain stand-in for Google's GCM client library (com.google.android.gcm), which no package
// registry serves. It holds only the members this app calls, so the app runs under Robolectric.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.security.SecureRandom;
import java.util.List;

/**
 * Registration helpers. There is no push server here: register makes an id on this device and
 * hands it to the app the way a push delivery would, through the REGISTRATION broadcast.
 */
public final class GCMRegistrar {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String PREFS = "com.google.android.gcm";
    private static final String PREF_REG_ID = "regId";
    private static final String URL_SAFE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final SecureRandom RANDOM = new SecureRandom();

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device is older than API 8. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (is "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException when the app's package has no receiver for RECEIVE. */
    public static void checkManifest(Context context) {
        String pkg = context.getPackageName();
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(pkg);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + ACTION_RECEIVE
                    + " in package " + pkg);
        }
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PREF_REG_ID, "");
    }

    /**
     * Makes a new registration id and broadcasts it to the app's package as a REGISTRATION
     * intent. The id is stored by GCMBaseIntentService when it handles that intent.
     */
    public static void register(Context context, String... senderIds) {
        StringBuilder id = new StringBuilder("APA91");
        for (int i = 0; i < 64; i++) {
            id.append(URL_SAFE.charAt(RANDOM.nextInt(URL_SAFE.length())));
        }
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, id.toString());
        context.sendBroadcast(intent);
    }

    /** Stores the registration id; null or "" clears it. */
    static void setRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (regId == null || regId.length() == 0) {
            editor.remove(PREF_REG_ID);
        } else {
            editor.putString(PREF_REG_ID, regId);
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
