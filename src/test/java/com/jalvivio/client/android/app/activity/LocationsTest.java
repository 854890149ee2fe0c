/*
 * Checks the location list opened from Balance. It also holds two helpers that LocationsMapTest
 * uses: cambridge() for a current GPS reading, and openFromBalance to sign in and open a screen.
 * With a fresh last-known location the list loads at once. Without one it shows a waiting row
 * until an update arrives; after that the location is saved and the distance spinner can requery
 * around it. Rows are read through the adapter, and taps go through the ListView to the check-in
 * dialog.
 */
package com.jalvivio.client.android.app.activity;

import static com.jalvivio.client.android.app.AppHost.click;
import static com.jalvivio.client.android.app.AppHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivio.client.android.app.AppHost;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.dialog.CheckinDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    @Rule
    public final ExternalResource server = AppHost.server();
    private final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    /** A GPS fix at Cambridge taken just now. */
    static Location cambridge() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(42.3736);
        l.setLongitude(-71.1097);
        // Stamped with the current time, so tests can use it as a recent last-known location.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Signs in through AddCard and opens the screen behind Balance's button with the given text. */
    static <T extends Activity> T openFromBalance(int buttonText, Class<T> screen) {
        Balance balance = AppHost.signInToBalance();
        click(balance, buttonText);
        return next(balance, screen);
    }

    /**
     * Builds each row's view from the adapter instead of reading laid-out children, so every
     * position is read. Each row's name and distance are joined with a space. The waiting row has
     * an empty distance, hence its trailing space.
     */
    private static List<String> rows(LocationsList list) {
        ListView lv = list.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            android.view.View row = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) row.findViewById(R.id.location_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.location_distance)).getText());
        }
        return rows;
    }

    /**
     * Clicks a row through the ListView shadow and idles the main looper so the dialog gets shown.
     * Fails unless the newest dialog is a CheckinDialog.
     */
    private static CheckinDialog tapRow(LocationsList list, int position) {
        shadowOf(list.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no check-in dialog opened", dialog instanceof CheckinDialog);
        return (CheckinDialog) dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private LocationsList openListWithRecentFix() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, cambridge());
        return openFromBalance(R.string.locations_button, LocationsList.class);
    }

    @Test
    public void listWithRecentFix() {
        LocationsList list = openListWithRecentFix();

        // The four nearby locations are listed nearest first.
        assertEquals(Arrays.asList("Share2Ovens Harvard Square 0.48", "Share2Ovens Kendall Square 1.6",
                "Share2Ovens Back Bay 2.2", "Share2Ovens Downtown Crossing 2.9"), rows(list));
        CheckinDialog dialog = tapRow(list, 0);
        assertEquals("Share2Ovens Harvard Square", shadowOf(dialog).getTitle().toString());
        // The dialog's detail repeats the distance shown in the row.
        assertTrue(text(dialog, R.id.location_detail), text(dialog, R.id.location_detail).contains("0.48"));
    }

    @Test
    public void waitingRowUntilFixThenWiderRadius() {
        LocationsList list = openFromBalance(R.string.locations_button, LocationsList.class);
        // With no location yet, the list holds a single waiting row.
        assertEquals(Arrays.asList(list.getString(R.string.waiting_for_location_text) + " "), rows(list));

        shadowOf(locationManager).simulateLocation(cambridge());
        // Idling delivers the simulated update to the list. The list then loads the same four
        // locations as with a recent last-known location.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Share2Ovens Harvard Square 0.48", "Share2Ovens Kendall Square 1.6",
                "Share2Ovens Back Bay 2.2", "Share2Ovens Downtown Crossing 2.9"), rows(list));

        // the fix is now saved, so the distance spinner can requery around it
        ((Spinner) list.findViewById(R.id.disance_list)).setSelection(2); // 50 miles
        shadowOf(Looper.getMainLooper()).idle();
        // At 50 miles two more locations appear, and Worcester, the farthest at 37, comes last.
        assertEquals(6, rows(list).size());
        assertEquals("Share2Ovens Worcester 37", rows(list).get(5));
    }

    @Test
    public void checkInThenAlreadyCheckedIn() {
        LocationsList list = openListWithRecentFix();
        String prefix = list.getString(R.string.short_card_num_text);

        // The first check-in succeeds and its detail is the short-card-number text followed by
        // digits. On a second tap, that same text must end the location detail. Checking in again
        // gives the already-checked-in title with identical detail.
        tapRow(list, 0).findViewById(R.id.checkin_button).performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.success_dialog_title), shadowOf(result).getTitle().toString());
        String shown = text(result, R.id.result_detail);
        assertTrue(shown, shown.matches(java.util.regex.Pattern.quote(prefix) + "\\d+"));

        CheckinDialog again = tapRow(list, 0);
        assertTrue(text(again, R.id.location_detail), text(again, R.id.location_detail).endsWith(shown));
        again.findViewById(R.id.checkin_button).performClick();
        result = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.already_checked_in_title), shadowOf(result).getTitle().toString());
        assertEquals(shown, text(result, R.id.result_detail));
    }
}
