package com.pelvevan.sdk.push.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.push.GCMUtils;
import com.pelvevan.sdk.push.google.messages.IPushMessage;

/**
 * Turns the push that GcmBroadcastReceiver hands on into a notification, then releases its wake
 * lock.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "AM_GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A push can start the process before the app has set up PushService.
        if (GCMUtils.getInstance().getContext() == null) {
            GCMUtils.getInstance().setContext(getApplicationContext());
            GCMUtils.getInstance().verify();
        }

        IPushMessage pushMessage = new PushMessagesFactory().getPushMessage(intent.getExtras());
        if (pushMessage == null) {
            AMLogger.e(TAG, "push message is null");
        } else {
            pushMessage.process(this);
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
