package com.galrebex.jolly;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galrebex.jolly.Models.Message;
import com.galrebex.jolly.Models.Notice;
import com.galrebex.jolly.Models.School;
import com.galrebex.jolly.Models.Student;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide state shared between screens (the active student's id and what the screens last
 * loaded) and small helpers for logging, toasts, network and push registration.
 */
public class Utils {

    /**
     * Id of the active student. Null until a screen or push sets it; SyncData then falls back to
     * the SESSION_ID stored in the app_name preferences.
     */
    public static String SESSION_ID;

    /**
     * True while MainActivity is resumed; NotificationReceiver then refreshes the open screen
     * instead of starting MainActivity.
     */
    public static boolean appInForeground;

    // Full, unfiltered lists last loaded by the inbox and the notice board
    public static ArrayList<Message> MESSAGES;
    /**
     * Null until a screen first loads them. Being static, they outlive any one screen but not the
     * process.
     */
    public static ArrayList<Notice> NOTICES;

    // School and student last loaded by the student and school screens
    public static School SCHOOL;
    public static Student STUDENT;

    /**
     * Thrown when the server did not take a message, so the sender can show the not-sent toast.
     */
    public static class MessageNotSentException extends Exception {
        public MessageNotSentException(String message) {
            super(message);
        }
    }

    /**
     * Logs at info level, tagged with the simple name of the given class.
     */
    public static void showLog(Class<?> c, String message) {
        Log.i(c.getSimpleName(), message);
    }

    public static void showToast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper, normally the main thread, so it cannot be
        // called from doInBackground.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs the ACCESS_NETWORK_STATE permission. Null means there is no default network.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any other result, such as an update being required, counts as not available.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /**
     * True once a push registration id is stored as REG_ID in the app_name preferences; "EMPTY"
     * stands for none, as in SyncData.
     */
    public static boolean GCMRegistered(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // A stored id whose text is "EMPTY" also reads as not registered.
        return !sp.getString("REG_ID", "EMPTY").equals("EMPTY");
    }

    /**
     * Registers this device for push in the background and stores the id it gets as REG_ID in the
     * app_name preferences. A failed registration stores nothing, so the next start tries again.
     */
    public static void RegisterGCM(Context context) {
        // The application context is held instead of the caller's, so the background task keeps no
        // activity alive after it closes.
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // register blocks until the push service answers, which is why it runs in
                    // doInBackground.
                    String regId = GoogleCloudMessaging.getInstance(appContext)
                            .register(appContext.getString(R.string.gcm_sender_id));
                    // apply writes to disk asynchronously, and the value is readable from the
                    // preferences at once.
                    appContext.getSharedPreferences(appContext.getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putString("REG_ID", regId).apply();
                    showLog(Utils.class, "GCM registered: " + regId);
                } catch (Exception e) {
                    showLog(Utils.class, "GCM registration failed: " + e.toString());
                }
                return null;
            }
        }.execute();
    }

    /**
     * The map as JSON object text, e.g. {"class":"5","Phone Number":"98, 01"}; GetMapFromString
     * gives back the same keys and values whatever characters they hold.
     */
    public static String GetStringFromMap(HashMap<String, String> map) {
        return new JSONObject(map).toString();
    }

    /**
     * The inverse of GetStringFromMap. Text that is not a JSON object gives an empty map.
     */
    public static HashMap<String, String> GetMapFromString(String string) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(string);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A failure part way still returns the entries read before it.
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            showLog(Utils.class, e.toString());
        }
        return map;
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and lower-cases the rest,
     * e.g. "roll" gives "Roll" and "blood GROUP" gives "Blood Group".
     */
    public static String toTitleCase(String text) {
        // text must not be null. Runs of whitespace are kept as they are.
        StringBuilder titleCase = new StringBuilder(text.length());
        boolean nextTitleCase = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                nextTitleCase = true;
                titleCase.append(c);
            } else if (nextTitleCase) {
                // toTitleCase rather than toUpperCase, so a digraph character gets its title form,
                // e.g. 'ǆ' gives 'ǅ'.
                titleCase.append(Character.toTitleCase(c));
                nextTitleCase = false;
            } else {
                titleCase.append(Character.toLowerCase(c));
            }
        }
        return titleCase.toString();
    }

    /**
     * Converts density-independent pixels to pixels for the screen of the given context.
     */
    public static float dpToPixel(Context context, float dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px. The result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
