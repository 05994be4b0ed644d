/*
 * Checks LandingActivity's first start: the intro and an enabled login button are visible, and the
 * push registration done in the background eventually stores a REG_ID starting with "reg-", which
 * TestHost.until polls for.
 */
package com.galrebex.jolly;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Test
    public void firstRunRegistersForPushAndShowsTheIntro() throws Exception {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_info).getVisibility());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        TestHost.until(() -> TestHost.prefs().getString("REG_ID", "EMPTY").startsWith("reg-"));
    }
}
