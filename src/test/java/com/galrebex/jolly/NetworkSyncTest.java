/*
 * Checks the throttle on syncs started by connectivity broadcasts. With session student 1, each
 * case backdates the receiver's static lastRun, sends CONNECTIVITY_ACTION, and counts requests to
 * the student-data endpoint. A broadcast syncs only when the last sync is old enough and a network
 * is active. That sync fills the local database with the student, messages and stops, and it moves
 * lastRun forward, so an immediate second broadcast does nothing.
 */
package com.galrebex.jolly;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The manifest's NetworkStateReceiver syncs the session student when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSyncTest extends ServerTest {
    final Context app = RuntimeEnvironment.getApplication();
    final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * One intent is reused for every broadcast; only its action matters.
     */
    final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    @Test
    public void connectivityChangeSyncsAtMostEveryTenMinutes() throws Exception {
        Utils.SESSION_ID = "1";
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network is kept so it can be restored after being cleared.
        NetworkInfo network = cm.getActiveNetworkInfo();

        // Last sync nine minutes ago: too soon.
        NetworkStateReceiver.lastRun = minutesAgo(9);
        app.sendBroadcast(change);
        settle();
        // Eleven minutes, but no network.
        NetworkStateReceiver.lastRun = minutesAgo(11);
        // Without an active network, no sync happens even though eleven minutes have passed.
        // lastRun stays old, which lets the next broadcast sync.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        settle();
        assertEquals(0, syncRequests());
        assertNull(db.GetStudent("1"));

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(change);
        // With the network back and lastRun still eleven minutes old, the broadcast syncs. The
        // wait ends once the student and three messages are stored.
        TestHost.until(() -> db.GetStudent("1") != null && db.GetAllMessages("1").size() == 3);
        assertEquals(1, syncRequests());
        assertEquals(4, db.GetStopList("1").size());

        // Right after that sync, another change does nothing.
        app.sendBroadcast(change);
        settle();
        assertEquals(1, syncRequests());
    }

    private static long minutesAgo(int minutes) {
        // Epoch milliseconds some minutes before now: 9 gives now minus 540000. The L keeps the
        // product in long.
        return Calendar.getInstance().getTimeInMillis() - minutes * 60000L;
    }

    private int syncRequests() {
        int n = 0;
        for (String r : server.requests())
            if (r.startsWith("/api/get_student_data?session_id=1&")) n++;
        return n;
    }

    /** Time for a request the broadcast might have started to reach the server. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 10 ms looper time and 30 ms of real sleep, about 300 ms, give main-thread
        // work and any background request time to finish before counting.
        for (int i = 0; i < 10; i++) {
            Screens.pass(10);
            Thread.sleep(30);
        }
    }
}
