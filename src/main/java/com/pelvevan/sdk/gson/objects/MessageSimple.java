/*
 * Push payload with a title and message, filled in by Gson from incoming JSON.
 */
package com.pelvevan.sdk.gson.objects;

public class MessageSimple extends MessageBase {

	private String message;
	private String title;

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

}
