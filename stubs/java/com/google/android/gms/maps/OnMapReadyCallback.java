// Stand-in for Google Maps' OnMapReadyCallback (Google Play services; no registry serves it):
// written from LocationFragment, which implements it and passes itself to
// SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
