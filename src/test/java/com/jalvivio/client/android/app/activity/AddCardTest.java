/*
 * Drives the add-card flow through real activities under Robolectric. AppHost supplies the server
 * rule and the click, type and next helpers, which the tests chain screen by screen. Each test
 * fills AddCard's fields and submits. It then asserts either the screen that follows, or the toast
 * and field visibility left on AddCard. The card numbers and codes decide which server branch a
 * test reaches, so changing them changes what is tested.
 */
package com.jalvivio.client.android.app.activity;

import static com.jalvivio.client.android.app.AppHost.click;
import static com.jalvivio.client.android.app.AppHost.next;
import static com.jalvivio.client.android.app.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jalvivio.client.android.app.AppHost;
import com.jalvivio.client.android.app.R;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding a card from Main's Sign In, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest {
    /**
     * Every test submits to the server, so the rule has to be running before the first click.
     */
    @Rule
    public final ExternalResource server = AppHost.server();

    /**
     * With no card saved, Main's Sign In leads straight to AddCard. SignInTest shows that once a
     * card is saved, the same button leads to SignIn instead.
     */
    private AddCard open() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.string.signin_frontpage_button);
        return next(main, AddCard.class);
    }

    @Test
    public void unregisteredCardGoesOnToRegisterItThenToBalance() {
        AddCard addCard = open();
        type(addCard, R.id.printedCardNumber, "7001100000234569");
        type(addCard, R.id.registrationCode, "7316");
        click(addCard, R.string.submit_button);

        // This card exists but is not registered, so submitting moves on to Enroll with its title
        // for an existing card, not the one for a new member.
        Enroll enroll = next(addCard, Enroll.class);
        assertEquals(enroll.getString(R.string.enroll_existing_title),
                ((TextView) enroll.findViewById(R.id.enroll_title)).getText().toString());
        type(enroll, R.id.firstName, "Ada");
        type(enroll, R.id.lastName, "Baker");
        type(enroll, R.id.email, "ada@example.com");
        click(enroll, R.string.register_button);

        Balance balance = next(enroll, Balance.class);
        // Group 0 of Balance's list is read as a map keyed by column name. This card's first
        // balance reads 25.00 once registration is done.
        assertEquals("25.00", ((Map<?, ?>) balance.getExpandableListAdapter().getGroup(0)).get("BALANCE"));
    }

    @Test
    public void cardNumberAloneRevealsTheFieldsTheServerWants() {
        AddCard addCard = open();
        type(addCard, R.id.printedCardNumber, "7001100000123457");
        click(addCard, R.string.submit_button);

        // A card number alone is not enough. AddCard toasts that more fields are needed, retitles
        // its section, and shows only the fields asked for, here last name and postal code, while
        // email stays gone.
        assertEquals(addCard.getString(R.string.more_auth_fields_required), ShadowToast.getTextOfLatestToast());
        assertEquals(addCard.getString(R.string.add_card_section_title_post),
                ((TextView) addCard.findViewById(R.id.add_card_section_title)).getText().toString());
        assertEquals(View.VISIBLE, addCard.findViewById(R.id.lastName).getVisibility());
        assertEquals(View.VISIBLE, addCard.findViewById(R.id.postalCode).getVisibility());
        assertEquals(View.GONE, addCard.findViewById(R.id.email).getVisibility());

        type(addCard, R.id.lastName, "Baker");
        type(addCard, R.id.postalCode, "02139");
        click(addCard, R.string.submit_button);
        next(addCard, Balance.class);
    }

    @Test
    public void typedInputSurvivesLeavingTheScreenBriefly() {
        // Built directly rather than from Main, so the controller is kept and can run the
        // pause-to-resume cycle. The number typed before the cycle must still be in its field for
        // the later submit to reach Balance.
        ActivityController<AddCard> controller = Robolectric.buildActivity(AddCard.class).setup();
        AddCard addCard = controller.get();
        type(addCard, R.id.printedCardNumber, "7001100000123457");
        controller.pause().stop().restart().start().resume();

        type(addCard, R.id.registrationCode, "4821");
        click(addCard, R.string.submit_button);
        next(addCard, Balance.class);
    }

    @Test
    public void serverErrorsAreToasted() {
        AddCard addCard = open();
        type(addCard, R.id.printedCardNumber, "7001100000123457");
        type(addCard, R.id.registrationCode, "1111");
        click(addCard, R.string.submit_button);
        // A wrong registration code yields the no-matching-guests message as a toast.
        assertEquals(addCard.getString(R.string.error__no_matching_guests), ShadowToast.getTextOfLatestToast());

        // Only the number is retyped and the code 1111 stays. The dash makes the number
        // non-numeric, and the toast names the field by its label, then ": ", then the reason.
        type(addCard, R.id.printedCardNumber, "7001-1000");
        click(addCard, R.string.submit_button);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(
                addCard.getString(R.string.printedCardNumber_label) + ": "
                        + addCard.getString(R.string.invalid_inputs_invalid_non_numeric)));
    }
}
