/*
 * Tests student 1's notice board. setUp syncs, opens MainActivity, shows the board from the drawer
 * and keeps its list and search field. titles() reads the adapter's Notices list directly, so
 * checks see exactly what the adapter holds after each filter. One test taps rows to open a dialog
 * or a link and to mark a notice read. One refilters the list under a pending tap so the tap has
 * no position. One drives the search through text changes, the search button and the keyboard's
 * search action.
 */
package com.galrebex.jolly;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galrebex.jolly.Models.Notice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Notice board. */
@RunWith(RobolectricTestRunner.class)
public class NoticeBoardTest extends ServerTest {
    MainActivity main;
    RecyclerView list;
    EditText search;

    @Before
    public void setUp() throws Exception {
        Screens.sync("1");
        main = Screens.openMain("1");
        View root = Screens.show(main, R.id.drawer_notice_board).getView();
        list = (RecyclerView) root.findViewById(R.id.notice_recyclerview);
        search = (EditText) root.findViewById(R.id.search_text);
    }

    /**
     * Titles in adapter order, filtered or not, read from the adapter's public Notices field.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notice n : ((NoticeListAdapter) list.getAdapter()).Notices) titles.add(n.getTitle());
        return titles;
    }

    /**
     * Shared by the row checks; the cast fails if the id is not a TextView in that row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNoticesAndATapMarksReadAndOpensDialogOrLink() throws Exception {
        // All five notices from the sync appear, the two dated December 12 first.
        assertEquals(Arrays.asList("Bus timing", "Winter vacation", "Parent-teacher meeting",
                "Science fair", "Winter uniform"), titles());
        View row = Screens.row(list, 0);
        assertEquals("Bus timing", text(row, R.id.notice_title));
        assertEquals("Dec 12, 2026", text(row, R.id.notice_date));
        // The visible sync indicator marks an unread notice; after the tap it is GONE on the
        // rebound row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.notice_sync_indicator).getVisibility());

        Screens.tap(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog title joins the notice title and its author with " - ".
        assertEquals("Bus timing - Alice Thapa", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Buses leave ten minutes earlier from tomorrow.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The first stored notice now has its read flag set in the database, not only on screen.
        assertTrue(new DatabaseHandler(RuntimeEnvironment.getApplication()).GetNotices("1").get(0).getRead());
        assertEquals(View.GONE, Screens.row(list, 0).findViewById(R.id.notice_sync_indicator).getVisibility());
        dialog.dismiss();

        // a search keeps the tap on the filtered list
        search.setText("science");
        // In the filtered list, position 0 is the notice with a link, so the tap starts an
        // ACTION_VIEW intent instead of a dialog; in the full list, position 0 would be the first
        // notice.
        assertEquals(Arrays.asList("Science fair"), titles());
        Screens.tap(list, 0);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/greenfield/science-fair-2026", link.getDataString());
    }

    @Test
    public void aTapWhileTheListIsLaidOutAnewIsDropped() {
        // The search changes the list just before the tap is confirmed, when the row has no
        // position in the new list yet.
        new Handler(Looper.getMainLooper()).postDelayed(() -> search.setText("winter"),
                100 + ViewConfiguration.getDoubleTapTimeout());
        Screens.tap(list, 0);
        // The list was refiltered, yet no dialog or activity opened and the first notice stays
        // unread, so the tap had no effect.
        assertEquals(Arrays.asList("Winter vacation", "Winter uniform"), titles());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(new DatabaseHandler(RuntimeEnvironment.getApplication()).GetNotices("1").get(0).getRead());
    }

    @Test
    public void searchMatchesTitleContentOrLongDateThroughEachWayOfSearching() {
        // Case is ignored: upper-case WINTER matches both winter titles.
        search.setText("WINTER");
        assertEquals(Arrays.asList("Winter vacation", "Winter uniform"), titles());
        // "main hall" matches a notice's content, not its title.
        search.setText("main hall");
        assertEquals(Arrays.asList("Parent-teacher meeting"), titles());
        // A full long date with its year selects one notice; the shorter "december 12" selects
        // two.
        search.setText("december 04, 2026");
        assertEquals(Arrays.asList("Science fair"), titles());
        search.setText("december 12");
        assertEquals(Arrays.asList("Bus timing", "Winter vacation"), titles());

        // the search button and the keyboard's search key give the same list, without repeats
        main.findViewById(R.id.search_button).performClick();
        assertEquals(Arrays.asList("Bus timing", "Winter vacation"), titles());
        search.setText("rules");
        // After "rules" is entered, the keyboard's search action leaves only the notice whose
        // content matches.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Science fair"), titles());

        search.setText("");
        assertEquals(5, titles().size());
        search.setText("no such notice");
        // A search with no match empties the adapter.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
