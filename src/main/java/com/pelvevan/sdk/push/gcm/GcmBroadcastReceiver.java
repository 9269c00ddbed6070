package com.pelvevan.sdk.push.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelvevan.sdk.general.AMLogger;

/**
 * Receives GCM broadcasts and forwards them to GcmIntentService; WakefulBroadcastReceiver holds a
 * wake lock until that service releases it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "AM_GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());

        AMLogger.i(TAG, "call before startWakefulService");
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        AMLogger.i(TAG, "call after startWakefulService");
        // Marks the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
