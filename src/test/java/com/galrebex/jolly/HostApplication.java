package com.galrebex.jolly;

import android.app.Application;
import android.widget.ProgressBar;

/**
 * The application under Robolectric. An activity's resources here load framework drawables by
 * class through the JVM's own class loader, so the first ProgressDialog shown from an activity
 * fails to inflate its spinner; one ProgressBar made from the application's resources first puts
 * that drawable in the shared cache.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new ProgressBar(this);
    }
}
