package com.galrebex.jolly;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

/**
 * The application under Robolectric, new for each test. An activity's resources here load
 * framework drawables by class through the JVM's own class loader, so the first ProgressDialog
 * shown from an activity fails to inflate its spinner; one ProgressBar made from the application's
 * resources first puts that drawable in the shared cache. Robolectric resets the framework's
 * static state between tests but not the support library's: each test gets its own
 * LocalBroadcastManager, so screens of earlier tests receive none of its broadcasts.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Made only for its side effect on the drawable cache. The object is not kept.
        new ProgressBar(this);
        try {
            // The name must match the support library's private field. If it is renamed, every
            // test fails at startup with IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // A static field, so the target object is null.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
