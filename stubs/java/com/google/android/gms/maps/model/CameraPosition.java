// Stand-in for Google Maps' CameraPosition (Google Play services; no registry serves it): written
// from LocationFragment's calls (it only receives one in onCameraChange). Keeps where the camera
// looks; this renderer draws nothing, so there is no zoom, tilt or bearing to keep.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + "}";
    }
}
