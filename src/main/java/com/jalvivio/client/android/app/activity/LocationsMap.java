/*
 * Shows the device's position on a Google map with markers for nearby places, and opens a check-in
 * dialog when a marker is tapped. onCreate centers on the overlay's last fix or a newer stored
 * location, and queries and draws markers only once haveFix is true; a first-fix callback does the
 * same if a fix arrives later. The distance spinner updates maxDistance and redraws around the
 * location saved through AppUtil. lastLocations holds the most recent nonempty query so marker
 * taps can be matched back to API locations by code.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Location;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.dialog.CheckinDialog;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationsMap extends MapActivity {

    /**
     * Decides whether changeLocation also queries and draws markers; starts from runOnFirstFix's
     * result and is set true once a recent or first fix is known.
     */
    private boolean haveFix;
    private MyLocationOverlay myLoc;
    private double maxDistance;
    private JalvivioAPI pxAPI;
    /**
     * Last nonempty query result; MyItemizedOverlay reads it to find the location behind a tapped
     * marker.
     */
    private List<Location> lastLocations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        pxAPI = AppUtil.getJalvivioAPIFromIntent(this);

        setContentView(R.layout.locations_map);
        MapView mapView = (MapView) findViewById(R.id.map_view);
        List<Overlay> mapOverlays = mapView.getOverlays();
        maxDistance = 10.0;

        Spinner spinner = (Spinner) findViewById(R.id.disance_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.distance_array, R.layout.distance_filter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        myLoc = new MyLocationOverlay(this, mapView);
        myLoc.enableMyLocation();

        // runOnFirstFix's result becomes the initial haveFix; the checks below and the callback
        // may later set it true.
        haveFix = myLoc.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                // A queued task runs on the overlay's own thread, and the map, the toasts and the
                // saved location belong to the UI thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // On the UI thread runOnUiThread runs the runnable directly, so the reposted
                    // call passes the check above and continues below.
                    runOnUiThread(this);
                    return;
                }
                android.location.Location l = myLoc.getLastFix();
                if (l != null) {
                    MapView mv = (MapView) findViewById(R.id.map_view);
                    AppUtil.updateMyLocation(LocationsMap.this, l.getLatitude(), l.getLongitude());
                    // The first fix both stores the location and enables marker queries, then
                    // switches the overlay off to stop further updates.
                    haveFix = true;
                    changeLocation(mv, l, haveFix);
                    if (myLoc != null && myLoc.isMyLocationEnabled()) {
                        myLoc.disableMyLocation();
                    }
                }
            }
        });

        mapOverlays.add(myLoc);

        // Starts from the overlay's own last fix; when that is too old, the best location from the
        // system providers replaces it whenever AppUtil.locationIsOlder(l, l2) is true.
        android.location.Location l = myLoc.getLastFix();

        if (AppUtil.locationTooOld(l)) {
            android.location.Location l2 = AppUtil.getBestLocation(this,
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE));
            if (AppUtil.locationIsOlder(l, l2)) {
                l = l2;
            }
        }
        // Only a location that is not too old allows markers; a stale one still moves the map but
        // skips the query.
        if (!AppUtil.locationTooOld(l)) {
            haveFix = true;
        }
        if (l != null) {
            changeLocation(mapView, l, haveFix);
        }
        mapView.setBuiltInZoomControls(true);
        mapView.getController().setZoom(15);
        mapView.invalidate();
        // With a recent fix the my-location overlay is switched off at once; onResume switches it
        // back on.
        if (haveFix) {
            if (myLoc != null && myLoc.isMyLocationEnabled()) {
                myLoc.disableMyLocation();
            }

        }
    }

    /**
     * Converts degrees to the integer microdegrees GeoPoint expects: a latitude of 37.4219983
     * becomes 37421998, and a longitude of -122.0840575 becomes -122084057, since the cast
     * truncates toward zero. The map is always recentered, and nearby locations are fetched only
     * when haveFix is passed as true.
     */
    private void changeLocation(MapView mv, android.location.Location l, boolean haveFix) {
        if (l != null) {
            int lat = (int) (l.getLatitude() * 1E6);
            int lng = (int) (l.getLongitude() * 1E6);
            GeoPoint point = new GeoPoint(lat, lng);
            changeLocation(mv, point, haveFix);
            if (haveFix) {
                displayLocations(mv, l);
            }
        }
    }

    /**
     * Animates the map to point and posts a redraw, which may be requested from any thread; a null
     * point does nothing.
     */
    private void changeLocation(MapView mv, GeoPoint point, boolean haveFix) {
        if (point != null) {
            mv.getController().animateTo(point);
            mv.postInvalidate();
        }
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // Uses the location stored through AppUtil, not the overlay's fix; with none stored,
            // the selection leaves maxDistance and the map unchanged.
            android.location.Location l = AppUtil.getMyLastLocation(LocationsMap.this);
            if (l != null) {
                try {
                    // An entry of "5" sets the radius to 5.0; an entry that fails to parse keeps
                    // the previous radius and the map is still recentered.
                    maxDistance = Double.valueOf(parent.getItemAtPosition(pos).toString());
                } catch (NumberFormatException e) {
                    // keep the previous distance
                }
                MapView mv = (MapView) findViewById(R.id.map_view);
                changeLocation(mv, l, haveFix);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    public void doBalance(final View view) {
        AccountInformation acctInfo;
        try {
            acctInfo = pxAPI.getAccountInformation(this);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtil.startActivity(this, Balance.class, pxAPI, acctInfo);
    }

    public void doLocations(final View view) {
        AppUtil.startActivity(this, LocationsList.class, pxAPI);
    }

    public void doLocationsMap(final View view) {
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Queries locations within maxDistance of loc and rebuilds the markers; an error shows the
     * mapped message, and a null or empty result returns before any overlay changes, so earlier
     * markers stay.
     */
    private void displayLocations(MapView mv, android.location.Location loc) {
        List<Overlay> mapOverlays = mv.getOverlays();
        List<com.jalvivio.client.android.api.Location> locations;

        try {
            locations = pxAPI.nearbyLocations(this, loc.getLatitude(), loc
                            .getLongitude(), maxDistance, null);
        } catch (Exception e) {
            Toast.makeText(this, AppUtil.mapError(this, e.getMessage()),
                            Toast.LENGTH_SHORT).show();
            return;
        }

        if (locations == null || locations.size() == 0) {
            return;
        }
        lastLocations = locations;
        Drawable d = getResources().getDrawable(R.drawable.marker);

        // remove all but myloc
        mapOverlays.clear();
        mapOverlays.add(myLoc);

        // A new marker overlay is built per query, so markers from older queries go with the clear
        // above.
        MyItemizedOverlay itemizedOverlay = new MyItemizedOverlay(d, this);

        for (com.jalvivio.client.android.api.Location location : locations) {
            itemizedOverlay.addOverlay(addLocation(location));
        }

        mapOverlays.add(itemizedOverlay);
        mv.postInvalidate();
    }

    /**
     * Builds one marker in microdegrees with the location's name as title and its code as snippet;
     * onTap matches taps back by that snippet.
     */
    private OverlayItem addLocation(com.jalvivio.client.android.api.Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        GeoPoint point = new GeoPoint((int) (latitude * 1E6),
                        (int) (longitude * 1E6));
        OverlayItem item = new OverlayItem(point, location.getName(),
                location.getCode());
        return item;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming turns location tracking back on even when a fix had switched it off in
        // onCreate.
        if (myLoc != null && !myLoc.isMyLocationEnabled()) {
            myLoc.enableMyLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myLoc != null && myLoc.isMyLocationEnabled()) {
            myLoc.disableMyLocation();
        }
    }


    /**
     * Holds the markers of one query; each addOverlay calls populate so the base class reads size
     * and createItem again.
     */
    private static class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        private LocationsMap context;

        public MyItemizedOverlay(Drawable defaultMarker, LocationsMap context ) {
            // boundCenterBottom anchors the marker image at its bottom center, so the pin's tip
            // sits on the coordinate.
            super(boundCenterBottom(defaultMarker));
            this.context = context;
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            populate();
        }
        @Override
        protected boolean onTap(int index) {
            final OverlayItem item = mOverlays.get(index);
            // With no stored query the tap is still consumed but no dialog opens.
            if (context.lastLocations == null || context.lastLocations.size() == 0) return true;
            com.jalvivio.client.android.api.Location location = null;
            // Items carry only a point, name and code, so the tap is matched by code; the first
            // location whose code equals the snippet wins.
            for (com.jalvivio.client.android.api.Location loc : context.lastLocations) {
                if (item.getSnippet().equals(loc.getCode())) {
                    location = loc;
                    break;
                }
            }

            if (location != null) {
                CheckinDialog cid = new CheckinDialog(context, context.pxAPI, location);
                cid.show();
            }
            // Returning true marks the tap as handled whether or not a dialog was opened.
            return true;
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

    }
}
