package com.galrebex.jolly;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the screen tests: a sync that waits for its end, MainActivity, a drawer item. */
class Screens {
    static void sync(String studentId) throws Exception {
        final boolean[] done = {false};
        new SyncData(RuntimeEnvironment.getApplication(), studentId) {
            @Override
            public void preRun() {
            }

            @Override
            public void postRun(String id) {
                done[0] = true;
            }
        }.run();
        TestHost.until(() -> done[0]);
    }

    static MainActivity openMain(String studentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("student_id", studentId).putExtra("STOP_NOT_SET", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pass(100);
        return main;
    }

    static Fragment show(MainActivity main, int drawerItem) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(drawerItem, 0);
        pass(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Lets the main thread's clock run on, so layout passes and delayed messages happen. */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SchoolServer startServer(String dataFile) throws Exception {
        String home = RuntimeEnvironment.getApplication().getString(R.string.url_home);
        return SchoolServer.start(Integer.parseInt(home.substring(home.indexOf(':') + 1)), dataFile);
    }
}
