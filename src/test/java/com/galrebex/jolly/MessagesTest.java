/*
 * Exercises student 1's inbox after a sync. setUp opens MainActivity, shows the messages drawer
 * entry and keeps the RecyclerView and search field that every check reads. The list is refiltered
 * as soon as the search text is set, so shown() can be read right after setText. tapFirst sends a
 * real down/up touch to the first card and returns the dialog it opens. The first test follows a
 * received message through search, the read flag and a reply the server records; the second shows
 * that a sent message has no reply and that an empty compose is refused.
 */
package com.galrebex.jolly;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** The inbox (InboxFragment) opened from MainActivity's drawer for student 1. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends ServerTest {
    /**
     * Held across the test so the send button on the activity can be clicked.
     */
    MainActivity main;
    RecyclerView list;
    EditText search;

    @Before
    public void setUp() throws Exception {
        Screens.sync("1");
        main = Screens.openMain("1");
        View view = Screens.show(main, R.id.drawer_messages).getView();
        list = (RecyclerView) view.findViewById(R.id.message_recyclerview);
        search = (EditText) view.findViewById(R.id.search_text);
    }

    @Test
    public void searchTapMarksReadAndReplyReachesTheSchool() throws Exception {
        // Student 1's synced inbox holds three messages; the school's name in upper case still
        // matches all three.
        assertEquals(3, shown());
        // Contact, date as shown ("December 02, 2026") and content, whatever the case.
        search.setText("GREENFIELD");
        assertEquals(3, shown());
        // A lower-case, partial long date matches only one message.
        search.setText("december 02");
        assertEquals(1, shown());
        search.setText("Excursion");
        assertEquals(1, shown());

        // Only the excursion message is left, so the first card is message 402, whose read flag is
        // checked next.
        Dialog dialog = tapFirst();
        assertEquals("From: Greenfield Secondary School\n\nPlease sign the excursion form by Friday.",
                text(dialog, android.R.id.message));
        // The flag is read back from the local database, so the tap stored it and did not only
        // change the card.
        assertTrue(new DatabaseHandler(RuntimeEnvironment.getApplication()).GetAllMessages("1").stream()
                .filter(m -> m.getID().equals("402")).findFirst().get().getRead());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button is the reply; after 100 ms of looper time the compose dialog is the
        // latest one, addressed to the sender.
        Screens.pass(100);
        Dialog compose = ShadowDialog.getLatestDialog();
        assertEquals("Greenfield Secondary School", text(compose, R.id.recepient));
        ((EditText) compose.findViewById(R.id.send_text)).setText("Signed, it is in her bag.");
        compose.findViewById(R.id.send_button).performClick();
        TestHost.until(() -> "Message sent!".equals(ShadowToast.getTextOfLatestToast()));
        // sentMessages lists what the server accepted for session 1: exactly the one reply.
        assertEquals(Collections.singletonList("Signed, it is in her bag."), server.sentMessages("1"));
        // The reply did not take the place of the message it answers.
        search.setText("Excursion");
        // Still one excursion match, and clearing the search brings back three, so the send left
        // the inbox list unchanged.
        assertEquals(1, shown());

        search.setText("");
        assertEquals(3, shown());
    }

    @Test
    public void sentMessageOffersNoReplyAndTheServerRefusesAnEmptyOne() throws Exception {
        // This narrows the list to the one message student 1 sent.
        search.setText("signed form");
        Dialog dialog = tapFirst();
        assertEquals("To: Greenfield Secondary School\n\nSigned form is in her bag. Thank you.",
                text(dialog, android.R.id.message));
        // The reply button still exists for an outgoing message, so its visibility is checked
        // rather than its presence.
        assertNotEquals(View.VISIBLE, ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.dismiss();

        // The activity's own send button opens an empty compose that is already addressed to the
        // school.
        main.findViewById(R.id.send_message_button).performClick();
        Dialog compose = ShadowDialog.getLatestDialog();
        assertEquals("Greenfield Secondary School", text(compose, R.id.recepient));
        compose.findViewById(R.id.send_button).performClick();
        TestHost.until(() -> "Message not sent. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The request went out with an empty message parameter; the failure toast and the empty
        // sent list show that the server refused it.
        assertTrue(server.requests().contains("/api/send_message?session_id=1&message="));
        assertTrue(server.sentMessages("1").isEmpty());
    }

    /**
     * Counts the adapter's items, which change with every search.
     */
    private int shown() {
        return list.getAdapter().getItemCount();
    }

    /** A finger's single tap on the first card shown; returns the dialog it opens. */
    private Dialog tapFirst() {
        // Lets pending layout run, so the first card has a position and bounds.
        Screens.pass(100);
        View card = list.getLayoutManager().findViewByPosition(0);
        // Centre of the first laid-out card, in the list's own coordinates.
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up event 50 ms after the down, at the same point, makes a single tap rather than a
        // scroll or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A full second of looper time lets a tap that is handled late still open its dialog.
        Screens.pass(1000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads a dialog's TextView by id; the cast fails if the view is missing or is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
