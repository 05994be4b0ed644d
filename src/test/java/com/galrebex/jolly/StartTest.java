/*
 * Checks how LandingActivity starts with a saved session. start stores the session id, builds
 * landing, waits until it starts an activity and returns that intent. A session the server
 * verifies leads to a login request, a sync and MainActivity. Without network there are no
 * requests and MainActivity opens anyway, and a session the server rejects leads to
 * AccountsActivity.
 */
package com.galrebex.jolly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start with a saved session: LandingActivity against the school server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with a stored REG_ID, the registration id used when syncing.
        TestHost.prefs().edit().putString("REG_ID", "reg-x").commit();
    }

    private Intent start(String sessionId) throws Exception {
        TestHost.prefs().edit().putString("SESSION_ID", sessionId).commit();
        Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(landing);
        // Verification and sync run in the background, so the test idles until landing starts its
        // next activity.
        TestHost.until(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void savedSessionIsVerifiedSyncedAndOpensMain() throws Exception {
        Intent next = start("1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("student_id"));
        // Student 1 has bus stops and none chosen yet.
        assertTrue(next.getBooleanExtra("STOP_NOT_SET", false));
        assertNotNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).GetStudent("1"));
        // The first request is the session check, with the saved id as a query parameter.
        assertEquals("/api/login?session_id=1", server.requests().get(0));
    }

    @Test
    public void offlineStartOpensMainWithoutARequest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent next = start("1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("student_id"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void sessionTheServerNoLongerVerifiesOpensAccounts() throws Exception {
        // Session 999 fails the server's check, so landing goes to AccountsActivity instead of
        // MainActivity.
        Intent next = start("999");
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
    }
}
