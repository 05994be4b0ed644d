package com.galrebex.jolly;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 4, Sync: SyncData against the school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDataTest extends ServerTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void secondSyncSendsTheLatestIdsAndStoresNothingTwice() throws Exception {
        TestHost.prefs().edit().putString("REG_ID", "reg-x").commit();
        Screens.sync("1");
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals("Alice Thapa", db.GetStudent("1").getName());
        assertEquals("Greenfield Secondary School", db.GetSchool("1").getName());
        assertEquals(4, db.GetStopList("1").size());
        assertEquals("3", db.GetRouteID("1"));
        int notices = db.GetTotalNotices("1"), messages = db.GetTotalMessages("1");
        assertEquals(3, db.GetAllAttendances("1").size());
        TestHost.until(() -> server.registrations("1").containsKey("reg-x"));

        Screens.sync("1");
        String second = null;
        for (String request : server.requests())
            if (request.startsWith("/api/get_student_data")) second = request;
        assertTrue(second, second.contains("notice_id=105") && second.contains("attendance_id=303")
                && second.contains("message_id=403") && second.contains("school_id=7"));
        assertEquals(notices, db.GetTotalNotices("1"));
        assertEquals(messages, db.GetTotalMessages("1"));
        assertEquals(3, db.GetAllAttendances("1").size());
    }

    @Test
    public void noDeviceRegistrationWithoutAStoredRegId() throws Exception {
        Screens.sync("2045");
        assertEquals("Bob Gurung", new DatabaseHandler(app).GetStudent("2045").getName());
        for (String request : server.requests())
            assertTrue(request, !request.startsWith("/api/add_student"));
    }
}
