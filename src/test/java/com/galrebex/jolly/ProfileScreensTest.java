/*
 * Checks the Student screen that MainActivity shows first and the School screen opened from the
 * drawer, either after a sync or from rows the test stores. Extra profile fields are shown in two
 * TextViews, one for labels and one for values, with a blank line between entries. extras() splits
 * both and pairs them by position. The second test stores stale student and school rows, checks
 * what is drawn from them, then pauses and resumes so each screen redraws with the synced data.
 */
package com.galrebex.jolly;

import android.view.View;
import android.widget.TextView;

import com.galrebex.jolly.Models.School;
import com.galrebex.jolly.Models.Student;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The Student and School screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends ServerTest {

    /**
     * Reads a TextView by id under the given root; the cast fails if the view is missing or is not
     * a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The extras as shown: each label line paired with the value line beside it, in order. */
    static Map<String, String> extras(View root, int labelId, int valueId) {
        // Splits on blank lines, so "Class\n\nSection" gives two labels; an empty text gives one
        // empty entry.
        String[] labels = text(root, labelId).split("\n\n"), values = text(root, valueId).split("\n\n");
        // Mismatched counts would pair labels with the wrong values, so the check fails first.
        assertEquals(labels.length, values.length);
        // A LinkedHashMap keeps the display order for the order check; callers compare contents
        // through a HashMap.
        Map<String, String> shown = new LinkedHashMap<>();
        for (int i = 0; i < labels.length; i++) shown.put(labels[i], values[i]);
        return shown;
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Takes arguments in key, value order: map("a","1","b","2") gives {a=1, b=2}; an odd count
        // throws on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void studentAndSchoolScreensShowTheSyncedProfile() throws Exception {
        Screens.sync("1");
        MainActivity main = Screens.openMain("1");

        // The Student screen is the fragment already in the container when MainActivity opens.
        View student = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Alice Thapa", text(student, R.id.student_name));
        // The synced address adds the city after the street.
        assertEquals("Kalimati, Kathmandu", text(student, R.id.student_address));
        assertEquals("Greenfield Secondary School", text(student, R.id.student_school));
        Map<String, String> shown = extras(student, R.id.student_info_label, R.id.student_info_value);
        // Class, Section and Roll lead in that order; the other extras are compared without regard
        // to order.
        assertEquals(Arrays.asList("Class", "Section", "Roll"), new ArrayList<>(shown.keySet()).subList(0, 3));
        assertEquals(map("Class", "5", "Section", "A", "Roll", "14", "House", "Everest",
                "Phone Number", "9841000001"), new HashMap<>(shown));

        View school = Screens.show(main, R.id.drawer_school).getView();
        assertEquals("School", main.getSupportActionBar().getTitle());
        assertEquals("Greenfield Secondary School", text(school, R.id.school_name));
        assertEquals("Swayambhu, Kathmandu", text(school, R.id.school_address));
        assertEquals(map("Phone", "01-4271234", "Email", "office@greenfield.edu.np",
                "Principal", "Sarita Shrestha"),
                new HashMap<>(extras(school, R.id.school_info_label, R.id.school_info_value)));
    }

    @Test
    public void basicExtrasLeadInTheirOrderAndBothScreensResyncOnResume() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Keys are stored in lower case but shown title-cased: "blood group" appears as "Blood
        // Group".
        HashMap<String, String> info = new HashMap<>(map("roll", "7", "blood group", "O+", "section", "B"));
        db.InsertStudent(new Student("1", "Alice Thapa", "Kalimati", "7", info, "http://127.0.0.1/1.jpg"));
        // "7|1" is the id SyncData gives the school, so a sync replaces this stale row
        db.InsertSchool(new School("7|1", "1", "Old Name", "Old Street", new HashMap<String, String>(), ""));
        ActivityController<MainActivity> controller = Screens.startMain("1");
        MainActivity main = controller.get();

        final View student = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Section and Roll come first even though the stored extras sit in a HashMap; Blood Group
        // follows.
        assertEquals("Section\n\nRoll\n\nBlood Group", text(student, R.id.student_info_label));
        assertEquals("B\n\n7\n\nO+", text(student, R.id.student_info_value));
        // Before any sync, the screen shows the stale school row stored above.
        assertEquals("Old Name", text(student, R.id.student_school));
        controller.pause().resume();
        TestHost.until(() -> text(student, R.id.student_school).equals("Greenfield Secondary School"));
        assertEquals("Kalimati, Kathmandu", text(student, R.id.student_address));
        // The stale school is stored again, so the School screen also starts from it, with an
        // empty extras label.
        db.InsertSchool(new School("7|1", "1", "Old Name", "Old Street", new HashMap<String, String>(), ""));

        final View school = Screens.show(main, R.id.drawer_school).getView();
        assertEquals("Old Name", text(school, R.id.school_name));
        assertEquals("", text(school, R.id.school_info_label));
        // A second pause and resume, with the School screen showing, syncs and redraws it with the
        // synced name, address and principal.
        controller.pause().resume();
        TestHost.until(() -> text(school, R.id.school_name).equals("Greenfield Secondary School"));
        assertEquals("Swayambhu, Kathmandu", text(school, R.id.school_address));
        assertEquals("Sarita Shrestha", extras(school, R.id.school_info_label, R.id.school_info_value).get("Principal"));
    }
}
