/*
 * Drives a push from broadcast to screen under Robolectric. push sends a GCM receive intent and
 * checks that the receiver started GcmMessageHandler. It then runs that service's onHandleIntent
 * on the test thread and waits for a new notification. tap fires that notification's content
 * intent, checks that MainActivity was started and builds it, so tests can inspect the container
 * fragment and the latest dialog. setUp syncs student 1 first, so the stored student name shows in
 * titles and the synced route id ("3" in SyncDataTest) exists for the bus tests to match or differ
 * from.
 */
package com.galrebex.jolly;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push handed to GCMBroadcastReceiver goes through GcmMessageHandler to a notification, whose
 * tap goes through NotificationReceiver to MainActivity. The stop set-up follows a bus place on a
 * changed route.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {
    /**
     * The Robolectric application, used both for the database and to look up the notification
     * manager.
     */
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Reads back what the handler stored, from the same app database the handler writes to.
     */
    DatabaseHandler db = new DatabaseHandler(app);
    /**
     * Year, month and day separated by spaces, the form passed as the "date" extra of each push.
     */
    String today = new SimpleDateFormat("yyyy MM dd").format(new Date());

    /**
     * JUnit runs ServerTest's startServer before this, so the server is up when the sync below
     * makes its requests.
     */
    @Before
    public void setUp() throws Exception {
        // Blocks until the sync's postRun has run, so student 1's name, stops and route are stored
        // before any push.
        Screens.sync("1");
        // Each test starts as if the app were in the background; only the foreground test opens
        // MainActivity, which sets this to true.
        Utils.appInForeground = false;
    }

    /** Hands the push to the receiver and runs the service it starts; gives the newest notification. */
    private Notification push(String... extras) throws Exception {
        // The GCM receive action, so the ordered broadcast below is delivered to the app's
        // receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as name/value pairs after the student id; for example, push("type",
        // "notice", "id", "501") adds type=notice and id=501.
        push.putExtra("student_id", "1");
        for (int i = 0; i < extras.length; i += 2)
            push.putExtra(extras[i], extras[i + 1]);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count before sending lets the wait below tell a new notification from those posted
        // by earlier steps.
        final int before = shadowOf(nm).getAllNotifications().size();
        // The receiver only runs once the main looper is idled on the next line.
        app.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        // Robolectric records the service start instead of running it; the test takes that intent
        // to check its target and run it itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), service.getComponent().getClassName());
        // Building and creating the service does not run its work, so onHandleIntent is called
        // directly with the started intent.
        Robolectric.buildService(GcmMessageHandler.class, service).create().get().onHandleIntent(service);
        // The notification may be posted after background work, so this idles and polls, up to 200
        // rounds of 25 ms.
        TestHost.until(() -> shadowOf(nm).getAllNotifications().size() > before);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The newest notification is the last in the shadow's list.
        return all.get(all.size() - 1);
    }

    /** Taps the notification: its broadcast reaches NotificationReceiver, which opens MainActivity. */
    private MainActivity tap(Notification n) throws Exception {
        // A notice without a link or a message must tap through a broadcast, so
        // NotificationReceiver can pick the screen.
        assertTrue(shadowOf(n.contentIntent).isBroadcast());
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        // NotificationReceiver's startActivity is recorded, not performed; the recorded intent is
        // what MainActivity is built from.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Sets student 1 on the started intent before MainActivity is built with it.
        open.putExtra("student_id", "1");
        // setup runs create, start and resume; idling afterwards lets the dialog MainActivity
        // posts get shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Reads the title view by the appcompat id, so it only works for dialogs built with
     * appcompat's AlertDialog layout.
     */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void noticeIsStoredNotifiedAndOpensTheNoticeBoardWithTheNotice() throws Exception {
        // An empty url gives a broadcast tap; compare the next test, where a url gives a view
        // intent.
        Notification n = push("type", "notice", "id", "501", "title", "Picnic", "content", "Bring lunch",
                "date", today, "url", "");
        // The content title is the notice title, " - ", then the student's name.
        assertEquals("Picnic - Alice Thapa", shadowOf(n).getContentTitle().toString());
        // GetNotices lists the pushed notice first, ahead of the notices stored by the sync.
        assertEquals("Picnic", db.GetNotices("1").get(0).getTitle());

        MainActivity main = tap(n);
        assertEquals(app.getString(R.string.title_notice_board), main.getSupportActionBar().getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoticeBoardFragment);
        assertEquals("Picnic - Alice Thapa", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void noticeWithALinkOpensTheLink() throws Exception {
        Notification n = push("type", "notice", "id", "502", "title", "Results", "content", "Out now",
                "date", today, "url", "https://www.example.org/results");
        // With a url the notification opens it directly as an activity intent, skipping
        // NotificationReceiver.
        assertTrue(shadowOf(n.contentIntent).isActivity());
        Intent view = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/results", view.getDataString());
    }

    @Test
    public void messageIsStoredNotifiedAndShownWithReply() throws Exception {
        // The string message_type "1" is stored as the int type 1, checked at the end of the test.
        Notification n = push("type", "message", "id", "601", "contact", "Greenfield Secondary School",
                "content", "Fees are due", "message_type", "1", "date", today);
        // A message's title is "From: ", the contact, " - ", then the student's name.
        assertEquals("From: Greenfield Secondary School - Alice Thapa", shadowOf(n).getContentTitle().toString());

        MainActivity main = tap(n);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InboxFragment);
        // The tap opens the inbox and shows the message in an AlertDialog whose positive button is
        // Reply.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Message - Alice Thapa", title(dialog));
        assertEquals("Reply", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(1, db.GetAllMessages("1").get(0).getType());
    }

    @Test
    public void messageInTheForegroundRefreshesTheOpenScreen() throws Exception {
        // STOP_NOT_SET false keeps MainActivity from asking for stops; building it marks the app
        // as in the foreground.
        Intent start = new Intent().putExtra("student_id", "1").putExtra("STOP_NOT_SET", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        assertTrue(Utils.appInForeground);
        Notification n = push("type", "message", "id", "602", "contact", "Greenfield Secondary School",
                "content", "Sports day", "message_type", "1", "date", today);
        // In the foreground, the tap switches the already open MainActivity instead of starting a
        // new one.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        // No activity started: the inbox and dialog below are on the activity built at the start.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof InboxFragment);
        assertEquals("Message - Alice Thapa", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void busAtTheChosenStopIsStoredAndNotified() throws Exception {
        // Stops are saved per student under keys ending in the student id; place 12 is the pickup
        // stop and route 3 is the synced route.
        TestHost.prefs().edit().putString("pickup_stop_1", "12").putString("dropoff_stop_1", "13").commit();
        Notification n = push("type", "place", "id", "12", "name", "Kalimati", "date", today,
                "time", "07:45:00", "route_id", "3");
        // The content text is built from the place name and the time extras.
        assertEquals("School bus arrived on Kalimati at 07:45:00", shadowOf(n).getContentText().toString());
        assertEquals("12", db.GetLocations("1").get(0).getId());
        // The tap's intent carries STOP_NOT_SET false, because the route matches.
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("STOP_NOT_SET", false));
    }

    @Test
    public void busOnAChangedRouteAsksForTheStopsAndOpensTheLocation() throws Exception {
        TestHost.prefs().edit().putString("pickup_stop_1", "12").putString("dropoff_stop_1", "13").commit();
        // Route 4 differs from the synced route 3, so the handler clears the saved stops and the
        // notification asks for them again.
        Notification n = push("type", "place", "id", "12", "name", "Kalimati", "date", today,
                "time", "15:10:00", "route_id", "4");
        assertEquals("Alert location not set for Alice Thapa", shadowOf(n).getContentTitle().toString());
        assertFalse(TestHost.prefs().contains("pickup_stop_1"));

        MainActivity main = tap(n);
        AlertDialog pickup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(title(pickup).contains("picking up Alice Thapa"));
        // The pickup dialog comes first; its neutral button saves a stop and brings up the dropoff
        // dialog.
        pickup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dropoff = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(title(dropoff).contains("dropping off Alice Thapa"));
        dropoff.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Both neutral buttons saved stop "11" for student 1, after which MainActivity shows the
        // location screen.
        assertEquals("11", TestHost.prefs().getString("pickup_stop_1", ""));
        assertEquals("11", TestHost.prefs().getString("dropoff_stop_1", ""));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocationFragment);
    }
}
