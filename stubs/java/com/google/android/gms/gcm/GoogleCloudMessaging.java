// Stand-in for Google Play services' GoogleCloudMessaging (no registry serves it): written from
// the app's callers (GcmMessageHandler takes the instance; Utils registers from a background
// thread). There is no push service here: register hands back a registration id made on the
// device, the same one for every call in this process, and pushes arrive only as intents that
// something hands to GCMBroadcastReceiver.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private String registrationId;

    private GoogleCloudMessaging() {
    }

    /** The one instance of this process. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Registers this device for the given sender ids and returns its registration id. The first
     * call makes a new id; later calls return the same one. Throws IOException when no sender id
     * is given, since there is nobody to register with.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("Empty sender id");
            }
        }
        if (registrationId == null) {
            // The id is made on the device and sent nowhere; Play services' register asks the GCM
            // servers for it and blocks until they answer.
            registrationId = "reg-" + UUID.randomUUID().toString();
        }
        return registrationId;
    }
}
