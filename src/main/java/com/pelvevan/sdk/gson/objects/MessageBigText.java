/*
 * Simple push payload plus a big title and big message, filled in by Gson.
 */
package com.pelvevan.sdk.gson.objects;

public class MessageBigText extends MessageSimple {

	private String big_message;
	private String big_title;

	public String getBigMessage() {
		return big_message;
	}

	public String getBigTitle() {
		return big_title;
	}

}
