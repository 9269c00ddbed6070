/*
 * Carries a push payload's type and message_id as read from its JSON; message_id stays 0 when
 * absent.
 */
package com.pelvevan.sdk.gson.objects;

import com.pelvevan.sdk.push.google.messages.PushMessageType;

public class MessageBase {

	private PushMessageType type;
	private int message_id;

	public PushMessageType getType() {
		return type;
	}

	public int getMessageId() {
		return message_id;
	}

}
