// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It draws no map; it holds only the members this app calls, so the app runs under
// Robolectric.
package com.google.android.maps;

/** Sets the centre and zoom of its MapView. Nothing moves on screen. */
public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Sets the map centre to the point at once. */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    /** Sets the zoom level and returns it. */
    public int setZoom(int zoomLevel) {
        mapView.setZoom(zoomLevel);
        return zoomLevel;
    }
}
