package com.pelvevan.sdk.gson;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.objects.MessageBase;
import com.pelvevan.sdk.gson.objects.MessageBigText;
import com.pelvevan.sdk.gson.objects.MessageSimple;
import com.pelvevan.sdk.push.google.messages.IPushMessage;
import com.pelvevan.sdk.push.google.messages.PushMessageBigText;
import com.pelvevan.sdk.push.google.messages.PushMessageSimple;
import com.google.gson.Gson;

/*
 * Parsing of incoming JSON data
 */
public class GsonParser {

	private final static String TAG = "AM_GsonParser";
	/**
	 * getClass(messageBase) defines which subtype of {@link MessageBase}
	 * the incoming JSON has<br>
	 * The result is used for further conversion (MessageBase ->
	 * AnyInheritedFromMessageBaseType)<br>
	 * 
	 * @param messageBase
	 *            - incoming JSON data {@link MessageBase}
	 * @return the subtype class, or null if the type is unknown
	 */
	private static Class<?> getClass(MessageBase messageBase) {
		if (messageBase == null || messageBase.getType() == null)
			return null;

		Class cls = null;
		switch (messageBase.getType()) {
		case simple:
			cls = MessageSimple.class;
			break;
		case bigtext:
			cls = MessageBigText.class;
			break;
		}

		AMLogger.i(TAG, "zClass: " + cls);
		return cls;
	}

	private static IPushMessage getIPushMessage(MessageBase messageBase) {
		IPushMessage pushMessage;
		if (messageBase == null) {
			pushMessage = null;
			AMLogger.e(TAG, "PushMessage is null!");
		} else {
			switch (messageBase.getType()) {
			case simple:
				pushMessage = new PushMessageSimple((MessageSimple) messageBase);
				break;
			case bigtext:
				pushMessage = new PushMessageBigText((MessageBigText) messageBase);
				break;
			default:
				pushMessage = null;
				break;
			}

			AMLogger.i(TAG, "getMessage: " + pushMessage);
		}
		return pushMessage;
	}

	/**
	 * @param json
	 *            - incoming JSON string
	 * @return {@link IPushMessage} of special object
	 */
	public static IPushMessage getMessage(String json) {
		AMLogger.i(TAG, "push json: " + json);
		
		Gson gson = new Gson();
		MessageBase messageBase = gson.fromJson(json, MessageBase.class);

		IPushMessage pushMessage = null;

		if (getClass(messageBase) == null) {
			AMLogger.e(TAG, "zClass is null");
		} else {
			messageBase = (MessageBase) gson.fromJson(json, getClass(messageBase));
			pushMessage = getIPushMessage(messageBase);
		}
		return pushMessage;
	}

}
