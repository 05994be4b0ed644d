package com.galrebex.jolly;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class LandingActivityTest {

    @Test
    public void firstRunRegistersForPushAndShowsTheIntro() throws Exception {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_info).getVisibility());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        Context app = RuntimeEnvironment.getApplication();
        String regId = "EMPTY";
        for (int i = 0; i < 100 && regId.equals("EMPTY"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            regId = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getString("REG_ID", "EMPTY");
        }
        assertTrue(regId.startsWith("reg-"));
    }
}
