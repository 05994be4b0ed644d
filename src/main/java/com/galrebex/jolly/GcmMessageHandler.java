/*
 * Handles each incoming push message in a background intent service, branching on its type extra:
 * notice, message or place. For each type, it looks up the student named in student_id and makes
 * that student the active session, both in memory and in shared preferences. It then stores the
 * item in the local database and builds a notification that vibrates and plays the default sound.
 * Notices and messages are posted at once. Place updates are checked against the student's route,
 * stop and today's date, may send a local broadcast, and are posted only after a SyncData run for
 * that student.
 */
package com.galrebex.jolly;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galrebex.jolly.Models.Location;
import com.galrebex.jolly.Models.Message;
import com.galrebex.jolly.Models.Notice;
import com.galrebex.jolly.Models.Student;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GcmMessageHandler extends IntentService {

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging.getInstance(this);
        Log.i("GCM Message", "GCM Message received");

        try {
            DatabaseHandler DB = new DatabaseHandler(GcmMessageHandler.this);
            // A missing student_id looks up the empty string. An unknown student ends handling
            // through the exception below, so nothing is stored or shown.
            Student Student = DB.GetStudent(extras.getString("student_id", ""));

            String gcmMessageType = extras.getString("type", "");

            Log.i("GCM Message", gcmMessageType);
            Log.i("Student id", extras.getString("student_id", ""));

            if (Student == null) {
                throw new Exception("Bad student id");
            }

            // The cast to int keeps the low 32 bits of the clock, and the mask keeps the low 28,
            // giving a non-negative value up to 268435455. Used as a request code, it means a new
            // notice or message PendingIntent rarely matches an earlier one, which with flag 0
            // would be reused with its old extras.
            int id = (int) System.currentTimeMillis()  & 0xFFFFFFF;
            switch (gcmMessageType) {
                case "notice":
                    String notice_id = extras.getString("id");
                    String student_id = extras.getString("student_id");
                    String notice_title = extras.getString("title");
                    String notice_content = extras.getString("content");
                    String notice_date = extras.getString("date");
                    String notice_link = extras.getString("url", "");

                    Intent NoticeIntent;

                    Log.i("Database", "Student id " + student_id);

                    String StudentName = Student.getName();

                    // Without a link, tapping the notice broadcasts a copy of the push intent,
                    // extras included, to NotificationReceiver with action notices. With a link,
                    // tapping opens it in whatever activity handles viewing it.
                    if(notice_link.isEmpty()) {
                        NoticeIntent = new Intent(intent);
                        NoticeIntent.setClass(GcmMessageHandler.this, NotificationReceiver.class);
                        NoticeIntent.setAction("notices");
                    }
                    else {
                        NoticeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notice_link));
                    }

                    Log.i("Notice", "Student " + student_id);
                    // The PendingIntent kind must match the intent: a broadcast for the receiver,
                    // or an activity start for the link.
                    PendingIntent contentIntent = notice_link.isEmpty()
                            ? PendingIntent.getBroadcast(this, id, NoticeIntent, 0)
                            : PendingIntent.getActivity(this, id, NoticeIntent, 0);
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder mBuilder;

                    // The push switches the active account to its own student, in memory and in
                    // stored preferences, before the counts below are read for that session.
                    Utils.SESSION_ID = student_id;
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putString("SESSION_ID", Utils.SESSION_ID).apply();

                    mBuilder = new NotificationCompat.Builder(GcmMessageHandler.this);
                    mBuilder.setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.ic_icon_small)
                            .setTicker("Notice for " + StudentName)
                            .setAutoCancel(true)
                            .setContentTitle(notice_title + " - " + StudentName)
                            .setContentText(notice_content);
                    Notification n = mBuilder.build();

                    // OR-ing the flags adds vibration and the default sound to whatever defaults
                    // the builder already set.
                    n.defaults |= Notification.DEFAULT_VIBRATE;
                    n.defaults |= Notification.DEFAULT_SOUND;

                    Notice notice = new Notice(notice_id, student_id, notice_title, notice_content, notice_date, notice_link, false);

                    DB.InsertNotice(notice);
                    // Counted after the insert, so the new notice is included. For example, counts
                    // of 3 notices and 2 messages give notification id 6.
                    int noticeNotificationID = DB.GetTotalNotices(Utils.SESSION_ID) + DB.GetTotalMessages(Utils.SESSION_ID) + 1;
                    Log.i("notice_id", String.valueOf(noticeNotificationID));
                    nm.notify(noticeNotificationID, n);
                    break;
                case "message":
                    String message_id = extras.getString("id");
                    student_id = extras.getString("student_id");
                    String contact_detail = extras.getString("contact");
                    String message_content = extras.getString("content");
                    String message_type = extras.getString("message_type");
                    String message_date = extras.getString("date");
                    String message_title;

                    Log.i("Database", "Student id " + student_id);

                    // message_type must be a decimal integer. Otherwise parsing throws, the catch
                    // below logs it, and nothing is stored or shown. Message.RECEIVED gives a From
                    // title, and any other value gives a To title.
                    if(Integer.parseInt(message_type) == Message.RECEIVED)
                        message_title = "From: " + contact_detail;
                    else
                        message_title = "To: " + contact_detail;

                    StudentName = Student.getName();

                    // Message notifications carry a copy of the push intent to
                    // NotificationReceiver with action messages.
                    Intent MessageIntent = new Intent(intent);
                    MessageIntent.setClass(GcmMessageHandler.this, NotificationReceiver.class);
                    MessageIntent.setAction("messages");

                    contentIntent = PendingIntent.getBroadcast(this, id, MessageIntent, 0);
                    nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Utils.SESSION_ID = student_id;
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putString("SESSION_ID", Utils.SESSION_ID).apply();

                    mBuilder = new NotificationCompat.Builder(GcmMessageHandler.this);
                    mBuilder.setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.ic_icon_small)
                            .setTicker("Message for " + StudentName)
                            .setAutoCancel(true)
                            .setContentTitle(message_title + " - " + StudentName)
                            .setContentText(message_content);
                    n = mBuilder.build();

                    n.defaults |= Notification.DEFAULT_VIBRATE;
                    n.defaults |= Notification.DEFAULT_SOUND;

                    Message message = new Message(message_id, student_id, contact_detail, message_content, Integer.parseInt(message_type), message_date, false);

                    DB.InsertMessage(message);
                    // Uses the same numbering as notices, counted after the message is inserted.
                    int messageNotificationID = DB.GetTotalNotices(Utils.SESSION_ID) + DB.GetTotalMessages(Utils.SESSION_ID) + 1;
                    Log.i("notice_id", String.valueOf(messageNotificationID));
                    nm.notify(messageNotificationID, n);
                    break;
                case "place":
                    String loc_id = extras.getString("id");
                    student_id = extras.getString("student_id");
                    String date = extras.getString("date");
                    String time = extras.getString("time");
                    String location = extras.getString("name");

                    // Place pushes carry no coordinates, so the stored location gets an empty
                    // latitude and longitude.
                    String latitude = "";
                    String longitude = "";
                    String route_id = extras.getString("route_id");

                    StudentName = Student.getName();

                    MessageIntent = new Intent(intent);
                    MessageIntent.setClass(GcmMessageHandler.this, NotificationReceiver.class);
                    MessageIntent.setAction("location");

                    nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Utils.SESSION_ID = student_id;
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putString("SESSION_ID", Utils.SESSION_ID).apply();

                    mBuilder = new NotificationCompat.Builder(GcmMessageHandler.this);

                    Log.i("Database", "Student id " + student_id);
                    Log.i("Database", "Location " + location);
                    Log.i("Database", "Date " + date);
                    Log.i("Database", "Time " + time);

                    SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
                    // Stop ids are stored per student under pickup_stop_ and dropoff_stop_ keys.
                    // The lookup returns an empty string when a key is absent.
                    String PickupStopID = sp.getString("pickup_stop_" + student_id, "");
                    String DropoffStopID = sp.getString("dropoff_stop_" + student_id, "");
                    String StopID = "";

                    // The time extra must be in 24-hour HH:mm:ss form. Anything else throws a
                    // ParseException that ends handling through the catch.
                    SimpleDateFormat time_response_sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    Date NoonTime = time_response_sdf.parse("12:00:00");
                    Date arrivalTime = time_response_sdf.parse(time);

                    // Arrivals before noon count as pickups and the rest as drop-offs. For
                    // example, 07:45:00 uses the pickup stop, while 12:00:00 is not before noon
                    // and uses the drop-off stop.
                    if(arrivalTime.before(NoonTime)) {
                        //pickup
                        StopID = PickupStopID;
                    } else {
                        //dropoff
                        StopID = DropoffStopID;
                    }

                    mBuilder.setSmallIcon(R.drawable.ic_icon_small);
                    mBuilder.setAutoCancel(true);

                    String StudentRouteID = DB.GetRouteID(student_id);
                    boolean isReset = false;

                    // A normal arrival needs the push's route to match the student's stored route
                    // and a stop to be set for this half of the day. If either check fails, the
                    // update is marked as a reset.
                    if (route_id.equals(StudentRouteID)) {
                        if (!StopID.isEmpty()) {
                            // The push date must equal today's date formatted as a four-digit
                            // year, a two-digit month and a two-digit day separated by spaces. A
                            // stale or differently formatted date leaves the switch with nothing
                            // stored, broadcast or posted.
                            SimpleDateFormat response_sdf = new SimpleDateFormat("yyyy MM dd");
                            String s_today_date = response_sdf.format(Calendar.getInstance().getTime());

                            if (!s_today_date.equals(date)) {
                                break;
                            }

                            String content_text = "School bus arrived on " + location + " at " + time;

                            mBuilder.setTicker("School bus for " + StudentName)
                                    .setContentTitle("School bus for " + StudentName)
                                    .setContentText(content_text);

                            // The arrival is stored, and a local broadcast with action location
                            // goes to in-app receivers, whether or not a notification follows.
                            DB.InsertLocation(new Location(loc_id, student_id, location, latitude, longitude, date, time));

                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(GcmMessageHandler.this);
                            localBroadcastManager.sendBroadcast(MessageIntent);
                        } else {
                            isReset = true;
                        }
                    } else {
                        isReset = true;
                    }

                    // On reset, the student's stop is removed from the database and the broadcast
                    // intent is flagged with STOP_NOT_SET.
                    if(isReset) {
                        MessageIntent.putExtra("STOP_NOT_SET", true);

                        DB.RemoveStopID(student_id);

                        String content_text = "Please set a stop for alert for " + StudentName;

                        mBuilder.setTicker("Alert location not set")
                                .setContentText(content_text)
                                .setContentTitle("Alert location not set for " + StudentName);

                        Log.i("Location", "New route received for  " + StudentName);
                    }

                    // Request code 0 with FLAG_UPDATE_CURRENT means every place notification
                    // shares one PendingIntent, whose extras are replaced by those of the latest
                    // push.
                    contentIntent = PendingIntent.getBroadcast(this, 0, MessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(contentIntent);

                    Log.i("Database", "Student id " + student_id);
                    Log.i("Database", "Location " + location);

                    n = mBuilder.build();

                    n.defaults |= Notification.DEFAULT_VIBRATE;
                    n.defaults |= Notification.DEFAULT_SOUND;

                    // Computed here but used only inside postRun. It is final so that the
                    // anonymous SyncData can capture it.
                    final int placeNotificationID = DB.GetTotalNotices(Utils.SESSION_ID) + DB.GetTotalMessages(Utils.SESSION_ID) + 1;

                    // A normal arrival is posted only when the stored stop id equals the push's
                    // location id, while a reset is always posted. The ids are offset from the
                    // base: with counts of 3 and 2 the base is 6, so an arrival posts as 7 and a
                    // reset as 8.
                    if(StopID.equals(loc_id) || isReset) {
                        final boolean isError = isReset;
                        final NotificationManager placeManager = nm;
                        final Notification placeNotification = n;
                        // The notification is posted from postRun, after the sync for this
                        // student. preRun does nothing.
                        new SyncData(GcmMessageHandler.this, student_id) {
                            @Override
                            public void preRun() {

                            }
                            @Override
                            public void postRun(String student_id) {
                                Log.i("notice_id", String.valueOf(placeNotificationID));
                                placeManager.notify((isError) ? placeNotificationID + 2 : placeNotificationID + 1, placeNotification);
                            }
                        }.run();
                    }

                    Log.i("Location", "GCM Stop received for " + StudentName);

                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // Any failure, such as a bad student id, a parse error or a bad message type, is only
            // logged here with the push type. There is no retry.
            e.printStackTrace();
            Log.e("GCM Message Error", extras.getString("type"));
        }
        // Placed after the try, so the wakeful intent is completed both on success and on every
        // caught failure.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
