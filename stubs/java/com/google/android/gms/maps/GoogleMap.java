// Stand-in for Google Maps' GoogleMap (Google Play services; no registry serves it): written from
// LocationFragment's calls (clear, addMarker, addPolyline, moveCamera, setOnCameraChangeListener).
// It is a renderer that draws nothing: it keeps the markers, route lines and camera it is given.
// Camera changes are reported to the listener later on the main thread, never from inside the call
// that caused them: once after the map is handed to its OnMapReadyCallbacks (the camera settles on
// the shown map), and after every moveCamera.
package com.google.android.gms.maps;

import android.os.Handler;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    private final Handler handler;
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnCameraChangeListener onCameraChangeListener;

    /** Made by SupportMapFragment; camera reports are posted to the handler. */
    GoogleMap(Handler handler) {
        this.handler = handler;
    }

    /** Removes every marker and line; the camera stays where it is. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing here, while Google Maps returns the Polyline it added.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply();
        reportCameraChange();
    }

    /** null stops the reports. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /** The markers on the map now, in the order they were added (read-only). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The lines on the map now, in the order they were added (read-only). */
    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** Where the camera looks now: (0, 0) until the camera is first moved. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Tells the listener set at that time, on a later turn of the main thread. */
    void reportCameraChange() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = onCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(cameraPosition);
                }
            }
        });
    }
}
