// Stand-in for Google Maps' BitmapDescriptorFactory (Google Play services; no registry serves
// it): written from LocationFragment's calls (fromBitmap for the marker icons).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        return new BitmapDescriptor(image);
    }
}
