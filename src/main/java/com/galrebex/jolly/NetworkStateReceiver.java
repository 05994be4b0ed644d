/*
 * On each network broadcast, starts a SyncData run for the current session when a network is
 * available, throttled through one static timestamp shared by every receiver instance.
 */
package com.galrebex.jolly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Set when the class loads, so no sync starts until ten minutes (600000 ms) after that.
     */
    static long lastRun = Calendar.getInstance().getTimeInMillis();


    @Override
    public void onReceive(final Context context, Intent intent) {
        if (Utils.isNetworkAvailable(context)) {
            try {
                long now = Calendar.getInstance().getTimeInMillis();
                // Sync at most once every ten minutes
                if (lastRun + 600000 < now) {
                    new SyncData(context, Utils.SESSION_ID) {
                        @Override
                        public void preRun() {
                        }

                        @Override
                        public void postRun(String student_id) {
                        }
                    }.run();

                    // Updated only after run() returns without throwing, so a failed attempt lets
                    // the next broadcast try again.
                    lastRun = now;
                }
            }catch (Exception e){

            }
        }
    }
}
