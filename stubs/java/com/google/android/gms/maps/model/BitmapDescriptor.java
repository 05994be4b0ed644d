// Stand-in for Google Maps' BitmapDescriptor (Google Play services; no registry serves it):
// written from LocationFragment's calls (made by BitmapDescriptorFactory.fromBitmap, handed to
// MarkerOptions.icon). Keeps the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap this icon was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
