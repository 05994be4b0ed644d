/*
 * Robolectric shadow whose isGooglePlayServicesAvailable always answers ConnectionResult.SUCCESS,
 * so code that checks for Play Services goes on as if they were installed.
 */
package com.galrebex.jolly;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets the host report Play Services present (Robolectric has none).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
