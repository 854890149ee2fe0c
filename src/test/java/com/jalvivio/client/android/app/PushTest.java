/*
 * Robolectric tests of the push path. The first checks that the registration id GCM gives the app
 * when Main starts ends up as the last external account after sign-in, and the second that a GCM
 * broadcast is stored as the latest notification and posted with its badge. Each test gets a fresh
 * server from the AppHost rule. Services the app starts only run when AppHost.runStartedServices
 * is called.
 */
package com.jalvivio.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.app.activity.Balance;
import com.jalvivio.client.android.app.activity.Main;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final ExternalResource server = AppHost.server();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationFromMainGoesOnTheAccountAtSignIn() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        // The registration id is only set once the services that Main started have run.
        AppHost.runStartedServices();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertTrue(regId, regId.length() > 0);

        Balance balance = AppHost.signInToBalance();

        List<ExternalAccount> accounts = AppUtil.getJalvivioAPIFromIntent(balance)
                .getAccountInformation(balance).getFields().getExternalAccounts();
        // The push account is expected last in the list, with the registration id as its account
        // code and client_id as its integration.
        ExternalAccount push = accounts.get(accounts.size() - 1);
        assertEquals(regId, push.getAccountCode());
        assertEquals(app.getString(R.string.client_id), push.getIntegration());
    }

    @Test
    public void incomingMessageIsStoredAndNotified() throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra(app.getString(R.string.message_key), "Fresh loaves at 5pm")
                .putExtra(app.getString(R.string.badge_key), "2"));
        // The broadcast only queues the service; running it is what saves and posts the message.
        AppHost.runStartedServices();

        assertEquals("Fresh loaves at 5pm", AppUtil.getLatestNotification(app).getMessage());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Fresh loaves at 5pm", shadowOf(shown.get(0)).getContentText());
        assertEquals(2, shown.get(0).number);
    }
}
