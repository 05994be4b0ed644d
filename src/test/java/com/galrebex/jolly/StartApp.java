/*
 * Runs the app under Robolectric on a fixed phone-sized screen, with native graphics so views draw
 * into real bitmaps. start launches LandingActivity as the launcher would. follow then takes each
 * activity the previous one started, builds it and saves its screens until none is started. When
 * landing starts nothing and a token is given, it clicks login, types the token and authenticates.
 * It then waits until login finishes or a request was sent and the dialog closed, and passes
 * login's result back to landing. Each picture file is numbered from one counter.
 */
package com.galrebex.jolly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command, not a test: starts the school server stand-in and LandingActivity as
 * the launcher would, follows the activities it opens (typing -Dtoken=... into LoginActivity when
 * given) and saves a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Counts saved pictures; the number prefixes each file name, so the files sort in the order
     * taken.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        SchoolServer server = TestHost.startServer();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity landing = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
            save(landing);
            // The token comes from -Dtoken; an empty value skips the login steps.
            String token = System.getProperty("token", "");
            Activity next = follow(landing);
            if (next == null && !token.isEmpty()) {
                landing.findViewById(R.id.login_button).performClick();
                // The login button started LoginActivity from landing; follow builds it and
                // returns it.
                final LoginActivity login = (LoginActivity) follow(landing);
                ((EditText) login.findViewById(R.id.tokenText)).setText(token);
                save(login);
                login.findViewById(R.id.authenticateButton).performClick();
                // Stops waiting either when login finishes, or once the server got a request and
                // the latest dialog is no longer showing.
                TestHost.until(() -> login.isFinishing() || server.requests().size() > 0 && settled());
                // Only a finished login has a result to hand back; it is delivered to landing,
                // which may then start the next activity.
                if (login.isFinishing())
                    shadowOf(landing).receiveResult(new Intent(landing, LoginActivity.class),
                            shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
                next = follow(landing);
            }
            // Follows the chain until an activity starts nothing.
            while (next != null)
                next = follow(next);
        } finally {
            server.stop();
        }
    }

    /** Opens, shows and saves the activity that the given one started, once its work has settled. */
    private Activity follow(Activity from) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        // Waits up to 80 rounds of looper idling and 50 ms sleep, about 4 seconds, for background
        // work to start the next activity.
        for (int i = 0; i < 80 && shadow.peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Intent intent = shadow.getNextStartedActivity();
        // Ends the chain when nothing was started or the intent names no component, as with an
        // implicit view intent.
        if (intent == null || intent.getComponent() == null) return null;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        save(activity);
        return activity;
    }

    private boolean settled() {
        ShadowLooper.idleMainLooper();
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    /** Saves the activity's screen, and the dialog over it when one is showing (its own window). */
    private void save(Activity activity) throws Exception {
        // Gives 20 rounds of 100 ms looper time plus a real 50 ms sleep, so background loads and
        // posted work end before drawing.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog draws in its own window, not in the activity's decor view, so it is saved as a
        // second picture.
        if (dialog != null && dialog.isShowing())
            save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
    }

    private void save(View root, String name) throws Exception {
        // Uses the laid-out size of the view; the save on the next line paints the whole view into
        // this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The counter is increased first, so the first picture is named "1-" followed by the
        // activity name.
        File file = new File(dir, (++screens) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file);
    }
}
