package com.galrebex.jolly;

import android.content.Context;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import schoolserver.SchoolServer;

/**
 * What the tests share: the school server stand-in on url_home's port, and waiting for the app's
 * background requests to end and their results to reach the main looper.
 */
class TestHost {
    static SchoolServer startServer() throws Exception {
        String home = RuntimeEnvironment.getApplication().getString(R.string.url_home);
        // The port is what follows the first ':' in url_home.
        return SchoolServer.start(Integer.parseInt(home.substring(home.indexOf(':') + 1)));
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 25 ms, about 5 s, before failing.
        for (int i = 0; i < 200; i++) {
            // Idled first, so results posted by background threads run before the check.
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    static android.content.SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The app keeps its preferences in the file named after app_name.
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }
}
