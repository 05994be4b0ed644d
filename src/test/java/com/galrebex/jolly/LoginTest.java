/*
 * Drives the access-token login through Robolectric activities. A click on the landing screen's
 * login button starts LoginActivity for a result, and logIn types a token, presses authenticate
 * and waits until the server's answer is handled. The first test passes the login result back to
 * the landing activity, then polls until MainActivity is started and the student is stored. The
 * second test checks that an unknown token leaves the login open without setting an OK result, and
 * that the help button toggles the token field's error.
 */
package com.galrebex.jolly;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in with an access token: LandingActivity's Get started opens LoginActivity, whose
 * SESSION_ID the landing screen syncs before it opens MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    /**
     * Takes the caller's intent, so the first test can pass the exact intent the landing screen
     * started; the returned activity is the one whose result and state the caller asserts.
     */
    private LoginActivity logIn(Intent intent, String token) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.tokenText)).setText(token);
        login.findViewById(R.id.authenticateButton).performClick();
        // The progress dialog closes once the server's answer has been handled.
        TestHost.until(() -> login.isFinishing() || !ShadowDialog.getLatestDialog().isShowing());
        return login;
    }

    @Test
    public void tokenLogsInAndTheLandingScreenSyncsAndOpensMain() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.login_button).performClick();
        final ShadowActivity shadow = shadowOf(landing);
        // startActivityForResult is recorded in both of Robolectric's queues. Draining both means
        // the later peek sees only what the landing screen starts after the result.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertFalse(landing.findViewById(R.id.login_button).isEnabled());

        LoginActivity login = logIn(request.intent, "TOKEN-ALICE-1");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        // The accepted token yields session id "1", which the later checks expect as student_id
        // and as the database key.
        assertEquals("1", result.getStringExtra("SESSION_ID"));

        // Passing the result back runs the landing activity's result handling. Nothing is started
        // right away, so the test polls until an activity is started.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        TestHost.until(() -> shadow.peekNextStartedActivity() != null);
        Intent main = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1", main.getStringExtra("student_id"));
        // The synced student now exists in the local database under the session id.
        assertNotNull(new DatabaseHandler(landing).GetStudent("1"));
    }

    @Test
    public void unknownTokenIsMarkedAndLogsNobodyInAndHelpTogglesTheHint() throws Exception {
        // A bare intent is enough here because no result is passed back to a landing screen.
        LoginActivity login = logIn(new Intent(), "NOT-A-TOKEN");
        assertFalse(login.isFinishing());
        // RESULT_CANCELED is 0, the code an activity has when no result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());

        EditText token = (EditText) login.findViewById(R.id.tokenText);
        assertEquals("Invalid access token", token.getError().toString());
        // The help button is a toggle: the first click clears the field's error and the second
        // click shows it again.
        login.findViewById(R.id.loginHelpButton).performClick();
        assertNull(token.getError());
        login.findViewById(R.id.loginHelpButton).performClick();
        assertNotNull(token.getError());
    }
}
