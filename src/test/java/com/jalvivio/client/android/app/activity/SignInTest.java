/*
 * Covers SignIn, which Main's Sign In opens once a card is saved. Each test first saves a card
 * through AddCard, so that the Sign In button leads to SignIn rather than AddCard. The second test
 * then checks that only a number saved on the device signs in.
 */
package com.jalvivio.client.android.app.activity;

import static com.jalvivio.client.android.app.AppHost.click;
import static com.jalvivio.client.android.app.AppHost.next;
import static com.jalvivio.client.android.app.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivio.client.android.app.AppHost;
import com.jalvivio.client.android.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in with a card saved on the device, from Main's Sign In. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final ExternalResource server = AppHost.server();

    private static void addCard(AddCard addCard, String number, String code) {
        type(addCard, R.id.printedCardNumber, number);
        type(addCard, R.id.registrationCode, code);
        click(addCard, R.string.submit_button);
    }

    /**
     * Saves the first card through Main, which goes to AddCard because nothing is saved yet.
     */
    private static void addFirstCard() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.string.signin_frontpage_button);
        addCard(next(main, AddCard.class), "7001100000123457", "4821");
    }

    private static SignIn open() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With a card saved, Main hides Join, which is also proof that the saved card was kept.
        assertEquals(View.GONE, main.findViewById(R.id.join_button).getVisibility());
        click(main, R.string.signin_frontpage_button);
        return next(main, SignIn.class);
    }

    @Test
    public void savedCardsAreListedWithTheLastUsedSelected() {
        addFirstCard();
        SignIn signIn = open();
        click(signIn, R.string.add_card_button);
        addCard(next(signIn, AddCard.class), "7001100000234569", "7316");
        signIn = open();

        Spinner cards = signIn.findViewById(R.id.card_list);
        assertEquals(2, cards.getCount());
        // The second card, added last, is preselected at position 1. Choosing position 0 fills the
        // number field with the first card's number.
        assertEquals(1, cards.getSelectedItemPosition());
        cards.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7001100000123457", ((TextView) signIn.findViewById(R.id.printedCardNumber)).getText().toString());

        click(signIn, R.string.signin_button);
        next(signIn, Balance.class);
    }

    @Test
    public void onlyASavedCardSignsIn() {
        addFirstCard();
        SignIn signIn = open();

        // A number made only of a space counts as missing. It is reported as the field's label
        // plus the required-field suffix.
        type(signIn, R.id.printedCardNumber, " ");
        click(signIn, R.string.signin_button);
        assertEquals(signIn.getString(R.string.printedCardNumber_label) + signIn.getString(R.string.required_field_suffix),
                ShadowToast.getTextOfLatestToast());

        type(signIn, R.id.printedCardNumber, "7001100000345670");
        click(signIn, R.string.signin_button);
        // A number that was never saved on the device is refused with this message.
        assertEquals("Unable to get card", ShadowToast.getTextOfLatestToast());
    }
}
