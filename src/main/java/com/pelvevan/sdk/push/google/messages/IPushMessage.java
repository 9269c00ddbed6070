package com.pelvevan.sdk.push.google.messages;

import android.content.Context;

public interface IPushMessage {

    PushMessageType getType();

    /**
     * Shows the push as a notification.
     */
    void process(Context context);
}
