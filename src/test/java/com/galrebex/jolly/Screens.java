package com.galrebex.jolly;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the screen tests: a sync that waits for its end, MainActivity, drawer items, taps. */
class Screens {
    /**
     * SyncData works in the background; postRun marks its end, and preRun does nothing here.
     */
    static void sync(String studentId) throws Exception {
        // An array, so the anonymous class can set the flag.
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

    static ActivityController<MainActivity> startMain(String studentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("student_id", studentId).putExtra("STOP_NOT_SET", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pass(100);
        return main;
    }

    static MainActivity openMain(String studentId) {
        return startMain(studentId).get();
    }

    /** Picks a drawer item and returns the fragment it puts in the container. */
    static Fragment show(MainActivity main, int drawerItem) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(drawerItem, 0);
        pass(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Lets the main thread's clock run on, so layout passes and delayed messages happen. */
    static void pass(long millis) {
        // idleFor moves the clock on and runs messages due by then; idling alone would leave
        // delayed ones queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The list row at position, once the list is laid out. */
    static View row(RecyclerView list, int position) {
        pass(100);
        // findViewByPosition gives null for a row that is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger tap on the list row at position; a single tap is confirmed after the double-tap timeout. */
    static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // The row's centre in list coordinates, e.g. a row at left 0 and width 720 gives x = 360.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is lifted 40 ms after it goes down, so the touch stays a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms is past the 300 ms default double-tap timeout.
        pass(500);
    }

    /** Stops the server and starts it again on an edited copy of the stand-in's data. */
    static SchoolServer restartServer(SchoolServer running, UnaryOperator<String> edit) throws Exception {
        // Stopped first, because the new server takes the same port.
        running.stop();
        Path changed = Files.createTempFile("school", ".json");
        String json = new String(Files.readAllBytes(Paths.get(SchoolServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8);
        Files.write(changed, edit.apply(json).getBytes(StandardCharsets.UTF_8));
        String home = RuntimeEnvironment.getApplication().getString(R.string.url_home);
        SchoolServer server = SchoolServer.start(Integer.parseInt(home.substring(home.indexOf(':') + 1)), changed.toString());
        // Deleted right after start, so the data must already have been read by then.
        Files.delete(changed);
        return server;
    }
}
