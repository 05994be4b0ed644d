package com.galrebex.jolly;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands each one to GcmMessageHandler while holding a wake lock;
 * GcmMessageHandler releases it through completeWakefulIntent once the push is handled.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The push's extras travel on to the service in the same intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        // The wake lock is taken before the service starts, so the device stays awake until
        // GcmMessageHandler has run.
        startWakefulService(context, intent.setComponent(comp));
        // Marks an ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
