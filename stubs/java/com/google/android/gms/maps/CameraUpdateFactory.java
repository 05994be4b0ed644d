// Stand-in for Google Maps' CameraUpdateFactory (Google Play services; no registry serves it):
// written from LocationFragment's calls (newLatLngBounds(bounds, padding)).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** An update that fits the camera to the bounds, with the padding in pixels. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds");
        }
        return new CameraUpdate(bounds, padding);
    }
}
