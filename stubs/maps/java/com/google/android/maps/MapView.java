// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It draws no map; it holds only the members this app calls, so the app runs under
// Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A blank view that keeps the overlays, centre and zoom the app gives it. Until the controller
 * sets them, the centre is 0,0 and the zoom is 1.
 */
public class MapView extends View {

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean builtInZoomControls;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The kept overlay list; changes to it are seen by later calls. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        center = point;
    }

    void setZoom(int level) {
        zoomLevel = level;
    }
}
