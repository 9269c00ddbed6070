/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served, and Google's push service
 * can't be had here): register() makes the registration token on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Blocking, as the real call is. The token names the sender and this app, and is new on every
     * registration.
     */
    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty())
            throw new IOException("INVALID_SENDER");
        return senderId + ":" + context.getPackageName() + ":" + UUID.randomUUID();
    }
}
