// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It draws no map; it holds only the members this app calls, so the app runs under
// Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device position through LocationManager. Nothing is drawn.
 */
public class MyLocationOverlay extends Overlay {

    private final LocationManager locationManager;
    private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
    private boolean enabled;
    private Location lastFix;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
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

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests updates from the GPS and network providers. Returns true when at least one of
     * them was registered.
     */
    public boolean enableMyLocation() {
        if (enabled) {
            return true;
        }
        if (locationManager == null) {
            return false;
        }
        boolean registered = false;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener);
                registered = true;
            } catch (IllegalArgumentException e) {
                // no such provider on this device
            } catch (SecurityException e) {
                // no location permission
            }
        }
        enabled = registered;
        return registered;
    }

    /** Stops the updates. The last fix is kept. */
    public void disableMyLocation() {
        enabled = false;
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }

    public boolean isMyLocationEnabled() {
        return enabled;
    }

    /** The last fix received while enabled, or null before any. */
    public Location getLastFix() {
        return lastFix;
    }

    /**
     * Runs the task now and returns true when a fix is already there. Otherwise keeps it to run
     * when the first fix arrives, on a thread of its own as the add-on does, and returns false.
     */
    public boolean runOnFirstFix(Runnable runnable) {
        if (lastFix != null) {
            runnable.run();
            return true;
        }
        firstFixTasks.add(runnable);
        return false;
    }

    private void onFix(Location location) {
        if (!enabled || location == null) {
            return;
        }
        boolean first = lastFix == null;
        lastFix = location;
        if (first) {
            final List<Runnable> tasks = new ArrayList<Runnable>(firstFixTasks);
            firstFixTasks.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Runnable task : tasks) {
                        task.run();
                    }
                }
            }).start();
        }
    }
}
