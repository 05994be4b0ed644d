/*
 * Runs Screens.sync against the server and reads the results back through DatabaseHandler. The
 * first sync stores the student, school, stops, route and attendance and registers the stored
 * REG_ID. A second sync sends the highest ids already held and adds no duplicate rows. A batch
 * with wrongly typed fields stores nothing, so it is fetched in full on the next sync. Downgrading
 * to version 5 drops the is_synced columns but keeps the rows, and without a REG_ID no device
 * registration is sent.
 */
package com.galrebex.jolly;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sync: SyncData against the school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDataTest extends ServerTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void secondSyncSendsTheLatestIdsAndStoresNothingTwice() throws Exception {
        // With REG_ID stored, the sync also registers the device, checked by the wait below.
        TestHost.prefs().edit().putString("REG_ID", "reg-x").commit();
        Screens.sync("1");
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals("Alice Thapa", db.GetStudent("1").getName());
        assertEquals("Greenfield Secondary School", db.GetSchool("1").getName());
        assertEquals("7", db.GetSchool("1").getID());
        assertEquals(4, db.GetStopList("1").size());
        assertEquals("3", db.GetRouteID("1"));
        // Counts kept so the second sync can be shown to add nothing.
        int notices = db.GetTotalNotices("1"), messages = db.GetTotalMessages("1");
        assertEquals(3, db.GetAllAttendances("1").size());
        // Registration ends after the sync's postRun, so the test polls until the server has reg-x
        // for student 1.
        TestHost.until(() -> server.registrations("1").containsKey("reg-x"));

        Screens.sync("1");
        String second = null;
        // Keeps the last get_student_data request, which is the second sync's.
        for (String request : server.requests())
            if (request.startsWith("/api/get_student_data")) second = request;
        // The second request carries the highest ids from the first, for example notice_id=105, so
        // the counts below stay the same.
        assertTrue(second, second.contains("notice_id=105") && second.contains("attendance_id=303")
                && second.contains("message_id=403") && second.contains("school_id=7"));
        assertEquals(notices, db.GetTotalNotices("1"));
        assertEquals(messages, db.GetTotalMessages("1"));
        assertEquals(3, db.GetAllAttendances("1").size());
    }

    @Test
    public void aBatchThatCannotBeStoredIsAskedForAgainOnTheNextSync() throws Exception {
        // A notice with a numeric title, an attendance with a textual is_present, a message with a
        // textual type.
        server = Screens.restartServer(server, json -> json.replace("\"title\": \"Bus timing\"", "\"title\": 5")
                .replace("\"2026 12 12\", \"is_present\": true", "\"2026 12 12\", \"is_present\": \"true\"")
                .replace("\"type\": 0", "\"type\": \"0\""));
        // The sync runs against the edited data, whose wrong field types the app cannot store.
        Screens.sync("1");
        DatabaseHandler db = new DatabaseHandler(app);
        // No notice at all was stored, not just the bad one, so no notice id moved on.
        assertEquals(0, db.GetTotalNotices("1"));

        server.stop();
        server = TestHost.startServer();
        // Against the unedited data the same batch is sent again in full: 5 notices, 3
        // attendances, 3 messages.
        Screens.sync("1");
        assertEquals(5, db.GetTotalNotices("1"));
        assertEquals(3, db.GetAllAttendances("1").size());
        assertEquals(3, db.GetTotalMessages("1"));
    }

    @Test
    public void downgradeToVersionFiveKeepsTheRowsWithoutTheSyncFlags() throws Exception {
        Screens.sync("1");
        DatabaseHandler db = new DatabaseHandler(app);
        SQLiteDatabase sql = db.getWritableDatabase();
        // SQLiteOpenHelper runs onDowngrade inside a transaction.
        sql.beginTransaction();
        // Called directly from version 6 to 5 inside a transaction, as SQLiteOpenHelper would do.
        db.onDowngrade(sql, 6, 5);
        sql.setTransactionSuccessful();
        sql.endTransaction();
        for (String table : new String[] {"notices", "messages"}) {
            Cursor c = sql.rawQuery("SELECT * FROM " + table, null);
            // getColumnIndex gives -1 when the column no longer exists.
            assertEquals(-1, c.getColumnIndex("is_synced"));
            c.close();
        }
        // The rows from the sync are still there after the downgrade.
        assertEquals(5, db.GetTotalNotices("1"));
        assertEquals(3, db.GetTotalMessages("1"));
    }

    @Test
    public void noDeviceRegistrationWithoutAStoredRegId() throws Exception {
        // No REG_ID is stored in this test, yet the student is still synced; the loop below checks
        // that no add_student request was made.
        Screens.sync("2045");
        assertEquals("Bob Gurung", new DatabaseHandler(app).GetStudent("2045").getName());
        for (String request : server.requests())
            assertTrue(request, !request.startsWith("/api/add_student"));
    }
}
