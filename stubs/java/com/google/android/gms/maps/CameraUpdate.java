// Stand-in for Google Maps' CameraUpdate (Google Play services; no registry serves it): written
// from LocationFragment's calls (made by CameraUpdateFactory.newLatLngBounds, handed to
// GoogleMap.moveCamera). Keeps the bounds to fit and the padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Where the camera looks after this update: the middle of the bounds. */
    CameraPosition apply() {
        // Padding is ignored; in Google Maps this update also zooms to fit the box.
        return new CameraPosition(bounds.getCenter());
    }

    @Override
    public String toString() {
        return "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}";
    }
}
