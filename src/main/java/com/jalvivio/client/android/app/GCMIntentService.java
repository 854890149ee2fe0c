/*
 * Every message that carries the message_key extra is saved first and then posted, and the
 * badge_key extra, when it parses as a whole number, becomes the notification's count.
 * Registration callbacks only log. All posts share one notification id, and on API 26 and later
 * one channel id, so a new message takes the place of the one on screen.
 */
package com.jalvivio.client.android.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvivio.client.android.app.activity.Main;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * Handles GCM registration results and push messages. A message is saved as a notification and
 * shown in the status bar; tapping it opens Main.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    private static final String SENDER_ID = "share2ovens-push";
    private static final String CHANNEL_ID = "push_messages";
    private static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        // The sender id comes through a static getter because an argument to super() cannot use
        // instance members.
        super(getSenderId());
    }

    public static String getSenderId() {
        return SENDER_ID;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered: regId = " + registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "Received error: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra(context.getString(R.string.message_key));
        String badge = intent.getStringExtra(context.getString(R.string.badge_key));
        Log.i(TAG, "Received message: " + message + ", badge: " + badge);
        // Without the message extra nothing is saved or shown; a missing badge alone does not stop
        // the message.
        if (message == null) {
            return;
        }
        // No expiration.
        AppUtil.saveNotification(context, message, null);
        // The save comes before the post, so the stored latest notification already holds this
        // text when it appears, as PushTest checks.
        showNotification(context, message, badge);
    }

    private void showNotification(Context context, String message, String badge) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        Intent open = new Intent(context, Main.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each message reuse and refresh the same
        // PendingIntent instead of adding one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        // Channels exist only from API 26; creating the channel again with the same id on each
        // message keeps the existing one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_stat_gcm)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        if (badge != null) {
            try {
                // Badge " 2 " trims to a count of 2, while "two" throws and leaves the
                // notification with no count.
                builder.setNumber(Integer.parseInt(badge.trim()));
            } catch (NumberFormatException e) {
                // not a number, so no count is shown
            }
        }
        // The fixed id makes each message replace the one shown before, much as AppDatabase keeps
        // only the latest.
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
