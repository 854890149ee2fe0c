/*
 * Lists places near the device and lets the user check in at one by tapping its row. On creation
 * it either queries the API at once with a recent stored location, or shows a single waiting row
 * and asks both the GPS and the network providers for updates. Whichever provider reports first
 * unregisters both listeners and runs the query. A spinner of distances reruns the query around
 * the location saved through AppUtil. Each nonempty query replaces both groupData, which backs the
 * list adapter, and locations, which maps row positions to API locations for the check-in dialog.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ListActivity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.dialog.CheckinDialog;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationsList extends ListActivity {

    /**
     * Map keys that the SimpleAdapter binds to the name and distance text views; each row map in
     * groupData carries both.
     */
    private static final String NAME = "NAME";
    private static final String DISTANCE = "DISTANCE";

    private JalvivioAPI pxAPI;

    private Location lastLocation;
    /**
     * Backing list of the adapter built in onCreate; it is only cleared and refilled in place,
     * never reassigned, and the adapter is told to redraw afterwards.
     */
    private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

    private LocationManager locationManager;
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    /**
     * Set from every nonempty query: the one in onCreate, the listener's and the spinner's.
     * onListItemClick indexes into it by row position, so it must stay in the same order as the
     * rows in groupData.
     */
    private List<com.jalvivio.client.android.api.Location> locations;
    /**
     * Search radius passed to nearbyLocations; starts at 10.0 and changes only when a spinner
     * entry parses as a number.
     */
    private double maxDistance;
    private SimpleAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.locations_list);
        pxAPI = AppUtil.getJalvivioAPIFromIntent(this);

        groupData.clear();
        mAdapter = new SimpleAdapter(this, groupData, R.layout.location_item, new String[] {
                NAME, DISTANCE }, new int[] { R.id.location_name, R.id.location_distance });
        setListAdapter(mAdapter);

        maxDistance = 10.0;

        Spinner spinner = (Spinner) findViewById(R.id.disance_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.distance_array, R.layout.distance_filter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lastLocation = AppUtil.getBestLocation(this, locationManager);

        // A stale or absent fix is dropped so the listeners fetch a fresh one; both providers are
        // asked with zero time and distance thresholds, so the first update from either is taken.
        if (AppUtil.locationTooOld(lastLocation)) {
            lastLocation = null;

            gpsLocationListener = createListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, gpsLocationListener);

            networkLocationListener = createListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, networkLocationListener);

            // No recent fix: show the waiting text until a location arrives
            groupData.clear();
            // The placeholder row leaves locations null, so tapping it opens no dialog.
            Map<String, String> curGroupMap = new HashMap<String, String>();
            groupData.add(curGroupMap);
            curGroupMap.put(NAME, getString(R.string.waiting_for_location_text));
            curGroupMap.put(DISTANCE, "");

        } else {
            List<com.jalvivio.client.android.api.Location> locs;
            try {
                locs = pxAPI.nearbyLocations(this, lastLocation.getLatitude(), lastLocation.getLongitude(), maxDistance, null);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                // unregisterLocationListeners skips each listener that is null, so on this branch,
                // where none were requested, the calls change nothing.
                unregisterLocationListeners();

                return;
            }
            unregisterLocationListeners();

            // A null or empty result returns early, leaving no rows and locations unset.
            if (locs == null || locs.size() == 0) {
                return;
            }

            locations = locs;
            fillData(locs);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds groupData from locs in the same order, one row per location, so row i shows
     * locs.get(i); a null or empty list leaves it empty.
     */
    private void fillData(List<com.jalvivio.client.android.api.Location> locs ) {
        groupData.clear();
        if (locs == null || locs.size() == 0) {
            return;
        }

        for (com.jalvivio.client.android.api.Location location : locs) {
            addLocation(location);
        }
    }

    /**
     * Each call builds a new listener; onCreate makes one per provider so each can be removed on
     * its own.
     */
    private LocationListener createListener() {
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Removing both listeners first means only the first fix from either provider
                // triggers a query; later updates are no longer delivered.
                unregisterLocationListeners();
                lastLocation = location;
                // Stores the fix through AppUtil; the spinner handler reads a location back
                // through AppUtil.getMyLastLocation before it requeries.
                AppUtil.updateMyLocation(getApplicationContext(), lastLocation.getLatitude(), lastLocation.getLongitude());
                List<com.jalvivio.client.android.api.Location> locs;
                try {
                    locs = pxAPI.nearbyLocations(LocationsList.this, lastLocation.getLatitude(),
                                    lastLocation.getLongitude(), maxDistance, null);
                } catch (Exception e) {
                    Toast.makeText(LocationsList.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }


                // On an error or an empty result the waiting row stays shown and locations keeps
                // its previous value.
                if (locs != null && locs.size() > 0) {
                    locations = locs;
                    fillData(locs);
                    mAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        return locationListener;
    }

    /**
     * Appends one row map keyed by NAME and DISTANCE; the distance text is whatever
     * AppUtil.formatDistance makes of location.getDistance().
     */
    private void addLocation(com.jalvivio.client.android.api.Location location ) {
        Map<String, String> curGroupMap = new HashMap<String, String>();
        groupData.add(curGroupMap);
        curGroupMap.put(NAME, location.getName());
        curGroupMap.put(DISTANCE, AppUtil.formatDistance(location.getDistance()));
    }

    /**
     * Fetches account information before leaving, so a failed request shows a toast and keeps the
     * user on this screen.
     */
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
    }

    public void doLocationsMap(final View view) {
        AppUtil.startActivity(this, LocationsMap.class, pxAPI);
    }

    /**
     * Can run before onCreate has set locationManager and more than once; each listener is removed
     * and nulled so a second call skips it.
     */
    private void unregisterLocationListeners() {
        if (null == locationManager)
            return;
        if (null != gpsLocationListener) {
            locationManager.removeUpdates(gpsLocationListener);
            gpsLocationListener = null;
        }

        if (null != networkLocationListener) {
            locationManager.removeUpdates(networkLocationListener);
            networkLocationListener = null;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops GPS and network updates while the screen is hidden; nothing requests them again on
        // return, since only onCreate registers listeners.
        unregisterLocationListeners();
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            // Requeries only when a saved location exists; otherwise the selection is ignored and
            // maxDistance stays unchanged.
            Location l = AppUtil.getMyLastLocation(LocationsList.this);
            if (l != null) {
                try {
                    // The spinner entry text is parsed as the new radius, so an entry of "25"
                    // gives 25.0; text that does not parse keeps the old value and the query still
                    // runs.
                    maxDistance = Double.valueOf(parent.getItemAtPosition(pos).toString());
                } catch (NumberFormatException e) {
                    // keep the previous distance
                }
                List<com.jalvivio.client.android.api.Location> locs;
                try {
                    locs = pxAPI.nearbyLocations(LocationsList.this, l.getLatitude(), l.getLongitude(), maxDistance, null);

                } catch (Exception e) {
                    // Unlike the other query paths here, the error text goes through
                    // AppUtil.mapError before display.
                    Toast.makeText(LocationsList.this, AppUtil.mapError(LocationsList.this, e.getMessage()), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (locs != null && locs.size() > 0) {
                    locations = locs;
                    fillData(locs);
                    mAdapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    @Override
    public void onListItemClick(ListView parent, View v, int groupPosition, long id) {
        // groupPosition is used directly as an index into locations, relying on fillData having
        // built the rows in the same order.
        if (locations != null) {
            com.jalvivio.client.android.api.Location location = locations.get(groupPosition);
            CheckinDialog cid = new CheckinDialog(this, pxAPI, location);
            cid.show();
        }
    }
}
