// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It draws no map; it holds only the members this app calls, so the app runs under
// Robolectric.
package com.google.android.maps;

import android.app.Activity;

/** An Activity that hosts a MapView. */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
