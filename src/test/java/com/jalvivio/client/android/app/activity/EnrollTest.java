/*
 * Covers joining as a new member. Main's Join opens Enroll with the new-member title, and the form
 * goes to the server. On success the app lands on Welcome, which shows and saves the new card
 * before leading to Balance. Failures leave the user on Enroll and are reported by toast.
 */
package com.jalvivio.client.android.app.activity;

import static com.jalvivio.client.android.app.AppHost.click;
import static com.jalvivio.client.android.app.AppHost.next;
import static com.jalvivio.client.android.app.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalvivio.client.android.app.AppHost;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Joining as a new member from Main's Join, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EnrollTest {
    @Rule
    public final ExternalResource server = AppHost.server();

    /**
     * With nothing saved yet, Main offers Join. SignInTest shows that Join is hidden once a card
     * is saved.
     */
    private static Enroll open() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.string.join_button);
        return next(main, Enroll.class);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void joinShowsTheNewCardThenItsBalances() {
        Enroll enroll = open();
        assertEquals(enroll.getString(R.string.enroll_new_title), text(enroll, R.id.enroll_title));
        type(enroll, R.id.firstName, "Ada");
        type(enroll, R.id.lastName, "Lovelace");
        type(enroll, R.id.email, "ada@example.com");
        ((CheckBox) enroll.findViewById(R.id.optIn)).performClick();
        // The date of birth is set through the picker dialog opened from its label, not typed.
        click(enroll, R.string.dateOfBirth_label);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the field must read 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work queued by the dialog's button run before the field
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-05-17", text(enroll, R.id.dateOfBirth));
        click(enroll, R.string.register_button);

        Welcome welcome = next(enroll, Welcome.class);
        String card = text(welcome, R.id.printedCardNumber);
        // The new card is 700110 followed by ten digits, sixteen in all. It must also be the first
        // card saved on the device.
        assertTrue(card, card.matches("700110\\d{10}"));
        assertEquals(card, AppUtil.getJalvivioAPIFromIntent(welcome).getSavedCards(welcome).get(0));

        click(welcome, R.string.next_button);
        Balance balance = next(welcome, Balance.class);
        // Group 1 of the list is Points, which holds 50 for a member who has just joined.
        Map<?, ?> points = (Map<?, ?>) balance.getExpandableListAdapter().getGroup(1);
        assertEquals("Points", points.get("NAME"));
        assertEquals("50", points.get("BALANCE"));
    }

    @Test
    public void missingFieldsAreListedAndThePolicyOpens() {
        Enroll enroll = open();
        click(enroll, R.string.register_button);
        // Each missing required field is listed by its label on its own line after the heading
        // text, in form order.
        assertEquals(enroll.getString(R.string.required_fields_text) + "\nFirst name\nLast name\nEmail",
                ShadowToast.getTextOfLatestToast());

        click(enroll, R.string.privacy_policy_button);
        Intent browse = shadowOf(enroll).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(enroll.getString(R.string.privacy_policy_url)), browse.getData());
    }

    @Test
    public void serverRefusalsAreToasted() {
        Enroll enroll = open();
        type(enroll, R.id.firstName, "Jane");
        type(enroll, R.id.lastName, "Doe");
        type(enroll, R.id.email, "Jane@Example.com");
        click(enroll, R.string.register_button);
        // The server's refusal message is toasted as it comes.
        assertEquals("That Email is already in use.", ShadowToast.getTextOfLatestToast());

        type(enroll, R.id.email, "jane@");
        click(enroll, R.string.register_button);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().contains("Email: " + enroll.getString(R.string.invalid_inputs_invalid_email)));
        // After the invalid-email toast the email field is still shown, so the user can correct
        // it.
        assertEquals(View.VISIBLE, enroll.findViewById(R.id.email).getVisibility());
    }
}
