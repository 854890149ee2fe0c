/*
 * Checks the map screen opened from Balance. With a recent last-known location, the map centres at
 * once and places tappable location markers. Without one, it waits for a location update; the work
 * that follows finishes off the test thread, so those tests poll with awaitFirstFix. Markers load
 * from the server around the saved location, and the distance spinner requeries around that same
 * point.
 */
package com.jalvivio.client.android.app.activity;

import static com.jalvivio.client.android.app.activity.LocationsTest.cambridge;
import static com.jalvivio.client.android.app.activity.LocationsTest.openFromBalance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import java.util.function.BooleanSupplier;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalvivio.client.android.app.AppHost;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.dialog.CheckinDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationsMapTest {
    /**
     * The same place as cambridge(), in microdegrees: 42.3736 × 1,000,000 = 42373600 and -71.1097
     * × 1,000,000 = -71109700. A map centred there therefore compares equal to this point.
     */
    private static final GeoPoint CAMBRIDGE = new GeoPoint(42373600, -71109700);

    @Rule
    public final AppHost.Server server = AppHost.server();
    private final LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    /**
     * Asserts there is exactly one ItemizedOverlay among the map's overlays and returns it. A
     * second one fails inside the loop; none fails after it.
     */
    private static ItemizedOverlay<?> markers(MapView mapView) {
        ItemizedOverlay<?> found = null;
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof ItemizedOverlay) {
                assertEquals("one marker overlay", null, found);
                found = (ItemizedOverlay<?>) o;
            }
        }
        assertTrue("no marker overlay", found != null);
        return found;
    }

    /** Lets the overlay's first-fix thread end and the UI thread run what it was handed. */
    private static void awaitFirstFix(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing. The assertions
        // that follow catch a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void recentFixCentresMapWithTappableMarkers() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, cambridge());
        LocationsMap map = openFromBalance(R.string.locations_map_button, LocationsMap.class);
        MapView mapView = map.findViewById(R.id.map_view);

        // The last-known location is fresh, so the map centres on it without waiting for an
        // update.
        assertEquals(CAMBRIDGE, mapView.getMapCenter());
        ItemizedOverlay<?> markers = markers(mapView);
        assertEquals(4, markers.size());

        // The tap on the item at index 1 must be handled by the overlay. It must open a
        // CheckinDialog titled with that location's name.
        OverlayItem kendall = markers.getItem(1);
        assertTrue(markers.onTap(kendall.getPoint(), mapView));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CheckinDialog);
        assertEquals("Share2Ovens Kendall Square", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void firstFixCentresMapAndPlacesMarkersThenWiderRadius() throws Exception {
        LocationsMap map = openFromBalance(R.string.locations_map_button, LocationsMap.class);
        MapView mapView = map.findViewById(R.id.map_view);
        assertEquals(1, mapView.getOverlays().size()); // only the my-location overlay

        shadowOf(locationManager).simulateLocation(cambridge());
        awaitFirstFix(() -> mapView.getOverlays().size() > 1);
        assertEquals(CAMBRIDGE, mapView.getMapCenter());
        assertEquals(4, markers(mapView).size());

        // the first fix is saved, so the distance spinner reloads the markers around it
        ((Spinner) map.findViewById(R.id.disance_list)).setSelection(2); // 50 miles
        shadowOf(Looper.getMainLooper()).idle();
        // At 50 miles the query takes in six locations instead of four.
        assertEquals(6, markers(mapView).size());
    }

    @Test
    public void firstFixWithServerGoneIsToasted() throws Exception {
        LocationsMap map = openFromBalance(R.string.locations_map_button, LocationsMap.class);
        MapView mapView = map.findViewById(R.id.map_view);
        // Stops the server before the location arrives, so loading markers fails. One toast is
        // shown, the map still centres on the location, and no marker overlay is added.
        server.after();

        shadowOf(locationManager).simulateLocation(cambridge());
        awaitFirstFix(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(CAMBRIDGE, mapView.getMapCenter());
        assertEquals(1, mapView.getOverlays().size());
    }
}
