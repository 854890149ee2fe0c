package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalvivio.client.android.app.activity.AddCard;
import com.jalvivio.client.android.app.activity.Balance;
import com.jalvivio.client.android.app.activity.Main;

import java.io.File;
import java.net.URI;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LoyaltyServer;

/**
 * What Android and the merchant would do around the app in a test: the stand-in server at the
 * app's rest_url, the services and activities the app starts.
 */
public class AppHost {
    public static LoyaltyServer startServer() throws Exception {
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.rest_url));
        return LoyaltyServer.start(url.getPort(), new File("stubs/server/seed.json"));
    }

    /** The stand-in server, fresh from its seed for each test. */
    public static Server server() {
        return new Server();
    }

    public static class Server extends ExternalResource {
        private LoyaltyServer server;

        @Override
        protected void before() throws Throwable {
            server = startServer();
        }

        /** Stops the server; a test may call it early, as a lost connection. */
        @Override
        public void after() {
            if (server != null) {
                server.stop();
                server = null;
            }
        }
    }

    /** Runs every service the app has started, as Android would, until each has done its work. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Adds the seeded registered card from Main, as a person would, and opens its Balance. */
    public static Balance signInToBalance() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.string.signin_frontpage_button);
        AddCard addCard = next(main, AddCard.class);
        type(addCard, R.id.printedCardNumber, "7001100000123457");
        type(addCard, R.id.registrationCode, "4821");
        click(addCard, R.string.submit_button);
        return next(addCard, Balance.class);
    }

    /** Opens the activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the button that shows the given text, as a person would. */
    public static void click(Activity activity, int textId) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(textId));
        if (button == null) {
            throw new AssertionError("no button " + activity.getString(textId));
        }
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof Button && view.isShown() && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
