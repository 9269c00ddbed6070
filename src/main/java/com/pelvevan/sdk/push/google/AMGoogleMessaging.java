/*
 * Obtains a GCM registration id for one sender id and passes it to an optional completion
 * callback. start() reuses an id already kept by GCMUtils when there is one; otherwise it runs
 * AsyncRegistration in the background, stores the new id through GCMUtils and then forwards it.
 * When a stored id is reused the callback runs synchronously inside start(), so setCompletion must
 * be called before start() for the caller to hear about it. If the Play Services check fails,
 * nothing is registered and no callback runs.
 */
package com.pelvevan.sdk.push.google;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.push.GCMUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class AMGoogleMessaging {
    private static final String TAG = "AM_AMGoogleMessaging";
    private String senderId;
    private GoogleCloudMessaging googleCloudMessaging;
    private String registrationId;
    private RegistrationCompletion completion;

    public AMGoogleMessaging(String senderId){
        this.senderId = senderId;
    }

    private void finishCompletion(String regId){
        if (this.completion != null){
            this.completion.success(regId);
        }
    }

    public void setCompletion(RegistrationCompletion completion) {
        this.completion = completion;
    }

    public void start(){

        googleCloudMessaging = GoogleCloudMessaging.getInstance(GCMUtils.getInstance().getContext());

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (GCMUtils.getInstance().checkPlayServices()) {

            registrationId = GCMUtils.getInstance().getRegistrationId();

            // An empty stored id means the device has not registered yet, so a network
            // registration is started; a non-empty id is reported straight away.
            if (registrationId.isEmpty()) {

                // This inner callback is separate from the caller's completion field. It persists
                // the id first, so later start() calls skip registration, and then passes the id
                // on. On failure only a log entry is written, and the caller's callback is never
                // invoked.
                RegistrationCompletion completion = new RegistrationCompletion() {
                    @Override
                    public void success(String regId) {
                        AMLogger.e(TAG, "Registration with success: " + regId);

                        // Persist the regID - no need to register again.
                        GCMUtils.getInstance().storeRegistrationId(regId);

                        finishCompletion(regId);
                    }

                    @Override
                    public void failed() {
                        AMLogger.e(TAG, "Registration with error");
                    }
                };
                AsyncRegistration asyncRegistration = new AsyncRegistration(googleCloudMessaging, senderId);
                asyncRegistration.setCompletion(completion);
                asyncRegistration.execute();


            } else {
                AMLogger.e(TAG, "REG_ID: " + registrationId);
                finishCompletion(registrationId);
            }
        }
    }
}
