/*
 * Robolectric tests of MainActivity's navigation drawer, back key and advertisement. The first
 * test checks that each screen item shows its fragment in the container with its action bar title.
 * It also checks that the feedback, about and privacy items start the expected intents, that a
 * result from the accounts screen switches the student, and that exit finishes. The second test
 * checks the exit-on-second-back rule and that a failed advertisement image leaves no dialog.
 * Students 1 and 2045 are both synced first: the Location item shows for 1 but not for 2045.
 */
package com.galrebex.jolly;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's drawer, back key and advertisement. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // Both students must be stored so that the accounts result for 2045 can be shown.
        Screens.sync("1");
        Screens.sync("2045");
    }

    @Test
    public void everyScreenAndLinkFromTheDrawer() throws Exception {
        MainActivity main = Screens.openMain("1");
        assertScreen(main, StudentFragment.class, "Student");
        // Student 1 has a bus route, so its drawer offers Location.
        assertTrue(drawer(main).findItem(R.id.drawer_location).isVisible());
        // Each row holds the menu id, the fragment expected in the container and the title; the
        // last row returns to the starting Student screen.
        Object[][] screens = {
                {R.id.drawer_overview, OverviewFragment.class, "Overview"},
                {R.id.drawer_school, SchoolFragment.class, "School"},
                {R.id.drawer_notice_board, NoticeBoardFragment.class, "Notice Board"},
                {R.id.drawer_messages, InboxFragment.class, "Messages"},
                {R.id.drawer_location, LocationFragment.class, "Bus Location"},
                {R.id.drawer_student, StudentFragment.class, "Student"}};
        for (Object[] s : screens) {
            Screens.show(main, (Integer) s[0]);
            assertScreen(main, (Class<?>) s[1], (String) s[2]);
        }

        ShadowActivity shadow = shadowOf(main);
        Screens.show(main, R.id.drawer_feedback);
        // Feedback wraps a send intent in a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // message/rfc822 marks the intent's content as an email message.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"info@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Screens.show(main, R.id.drawer_about);
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        Screens.show(main, R.id.drawer_privacy);
        // Privacy opens a web page through a view intent carrying the page's address as data.
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://home.vendor.example/join-hands/2022-2/", privacy.getDataString());

        // Accounts: the student switched to there is shown on return, without the Location item.
        Screens.show(main, R.id.drawer_accounts);
        ShadowActivity.IntentForResult accounts = shadow.getNextStartedActivityForResult();
        assertEquals(AccountsActivity.class.getName(), accounts.intent.getComponent().getClassName());
        // This plays back the accounts screen returning 2045 as the student to switch to.
        shadow.receiveResult(accounts.intent, Activity.RESULT_OK, new Intent().putExtra("SESSION_ID", "2045"));
        Screens.pass(100);
        // The returned id becomes the active session.
        assertEquals("2045", Utils.SESSION_ID);
        assertScreen(main, StudentFragment.class, "Student");
        assertFalse(drawer(main).findItem(R.id.drawer_location).isVisible());

        Screens.show(main, R.id.drawer_exit);
        assertTrue(main.isFinishing());
        // Exit finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void noLocationItemNoFailedAdvertisementAndBackTwiceToExit() throws Exception {
        MainActivity main = Screens.openMain("2045");
        assertFalse(drawer(main).findItem(R.id.drawer_location).isVisible());

        // The first press only warns and starts the exit window.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // Meanwhile the advertisement's image fails to load (no such host, Picasso gives up after
        // its retries in under 2 s): no dialog appears.
        for (int i = 0; i < 37; i++) {
            Screens.pass(100);
            Thread.sleep(100);
        }
        assertNull(ShadowDialog.getLatestDialog());

        // The 3.5 s window has passed: back only warns again; a second press within it exits.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // Both presses showed the warning, because the window had run out before the second one.
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes within the new window, so it finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    private static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
    }

    /**
     * The screen counts as shown when both the fragment in R.id.container and the action bar title
     * match.
     */
    private static void assertScreen(MainActivity main, Class<?> fragment, String title) {
        assertEquals(fragment, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals(title, main.getSupportActionBar().getTitle().toString());
    }
}
