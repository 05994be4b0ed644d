// Stand-in for Google Maps' SupportMapFragment (Google Play services; no registry serves it):
// written from LocationFragment, whose layout declares it as a <fragment> and which calls
// getMapAsync. Its view is an empty FrameLayout, since this renderer draws nothing. The map is
// handed to each waiting callback on the main thread once the fragment's view exists (a posted
// turn after onViewCreated, or after getMapAsync when the view is already there); callbacks that
// arrive while the fragment has no view wait for the next one.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleDelivery();
    }

    @Override
    public void onDestroyView() {
        // Nothing posted for the old view runs after it is gone; waiting callbacks stay waiting.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // This stub has no main-thread check; Google Maps throws IllegalStateException when
        // getMapAsync is called off the main thread.
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        waiting.add(callback);
        if (getView() != null) {
            scheduleDelivery();
        }
    }

    private void scheduleDelivery() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    private void deliver() {
        if (getView() == null || waiting.isEmpty()) {
            return;
        }
        if (map == null) {
            map = new GoogleMap(handler);
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
        map.reportCameraChange();
    }
}
