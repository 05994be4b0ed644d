/*
 * Robolectric tests of the bus location screen and the stop list behind it. The first test covers
 * the last-stop card, one marker per stop, the route line, and marker colours as stops are reached
 * or chosen. It also checks the pickup and dropoff spinners, whose choices are saved per student
 * in preferences. The second test covers storing the stop list through Location's string form and
 * the effect of a route change. The third sends bus-place broadcasts before the map is ready and
 * to a student with no stops.
 */
package com.galrebex.jolly;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.TextView;

import com.galrebex.jolly.Models.Location;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bus location screen (LocationFragment) for student 1, and the stop list it shows. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends ServerTest {
    /**
     * Student 1's stops in route order; the third and fourth have ids 13 and 14, as the saved
     * choices below show.
     */
    static final List<String> STOPS = Arrays.asList("Swayambhu Chowk", "Kalimati", "Tripureshwor", "Thapathali");
    final Context app = RuntimeEnvironment.getApplication();
    final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * Places are dated in the same "yyyy MM dd" form, so a place stamped with this value counts as
     * today's.
     */
    final String today = new SimpleDateFormat("yyyy MM dd").format(new Date());

    @Test
    public void stopsRouteLastStopAndChosenStopsPerStudent() throws Exception {
        Screens.sync("1");
        // The bus reached Kalimati (12) today; a later place from another day does not count.
        db.InsertLocation(new Location("12", "1", "Kalimati", "27.6990", "85.2990", today, "07:45:10"));
        // This place is later on the route but dated another day, so it must not become the last
        // stop.
        db.InsertLocation(new Location("14", "1", "Thapathali", "27.6911", "85.3206", "2020 01 01", "09:00:00"));
        MainActivity main = Screens.openMain("1");
        Fragment screen = Screens.show(main, R.id.drawer_location);
        View view = screen.getView();

        assertEquals(View.VISIBLE, view.findViewById(R.id.last_stop_container).getVisibility());
        // The arrival time 07:45:10 is shown to the minute.
        assertEquals("07:45", ((TextView) view.findViewById(R.id.last_stop_time)).getText().toString());
        assertEquals("School bus reached\nKalimati",
                ((TextView) view.findViewById(R.id.last_stop_description)).getText().toString());

        GoogleMap map = map(screen);
        List<Marker> markers = map.getMarkers();
        // The markers follow the stop list order, one per stop.
        assertEquals(STOPS, markers.stream().map(Marker::getTitle).collect(Collectors.toList()));
        // Marker 2 is Tripureshwor; the latitude is compared within 1e-4.
        assertEquals(27.6939, markers.get(2).getPosition().latitude, 1e-4);
        // The route line runs over the stops up to the last one reached.
        assertEquals(1, map.getPolylines().size());
        // Kalimati is stop index 1, so the line joins stops 0 and 1 only.
        assertEquals(Arrays.asList(markers.get(0).getPosition(), markers.get(1).getPosition()),
                map.getPolylines().get(0).getPoints());
        // The reached stop is blue and the rest red.
        assertEquals(Arrays.asList("red", "blue", "red", "red"), colours(markers));
        // The camera fits the stops once the map has settled.
        assertNotEquals(new LatLng(0, 0), map.getCameraPosition().target);

        AppCompatSpinner pickup = (AppCompatSpinner) view.findViewById(R.id.location_pickup_spinner);
        AppCompatSpinner dropoff = (AppCompatSpinner) view.findViewById(R.id.location_dropoff_spinner);
        // Items are numbered from 1, so position 2 reads "3. Tripureshwor".
        assertEquals(4, pickup.getCount());
        assertEquals("3. Tripureshwor", pickup.getItemAtPosition(2));
        pickup.setSelection(2);
        // Each selection is saved before the next one is made.
        Screens.pass(100);
        dropoff.setSelection(3);
        Screens.pass(100);
        // The keys end in the student id, so each student keeps its own choices.
        assertEquals("13", TestHost.prefs().getString("pickup_stop_1", ""));
        assertEquals("14", TestHost.prefs().getString("dropoff_stop_1", ""));
        // Chosen pickup and dropoff stops turn green while the reached stop stays blue.
        assertEquals(Arrays.asList("red", "blue", "green", "green"), colours(map.getMarkers()));

        // Opened again, the screen shows the stops chosen for this student.
        view = Screens.show(main, R.id.drawer_location).getView();
        // The reopened screen restores the saved choices as spinner positions.
        assertEquals(2, ((AppCompatSpinner) view.findViewById(R.id.location_pickup_spinner)).getSelectedItemPosition());
        assertEquals(3, ((AppCompatSpinner) view.findViewById(R.id.location_dropoff_spinner)).getSelectedItemPosition());
    }

    @Test
    public void stopListSurvivesStorageAndARouteChangeClearsIt() throws Exception {
        // The name holds a quote, a pipe and a comma; JSON quoting in Location.toString must keep
        // them as part of the field.
        Location odd = new Location("5", "9", "Gate \"B\" | North, old", "27.1", "85.2");
        db.SaveStopList("9", new ArrayList<>(Collections.singletonList(odd)));
        // Location has no equals, so the round trip is compared through toString.
        assertEquals(odd.toString(), db.GetStopList("9").get(0).toString());
        // A student with no saved stops gives an empty list, not null.
        assertTrue(db.GetStopList("10").isEmpty());

        Screens.sync("1");
        assertEquals("3", db.GetRouteID("1"));
        assertEquals(STOPS, db.GetStopList("1").stream().map(Location::getLocation).collect(Collectors.toList()));
        // Coordinates stay the server's text, not a parsed number.
        assertEquals("27.7149", db.GetStopList("1").get(0).getLatitude());

        // Same route again: the chosen stop and today's places stay.
        TestHost.prefs().edit().putString("pickup_stop_1", "13").commit();
        db.InsertLocation(new Location("12", "1", "Kalimati", "27.6990", "85.2990", today, "07:45:10"));
        Screens.sync("1");
        // A sync that gives the same route id keeps the chosen stop and today's places.
        assertEquals("13", TestHost.prefs().getString("pickup_stop_1", ""));
        assertEquals(1, db.GetLocations("1").size());

        // The server now answers another route with other stops.
        server = Screens.restartServer(server, json -> json.replace("\"route_id\": \"3\"", "\"route_id\": \"4\"")
                .replace("Thapathali", "Teku"));
        // The route id changes from 3 to 4 and the last stop is now named Teku.
        Screens.sync("1");
        assertEquals("4", db.GetRouteID("1"));
        assertEquals("Teku", db.GetStopList("1").get(3).getLocation());
        // A new route drops the chosen stop and the stored places, which belonged to the old
        // route.
        assertFalse(TestHost.prefs().contains("pickup_stop_1"));
        assertTrue(db.GetLocations("1").isEmpty());
    }

    @Test
    public void aBusPlaceBeforeTheMapIsReadyOrForAStudentWithoutStops() throws Exception {
        Screens.sync("1");
        // The controller is kept so this MainActivity can be paused before another is opened.
        ActivityController<MainActivity> controller = Screens.startMain("1");
        MainActivity main = controller.get();
        // The screen is up, but its map is not ready yet when the bus place arrives.
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_location, 0);
        // This runs the fragment transaction now, so the screen's view exists before its map has
        // been handed out.
        main.getSupportFragmentManager().executePendingTransactions();
        db.InsertLocation(new Location("12", "1", "Kalimati", "27.6990", "85.2990", today, "07:45:10"));
        // sendBroadcastSync delivers on this thread at once, so the screen handles the place
        // before its map is ready.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("location").putExtra("STOP_NOT_SET", false));
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("School bus reached\nKalimati",
                ((TextView) screen.getView().findViewById(R.id.last_stop_description)).getText().toString());
        // Once the map is ready, the markers still show the place received earlier.
        assertEquals(Arrays.asList("red", "blue", "red", "red"), colours(map(screen).getMarkers()));
        controller.pause();

        // Student 2045 has no stops; the location screen still takes a bus place.
        Screens.sync("2045");
        main = Screens.openMain("2045");
        Screens.show(main, R.id.drawer_location);
        // sendBroadcast delivers later, so Screens.pass gives it time before the check.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("location").putExtra("STOP_NOT_SET", false));
        Screens.pass(100);
        // The screen handled a place with no stop list and is still the one shown.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocationFragment);
    }

    private static GoogleMap map(Fragment screen) {
        // The callback stores the map in a one-element array, since a lambda can only capture an
        // effectively final variable.
        final GoogleMap[] map = {null};
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map_container))
                .getMapAsync(m -> map[0] = m);
        // This gives the map callback time to run before the map is read.
        Screens.pass(100);
        return map[0];
    }

    /** The marker icons' colours, read from the bus_marker_icon_* bitmap each one was made from. */
    private static List<String> colours(List<Marker> markers) {
        // The (?s) flag lets .* cross line breaks in the bitmap's description, keeping only the
        // word after bus_marker_icon_.
        return markers.stream().map(m -> shadowOf(m.getIcon().getBitmap()).getDescription()
                .replaceAll("(?s).*bus_marker_icon_(\\w+).*", "$1")).collect(Collectors.toList());
    }
}
