/*
 * Runs the blocking GCM register call for a sender id off the main thread and reports the outcome
 * to a RegistrationCompletion on the main thread. doInBackground returns the id or null, and
 * onPostExecute treats null or empty as failed() and any other value as success().
 */
package com.pelvevan.sdk.push.google;

import android.os.AsyncTask;

import com.pelvevan.sdk.general.AMLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class AsyncRegistration extends AsyncTask<Void, Void, String>{

    private static final String TAG = "AM_AsyncRegistration";
    private String senderId;
    private GoogleCloudMessaging googleCloudMessaging;
    private RegistrationCompletion completion;

    public AsyncRegistration(GoogleCloudMessaging googleCloudMessaging, String senderId) {
        this.senderId = senderId;
        this.googleCloudMessaging = googleCloudMessaging;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Null stays the result if the GCM instance is missing or register throws an IOException,
        // and onPostExecute then reports a failure.
        String regId = null;

        if (googleCloudMessaging == null){
            AMLogger.e(TAG, "GoogleCloudMessaging is null");
        }else {
            try {
                regId = googleCloudMessaging.register(senderId);
            } catch (IOException ex) {
                AMLogger.e(TAG, "error: " + ex.getMessage());
            }
        }

        return regId;
    }

    @Override
    protected void onPostExecute(String regId) {

        // With no completion set, the result is dropped without any callback.
        if (this.completion != null){
            if (regId != null && !regId.isEmpty()){
                completion.success(regId);
            }else {
                completion.failed();
            }
            super.onPostExecute(regId);
        }
    }

    public void setCompletion(RegistrationCompletion completion) {
        this.completion = completion;
    }
}
