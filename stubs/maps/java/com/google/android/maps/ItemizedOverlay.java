// Plain stand-in for the Google Maps add-on (com.google.android.maps), which no package registry
// serves. It draws no map; it holds only the members this app calls, so the app runs under
// Robolectric.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers. Subclasses supply the items through size() and createItem(int), and
 * call populate() after they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so that the bottom centre of the drawable is at 0,0, and returns it. */
    protected static Drawable boundCenterBottom(Drawable d) {
        if (d == null) {
            return null;
        }
        int w = Math.max(d.getIntrinsicWidth(), 0);
        int h = Math.max(d.getIntrinsicHeight(), 0);
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads size() and createItem(i) into this overlay's own item list. */
    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
    }

    /** The populated item at the position. */
    public final Item getItem(int position) {
        return items.get(position);
    }

    /** Called with the index of a tapped item. Returns false (not handled) by default. */
    protected boolean onTap(int index) {
        return false;
    }

    /**
     * A tap on the map: finds the populated item whose point equals p and passes its index to
     * onTap(int). Returns false when no item is there.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item != null && item.getPoint() != null && item.getPoint().equals(p)) {
                return onTap(i);
            }
        }
        return false;
    }
}
