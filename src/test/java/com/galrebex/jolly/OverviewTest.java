/*
 * Drives the Overview screen at 360x640dp, so the calendar and the notice list both have room. The
 * first test picks days through the Caldroid listener the screen registered. After each pick it
 * reads the selected-date list, the banner's text and colour for that day's attendance, and that
 * day's notices. A tap on a notice either opens a dialog and marks it read, or starts a link. The
 * second test stores only a student, picks a day with no data, then pauses and resumes the
 * activity until a sync fills that day in.
 */
package com.galrebex.jolly;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galrebex.jolly.Models.Notice;
import com.galrebex.jolly.Models.Student;
import com.roomorama.caldroid.CaldroidFragment;

import hirondelle.date4j.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Overview screen, on days of the stand-in's data. On a phone-sized screen: Robolectric's
 * default 320x470dp leaves the calendar no room for the notice list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OverviewTest extends ServerTest {

    /**
     * Formats a date4j DateTime as year-month-day; the cast fails on any other type.
     */
    static String day(Object dateTime) {
        return ((DateTime) dateTime).format("YYYY-MM-DD");
    }

    /** The calendar's selected days, as "YYYY-MM-DD" joined by commas. */
    static String selected(CaldroidFragment calendar) {
        // Caldroid keeps selected dates under SELECTED_DATES in its data map. A comma goes before
        // every day but the first: one day gives "2026-12-11", two give "a,b".
        StringBuilder days = new StringBuilder();
        for (Object d : (List<?>) calendar.getCaldroidData().get(CaldroidFragment.SELECTED_DATES))
            days.append(days.length() > 0 ? "," : "").append(day(d));
        return days.toString();
    }

    @Test
    public void pickedDayShowsItsAttendanceAndNoticesAndATapOpensANotice() throws Exception {
        Screens.sync("1");
        MainActivity main = Screens.openMain("1");
        Fragment overview = Screens.show(main, R.id.drawer_overview);
        View root = overview.getView();
        TextView banner = (TextView) root.findViewById(R.id.info_overview_msg);
        View bannerBox = root.findViewById(R.id.info_overview_layout);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.overview_recyclerview);
        CaldroidFragment calendar = (CaldroidFragment) overview.getChildFragmentManager()
                .findFragmentById(R.id.calendar_fragment);
        // The fragment in the layout is the app's own subclass of CaldroidFragment.
        assertTrue(calendar instanceof CustomCaldroidFragment);

        // GregorianCalendar months count from zero, so 11 is December and this picks 2026-12-12;
        // the selection goes through the listener, not a touch.
        calendar.getCaldroidListener().onSelectDate(new GregorianCalendar(2026, 11, 12).getTime(), null);
        assertEquals("2026-12-12", selected(calendar));
        // The banner joins a string resource with the long date, and a present day colours the box
        // LimeGreen.
        assertEquals(main.getString(R.string.message_present) + " December 12, 2026", banner.getText().toString());
        assertEquals(main.getResources().getColor(R.color.LimeGreen), ((ColorDrawable) bannerBox.getBackground()).getColor());
        assertEquals(2, list.getAdapter().getItemCount());

        calendar.getCaldroidListener().onSelectDate(new GregorianCalendar(2026, 11, 11).getTime(), null);
        assertEquals(main.getString(R.string.message_absent) + " December 11, 2026", banner.getText().toString());
        assertEquals(main.getResources().getColor(R.color.DarkRed), ((ColorDrawable) bannerBox.getBackground()).getColor());
        // December 11 is an absent day with no notices, so the box turns DarkRed and the list
        // empties.
        assertEquals(0, list.getAdapter().getItemCount());
        // Only the new day is selected, so the previous selection was cleared.
        assertEquals("2026-12-11", selected(calendar));

        calendar.getCaldroidListener().onSelectDate(new GregorianCalendar(2026, 11, 1).getTime(), null);
        // A day with notices but no attendance gets the no-attendance message; the day prints
        // unpadded, as "December 1".
        assertEquals(main.getString(R.string.message_no_attendance) + " December 1, 2026", banner.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Winter uniform", ((TextView) Screens.row(list, 0).findViewById(R.id.notice_title)).getText().toString());

        // Dec 12 again: "Bus timing" (no link) then "Winter vacation" (link)
        calendar.getCaldroidListener().onSelectDate(new GregorianCalendar(2026, 11, 12).getTime(), null);
        // Row 0 has no link, so the tap opens its dialog.
        Screens.tap(list, 0);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bus timing - Alice Thapa", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Buses leave ten minutes earlier from tomorrow.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The read flag is looked up by title rather than by position in the stored list.
        boolean read = false;
        for (Notice n : new DatabaseHandler(RuntimeEnvironment.getApplication()).GetNotices("1"))
            if (n.getTitle().equals("Bus timing")) read = n.getRead();
        assertTrue(read);
        dialog.dismiss();

        // Row 1 has a link, so the tap starts an ACTION_VIEW intent instead of a dialog.
        Screens.tap(list, 1);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/greenfield/calendar", link.getDataString());
    }

    @Test
    public void aLaterResumeSyncsAndRedrawsTheDay() throws Exception {
        // Only a student row exists, with no attendance or notices, so the first drawing of
        // December 12 is empty.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).InsertStudent(new Student("1", "Alice Thapa",
                "Kalimati", "7", new HashMap<String, String>(), "http://127.0.0.1/1.jpg"));
        // The controller is kept so the activity's lifecycle can be driven later.
        ActivityController<MainActivity> controller = Screens.startMain("1");
        MainActivity main = controller.get();
        Fragment overview = Screens.show(main, R.id.drawer_overview);
        View root = overview.getView();
        ((CaldroidFragment) overview.getChildFragmentManager().findFragmentById(R.id.calendar_fragment))
                .getCaldroidListener().onSelectDate(new GregorianCalendar(2026, 11, 12).getTime(), null);
        final TextView banner = (TextView) root.findViewById(R.id.info_overview_msg);
        final RecyclerView list = (RecyclerView) root.findViewById(R.id.overview_recyclerview);
        assertEquals(main.getString(R.string.message_no_attendance) + " December 12, 2026", banner.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());

        // Pause and resume start a sync. The wait polls until December 12's two notices appear,
        // and the banner then reads present, so the already picked day is redrawn without picking
        // it again.
        controller.pause().resume();
        TestHost.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(main.getString(R.string.message_present) + " December 12, 2026", banner.getText().toString());
    }
}
