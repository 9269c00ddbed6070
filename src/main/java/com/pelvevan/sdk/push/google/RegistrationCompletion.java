/*
 * Callback for a registration attempt: success with the registration id, or failed.
 */
package com.pelvevan.sdk.push.google;

public interface RegistrationCompletion {

    void success(String registrationId);

    void failed();
}
