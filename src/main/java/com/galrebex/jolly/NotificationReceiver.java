package com.galrebex.jolly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/*
 * Forwards the received intent as a local broadcast while the app is in the foreground,
 * otherwise opens MainActivity with it.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NotificationReceiver","Signal received");
        // This flag decides whether the intent stays in-process as a local broadcast or starts an
        // activity.
        if(Utils.appInForeground) {
            Log.i("NotificationReceiver", "App in foreground. Sending broadcast");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        else{
            // The incoming intent is retargeted and reused, so its action and extras reach
            // MainActivity.
            intent.setClass(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK
            // replaces any existing task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_FROM_BACKGROUND);
            Log.i("NotificationReceiver", "App in background. Starting activity");
            context.startActivity(intent);
        }

    }
}
