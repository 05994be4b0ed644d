/*
 * Robolectric tests of AccountsActivity against the server the tests talk to. The tests cover
 * switching to another stored account, deleting accounts, the last-account and offline cases, and
 * adding an account through LoginActivity. Each test starts with REG_ID and SESSION_ID set and
 * student 1 synced into the same database the screen reads. open() builds the screen and lets its
 * work run before any rows are read, and assertResult checks what the screen hands back to
 * MainActivity.
 */
package com.galrebex.jolly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrebex.jolly.Models.Student;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The accounts screen (AccountsActivity) with student 1 stored and a push id registered. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ServerTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * This handler is built over the same application as the screen, so the test reads and writes
     * the database the screen uses.
     */
    final DatabaseHandler db = new DatabaseHandler(app);
    AccountsActivity accounts;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // commit writes the id before setup goes on, and the delete requests asserted below carry
        // it as gcm_id.
        TestHost.prefs().edit().putString("REG_ID", "reg-x").commit();
        Utils.SESSION_ID = "1";
        // Student 1 is the active student and is already stored, so the list always has at least
        // this row.
        Screens.sync("1");
    }

    @Test
    public void switchIsVerifiedAndSyncedThenReturnsTheSession() throws Exception {
        // A second stored student gives the list two rows, in the order the asserts below expect.
        Screens.sync("2045");
        open();
        assertEquals("Alice Thapa", student(0).getName());
        assertEquals("Bob Gurung", student(1).getName());
        // Choosing row 1 switches to 2045: the screen checks it with a login request and then
        // syncs it before finishing.
        shadowOf(list).performItemClick(1);
        TestHost.until(() -> accounts.isFinishing());
        assertResult("2045");
        assertTrue(server.requests().contains("/api/login?session_id=2045"));
        // The second sync of 2045, after the one that stored it.
        TestHost.until(() -> server.requests().stream()
                .filter(r -> r.startsWith("/api/get_student_data?session_id=2045&")).count() == 2);
    }

    /**
     * A delete goes through only on the server's 200; a 404 leaves the row, the database entry and
     * the open screen untouched.
     */
    @Test
    public void deletedOnlyWhenTheServerAgrees() throws Exception {
        Screens.sync("2045");
        db.InsertStudent(new Student("999", "Zoe Rai", "", "7", new HashMap<String, String>(), ""));
        open();
        // Two synced students plus the one inserted only into the local database.
        assertEquals(3, list.getCount());
        // A stored account the server does not know: switching to it tries to delete it, the
        // server answers 404, and the account stays.
        shadowOf(list).performItemClick(2);
        TestHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Could not delete selected account. Try again later".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(accounts.isFinishing());
        assertEquals(3, list.getCount());
        assertNotNull(db.GetStudent("999"));
        assertTrue(server.requests().contains("/api/delete_student?session_id=999&gcm_id=reg-x"));

        // Student 2045 is known to the server, so this delete is agreed and removes both the row
        // and the stored student.
        contextMenuDelete(1);
        TestHost.until(() -> list.getCount() == 2);
        assertTrue(server.requests().contains("/api/delete_student?session_id=2045&gcm_id=reg-x"));
        assertNull(db.GetStudent("2045"));
        // With 2045 gone, the local-only student moves up to position 1.
        assertEquals("Zoe Rai", student(1).getName());
    }

    @Test
    public void lastAccountStaysAndOfflineSwitchAsksNobody() throws Exception {
        open();
        // This is the request count before anything is tapped, compared again once the offline
        // switch is done.
        int before = server.requests().size();
        contextMenuDelete(0);
        assertEquals("Cannot delete last account", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());

        // With no active network, Utils.isNetworkAvailable returns false, so the switch must not
        // reach the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(list).performItemClick(0);
        assertTrue(accounts.isFinishing());
        assertResult("1");
        // This gives any background request time to arrive before the requests are counted.
        Thread.sleep(200);
        assertEquals(before, server.requests().size());
    }

    @Test
    public void addedAccountIsSyncedThenReturned() throws Exception {
        open();
        ((ViewGroup) list.getParent()).getChildAt(2).performClick();
        ShadowActivity.IntentForResult login = shadowOf(accounts).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // This hands the screen a login result as if LoginActivity had returned student 2045.
        shadowOf(accounts).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("SESSION_ID", "2045"));
        TestHost.until(() -> accounts.isFinishing());
        assertResult("2045");
        // The added student was synced and stored with the name the server gives.
        assertEquals("Bob Gurung", db.GetStudent("2045").getName());
    }

    /**
     * setup() runs the create, start and resume steps; Screens.pass then gives the screen's
     * loading time before the list is read.
     */
    private void open() {
        accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        list = (ListView) accounts.findViewById(R.id.accounts_list_view);
        Screens.pass(100);
    }

    /**
     * Each row's item is the Student object itself.
     */
    private Student student(int position) {
        return (Student) list.getItemAtPosition(position);
    }

    /** Long press on a row, then "Delete account" in the context menu that opens. */
    private void contextMenuDelete(int position) {
        // A long press opens the row's context menu as an AlertDialog, where item 1 is the delete
        // entry.
        list.getChildAt(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(1);
        Screens.pass(100);
    }

    /**
     * The caller reads the chosen student from the SESSION_ID extra of an OK result.
     */
    private void assertResult(String sessionId) {
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
        assertEquals(sessionId, shadowOf(accounts).getResultIntent().getStringExtra("SESSION_ID"));
    }
}
