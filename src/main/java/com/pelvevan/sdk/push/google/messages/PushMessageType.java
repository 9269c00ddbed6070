package com.pelvevan.sdk.push.google.messages;

/**
 * The "type" of a push payload; Gson reads an unknown name as null.
 */
public enum PushMessageType {
    simple,
    bigtext
}
