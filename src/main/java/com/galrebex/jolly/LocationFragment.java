/*
 * Shows the school bus stops for the current session on a Google map, with two spinners for
 * choosing the pickup and dropoff stop. onCreateView loads the saved stop ids from shared
 * preferences keyed by Utils.SESSION_ID. It reads the stop list and route from DatabaseHandler and
 * shows the time and place of the first route entry as the last stop reached. Choosing a stop
 * stores its id and redraws the map, and setupGoogleMaps rereads those preferences each time it
 * runs. A local broadcast with action "location" reloads the route and redraws, but only between
 * onResume and onPause. Drawing waits until onMapReady supplies the map.
 */
package com.galrebex.jolly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galrebex.jolly.Models.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LocationFragment extends Fragment implements OnMapReadyCallback {
    private GoogleMap googleMap;
    SupportMapFragment googleMapFragment;
    AppCompatSpinner pickupSpinner;
    /**
     * stopList feeds both spinners and the markers in the same order, so a spinner position
     * indexes straight into it; busRoute is reloaded by the receiver, and only its first entry is
     * read.
     */
    private ArrayList<Location> stopList = new ArrayList<>(), busRoute;
    /**
     * Ids as stored in shared preferences, where an empty string means none was saved; lastStopId
     * is the first route entry's id, or empty when the route is empty.
     */
    private String pickupStopId, dropoffStopId, lastStopId;
    private int pickupIndex = 0;
    private ArrayList<Marker> markers = new ArrayList<>();
    private DatabaseHandler DB;
    private BroadcastReceiver broadcastReceiver;
    /**
     * previousSelection is the pickup position that restoreSelection goes back to; dropoffIndex,
     * like pickupIndex, stays 0 when the saved id matches no stop.
     */
    private int previousSelection = 0, dropoffIndex = 0;
    private View lastStopContainer;
    private TextView lastStopDescription, lastStopTime;
    private AppCompatSpinner dropoffSpinner;

    public LocationFragment() {
        // Required empty constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LocationFragment.
     */
    public static LocationFragment newInstance() {
        Bundle args = new Bundle();
        LocationFragment fragment = new LocationFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_location, container, false);

        DB = new DatabaseHandler(getContext());
        googleMapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        // The map arrives later through onMapReady; until then googleMap is null and
        // setupGoogleMaps cannot run.
        googleMapFragment.getMapAsync(this);

        SharedPreferences sp = getContext().getSharedPreferences(getContext().getString(R.string.app_name),
                Context.MODE_PRIVATE);
        pickupStopId = sp.getString("pickup_stop_" + Utils.SESSION_ID, "");
        dropoffStopId = sp.getString("dropoff_stop_" + Utils.SESSION_ID, "");

        // Get STOP LIST from Database
        stopList = DB.GetStopList(Utils.SESSION_ID);
        // Get BUS ROUTE from Database
        busRoute = DB.GetLocations(Utils.SESSION_ID);
        // The first route entry stands for the last stop reached; an empty route leaves lastStopId
        // empty, which hides the last-stop box below.
        lastStopId = busRoute.isEmpty() ? "" : busRoute.get(0).getId();

        lastStopContainer = rootView.findViewById(R.id.last_stop_container);
        lastStopTime = (TextView) rootView.findViewById(R.id.last_stop_time);
        lastStopDescription = (TextView) rootView.findViewById(R.id.last_stop_description);

        if (lastStopId.isEmpty()) {
            lastStopContainer.setVisibility(View.GONE);
        } else {
            String time;
            try {
                // Stored times are parsed as "HH:mm:ss" and shown as "HH:mm", so "07:45:30"
                // becomes "07:45"; a time that fails to parse is shown exactly as stored.
                SimpleDateFormat storedTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                SimpleDateFormat shownTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                time = shownTimeFormat.format(storedTimeFormat.parse(busRoute.get(0).getTime()));
            } catch (ParseException e) {
                time = busRoute.get(0).getTime();
            }

            lastStopContainer.setVisibility(View.VISIBLE);
            lastStopTime.setText(time);
            lastStopDescription.setText("School bus reached\n" + busRoute.get(0).getLocation());
        }

        // The spinners, their listener and the broadcast receiver are set up only when there are
        // stops. With an empty stopList, broadcastReceiver stays null, and onResume registers
        // nothing.
        if (!stopList.isEmpty()) {

            // List of stop string for the PICKUP SPINNER ADAPTER
            ArrayList<String> stopListString = new ArrayList<>();
            // Process the stopList to populate the stopListString
            for (Location location : stopList) {
                // The label number is the list size before adding, plus one, so labels run "1. ",
                // "2. " and so on in stopList order.
                stopListString.add(stopListString.size() + 1 + ". " + location.getLocation());
                // indexOf gives the first element equal to this one, so with no saved id or no
                // match the index keeps its start value of 0.
                if (pickupStopId.equals(location.getId()))
                    pickupIndex = stopList.indexOf(location);
                if (dropoffStopId.equals(location.getId()))
                    dropoffIndex = stopList.indexOf(location);
            }

            ArrayAdapter<String> locationSpinnerAdapter = new ArrayAdapter<>(
                    getContext(), android.R.layout.simple_spinner_dropdown_item, stopListString);

            pickupSpinner = (AppCompatSpinner) rootView.findViewById(R.id.location_pickup_spinner);
            dropoffSpinner = (AppCompatSpinner) rootView.findViewById(R.id.location_dropoff_spinner);

            pickupSpinner.setAdapter(locationSpinnerAdapter);
            dropoffSpinner.setAdapter(locationSpinnerAdapter);

            // Selections are set before the listener is attached, yet each spinner still reports
            // its first selection to the listener once it is laid out; the counters below swallow
            // that report.
            pickupSpinner.setSelection(pickupIndex);
            dropoffSpinner.setSelection(dropoffIndex);

            AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

                // Set to 0 to prevent notifying on spinner load
                int pickupCount = 0, dropoffCount = 0;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String target = "";

                    if (parent.getId() == R.id.location_pickup_spinner) {
                        // Each counter moves from 0 to 1 only once, so only the first call per
                        // spinner is dropped and every later choice is saved.
                        if (pickupCount == 0) {
                            pickupCount++;
                            return;
                        } else
                            target = "pickup_stop_" + Utils.SESSION_ID;
                    } else if (parent.getId() == R.id.location_dropoff_spinner) {
                        if (dropoffCount == 0) {
                            dropoffCount++;
                            return;
                        } else
                            target = "dropoff_stop_" + Utils.SESSION_ID;
                    }

                    // Get the selected stop's id from stopList
                    String[] stop = stopList.get(position).getId().split("\\|");
                    // Only the part of the id before the first "|" is saved, so an id "14|b"
                    // stores "14", while an id without "|" is stored whole.
                    getContext().getSharedPreferences(getContext().getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putString(target, stop[0]).apply();

                    // setupGoogleMaps rereads both saved ids, so the newly chosen stop is redrawn
                    // with the green marker.
                    setupGoogleMaps();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };

            pickupSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);
            dropoffSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);

            // Built only when there are stops; onResume registers it and onPause unregisters it,
            // so it runs only while the fragment is resumed.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    busRoute = DB.GetLocations(Utils.SESSION_ID);

                    Log.i("Location Receiver", "Broadcast received");

                    busRoute = DB.GetLocations(Utils.SESSION_ID);
                    // Same last-stop update as in onCreateView, run against the freshly loaded
                    // route.
                    lastStopId = busRoute.isEmpty() ? "" : busRoute.get(0).getId();

                    if (lastStopId.isEmpty())
                        lastStopContainer.setVisibility(View.GONE);
                    else {
                        String time;
                        try {
                            SimpleDateFormat storedTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                            SimpleDateFormat shownTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            time = shownTimeFormat.format(storedTimeFormat.parse(busRoute.get(0).getTime()));
                        } catch (ParseException e) {
                            time = busRoute.get(0).getTime();
                        }

                        lastStopContainer.setVisibility(View.VISIBLE);
                        lastStopTime.setText(time);
                        lastStopDescription.setText("School bus reached\n" + busRoute.get(0).getLocation());
                        // Before onMapReady there is no map yet; onMapReady draws the new route.
                        if (googleMap != null)
                            setupGoogleMaps();
                    }

                }
            };

        }
        return rootView;

    }

    /**
     * Rebuilds every overlay from stopList in this order: clear the map, reread the saved pickup
     * and dropoff ids, add one marker per stop, draw the travelled route as a polyline, then fit
     * the camera to all markers. It needs googleMap to be set, which onMapReady does.
     */
    private void setupGoogleMaps() {
        markers.clear();
        googleMap.clear();

        final List<LatLng> stopLatLng = new ArrayList<>();
        SharedPreferences sp = getContext().getSharedPreferences(getContext().getString(R.string.app_name),
                Context.MODE_PRIVATE);
        pickupStopId = sp.getString("pickup_stop_" + Utils.SESSION_ID, "");
        dropoffStopId = sp.getString("dropoff_stop_" + Utils.SESSION_ID, "");

        // 35 dp converted to pixels for the current screen; each of the three icons is scaled to
        // that square size without filtering.
        int size = (int) Utils.dpToPixel(getContext(), 35);
        Bitmap blueMarker = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.bus_marker_icon_blue),
                size, size, false);
        Bitmap greenMarker = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.bus_marker_icon_green),
                size, size, false);
        Bitmap redMarker = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.bus_marker_icon_red),
                size, size, false);

        Bitmap markerIcon = null;

        for (int i = 0; i < stopList.size(); i++) {
            Location stop = stopList.get(i);
            float lat = Float.parseFloat(stop.getLatitude());
            float lng = Float.parseFloat(stop.getLongitude());
            String title = stop.getLocation();
            String id = stop.getId();
            // A stop joins the route line when its numeric id is at most the first route entry's
            // id, taken in stopList order. With last reached id 5 and stops 1 to 8, the line runs
            // through stops 1 to 5. Ids must parse as integers, or parseInt throws
            // NumberFormatException.
            if (!busRoute.isEmpty() && Integer.parseInt(id) <= Integer.parseInt(busRoute.get(0).getId())) {
                stopLatLng.add(new LatLng(lat, lng));
            }

            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .alpha(1f)
                    .title(title);

            // Green wins over blue: a stop that is both the pickup or dropoff and the last reached
            // stop gets the green icon. Every other stop gets red.
            if (id.equals(pickupStopId) || id.equals(dropoffStopId))
                markerIcon = greenMarker;
            else if (id.equals(lastStopId))
                markerIcon = blueMarker;
            else
                markerIcon = redMarker;

            options = options.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));

            Marker marker = googleMap.addMarker(options);
            markers.add(marker);

        }

        // Added even when stopLatLng is empty, which gives a line with no points.
        googleMap.addPolyline(new PolylineOptions()
                .geodesic(true)
                .addAll(stopLatLng)
                .color(ContextCompat.getColor(getContext(), R.color.teal)));

        // Bounds cannot be built without any points
        if (markers.isEmpty())
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers)
            builder.include(marker.getPosition());
        final LatLngBounds bounds = builder.build();
        // newLatLngBounds with padding needs the map to be laid out, so the move waits for the
        // first camera change. It then removes the listener so later panning is left alone; the
        // padding is 100 pixels on each side.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                googleMap.setOnCameraChangeListener(null);
            }
        });
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly; any other drawable is painted onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // Drawables with no intrinsic size report -1 or 0, and createBitmap rejects
            // non-positive sizes, so each side falls back to 1 pixel.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    private void notifyServerForStop(final String stopId) {
        // Prepare HTTP call
        String[] header = {"session_id", "notify_stop"};
        String[] value = {Utils.SESSION_ID, stopId};
        // The path resource is split on "/" into segments that HttpHandler receives separately
        // from the base URL.
        String[] path = getString(R.string.url_notify_stop).split("/");
        String url = getString(R.string.url_home);
        new HttpHandler(getContext(), url, path, header, value) {
            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    JSONObject response = new JSONObject(getResponse());
                    String status = response.getString("status");
                    if (!status.equals("success"))
                        throw new Exception("Exception");
                    // Only a "success" status records the current pickup position as the one to
                    // return to.
                    previousSelection = pickupSpinner.getSelectedItemPosition();
                } catch (Exception e) {
                    // A non-success status, unreadable JSON or a missing "status" key all end here
                    // and put the pickup spinner back to previousSelection.
                    restoreSelection();
                }
            }
        }.execute();

        getContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit().putString("pickup_stop_" + Utils.SESSION_ID, stopId)
                .apply();

    }

    private void restoreSelection() {
        pickupSpinner.setSelection(previousSelection);
    }

    @Override
    public void onResume() {
        super.onResume();
        // broadcastReceiver is null when stopList was empty in onCreateView, so nothing is
        // registered then.
        if (broadcastReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver,
                    new IntentFilter("location"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for later redraws by the spinner listener and the receiver, then draws
        // right away.
        this.googleMap = googleMap;
        setupGoogleMaps();
    }
}
