/*
 * Checks the balances screen reached through AppHost.signInToBalance, and the trip through both
 * location screens back to it. rows flattens Balance's expandable list into strings, so one list
 * comparison covers names, amounts and every expiration line. That comparison runs before and
 * after refresh and again after returning.
 */
package com.jalvivio.client.android.app.activity;

import static com.jalvivio.client.android.app.AppHost.click;
import static com.jalvivio.client.android.app.AppHost.next;
import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;

import com.jalvivio.client.android.app.AppHost;
import com.jalvivio.client.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The balances of a signed-in member, and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    @Rule
    public final ExternalResource server = AppHost.server();

    /**
     * Each group becomes "NAME BALANCE" and each of its children an indented EXPIRATION line. For
     * example, group Points 340 with two children gives "Points 340", "  100 expire on 2028-12-31"
     * and "  240 expire on 2029-06-30".
     */
    private static List<String> rows(Balance balance) {
        ExpandableListAdapter adapter = balance.getExpandableListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Map<?, ?> group = (Map<?, ?>) adapter.getGroup(g);
            rows.add(group.get("NAME") + " " + group.get("BALANCE"));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                rows.add("  " + ((Map<?, ?>) adapter.getChild(g, c)).get("EXPIRATION"));
            }
        }
        return rows;
    }

    @Test
    public void balancesWithTheirExpirationsThenRefreshAndTheLocationScreens() {
        Balance balance = AppHost.signInToBalance();

        List<String> expected = List.of("Stored Value 12.50", "  5.00 expire on 2029-03-31",
                "House Charge 30.00", "  30.00 expire on 2028-12-31",
                "Free Loaf 1", "  1 expires on 2028-09-30",
                "Points 340", "  100 expire on 2028-12-31", "  240 expire on 2029-06-30");
        assertEquals(expected, rows(balance));
        // Refresh must rebuild exactly the same rows, neither appending to them nor leaving them
        // empty.
        click(balance, R.string.refresh_button);
        assertEquals(expected, rows(balance));

        click(balance, R.string.locations_button);
        LocationsList list = next(balance, LocationsList.class);
        click(list, R.string.locations_map_button);
        LocationsMap map = next(list, LocationsMap.class);
        click(map, R.string.locations_button);
        next(map, LocationsList.class);
        // Balance is reached again from the map screen, and its rows must match those read before
        // leaving.
        click(map, R.string.balance_button);
        assertEquals(expected, rows(next(map, Balance.class)));
    }
}
