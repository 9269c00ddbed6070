/*
 * Turns an incoming push bundle into a push message object by reading the JSON string stored under
 * the "showNotification" key and handing it to GsonParser.
 */
package com.pelvevan.sdk.push.gcm;

import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.GsonParser;
import com.pelvevan.sdk.push.google.messages.IPushMessage;

public class PushMessagesFactory {

    private static final String TAG = "AM_PushMessagesFactory";

    public IPushMessage getPushMessage(final Bundle bundle){
        IPushMessage pushObject = null;

        AMLogger.e(TAG, "this bundle is " + bundle);

        if (bundle != null){

            if (bundle.containsKey("showNotification")){
                String jsonValue = bundle.getString("showNotification");
                AMLogger.e(TAG, "jsonValue: " + jsonValue);
                pushObject = GsonParser.getMessage(jsonValue);
            }else {
                AMLogger.e(TAG, "bundle don't have push-action-notification");
            }
        }

        // Callers must handle null: it is returned for a null bundle, for a bundle without the
        // key, or when the parser itself returns null.
        return pushObject;
    }

}
