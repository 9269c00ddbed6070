/*
 * Registers the device for push through Google messaging and reports the resulting token to the
 * push server over JSON-RPC. The singleton's constructor binds GCMUtils to the SDK context and
 * runs its manifest checks. startSession stores the app id, API key and options, then starts
 * registration. Its success callback saves the token and sends it on a background thread, with
 * device, language, version and time zone data. startTestSession instead broadcasts a local intent
 * shaped like a received push.
 */
package com.pelvevan.sdk.push;

import android.content.Intent;
import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.RegistrationJsonRpcMethod;
import com.pelvevan.sdk.push.google.AMGoogleMessaging;
import com.pelvevan.sdk.push.google.RegistrationCompletion;
import com.pelvevan.sdk.push.google.messages.PushMessageType;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService {
    private final static String TAG = "AM_PushService";
    private static volatile PushService instance;
    @SuppressWarnings("unused")
    private String currentLanguage;
    private boolean testServerUrl;
    private String apiKey;
    private String appId;
    private String token;
    private Map<String, String> options;

    /**
     * If verify throws here, instance stays null, so the next getInstance call tries construction
     * again.
     */
    private PushService() {
        GCMUtils.getInstance().setContext(PelveVanSdk.getContext());
        GCMUtils.getInstance().verify();
    }

    public static PushService getInstance() {
        if (instance == null) {
            synchronized (PushService.class) {
                if (instance == null) {
                    instance = new PushService();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the payload broadcast by startTestSession; the message_id is the number the caller
     * passed as a notification id.
     */
    private String getJsonString(int messageId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", PushMessageType.simple);
        jsonObject.put("title", null);
        jsonObject.put("message", "Test message for empty");
        jsonObject.put("app_id", null);
        jsonObject.put("message_id", messageId);
        return jsonObject.toString();
    }

    /**
     * The request does network I/O, so it runs off the calling thread; each call starts its own
     * new thread.
     */
    private void updateToken() {

        new Thread(new Runnable() {
            public void run() {
                PushService.this.updateTokenForServer();
            }
        }).start();
    }

    private void updateTokenForServer() {
        // Name and offset both come from the default zone, with the offset taken for the current
        // instant including daylight time; a zone two hours ahead of UTC gives 7200000 ms, sent as
        // 7200.
        String timezone_name = TimeZone.getDefault().getID();
        // UTC offset in seconds
        int timezone_offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;

        String langCode = PelveVanSdk.getLanguageCode();
        String uuid = AMUtils.getInstance().getUUID();
        // Read when the thread runs; the registration callback sets it just before starting that
        // thread.
        String deviceToken = this.token;
        String version = AMUtils.getInstance().getAppVersionName();
        // The test flag is sent as the string "1" or "0".
        String isTestDevice = "0";
        if (AMUtils.getInstance().isTestDevice()) {
            isTestDevice = "1";
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", uuid);
        params.put("test", isTestDevice);
        params.put("token", deviceToken);
        params.put("sdk_version", "0.0.4");
        params.put("app_version", version);
        params.put("lang_code", langCode);
        params.put("timezone_name", timezone_name);
        params.put("timezone_offset", String.valueOf(timezone_offset));
        // The request options start from the options the caller gave startSession.
        Map<String, String> options = this.options == null
                ? new HashMap<String, String>() : new HashMap<String, String>(this.options);
        // These puts act on the copy, so the caller's map stays unchanged; they overwrite any
        // caller entries under the same keys.
        options.put("kAMJsonRpcRequestParameterApiKey", this.apiKey);
        options.put("kAMJsonRpcRequestParameterAppIdKey", this.appId);

        RegistrationJsonRpcMethod method = new RegistrationJsonRpcMethod(params);
        JsonRpcRequest request = new JsonRpcRequest(method);
        String serverUrl = "https://ads.push-vendor.example/api/jsonrpc/v1";
        // The flag is read only when the token is sent, so setTestServerUrl must be called before
        // registration succeeds to take effect.
        if (testServerUrl) {
            serverUrl = "https://test.ads.push-vendor.example/api/jsonrpc/v1";
        }
        try {
            // This runs on the background thread, so an IOException is printed there and nothing
            // reaches the code that started the session.
            request.startUrlWithOptions(serverUrl, options);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public void setTestServerUrl(boolean testServerUrl) {
        this.testServerUrl = testServerUrl;
    }

    /**
     * Passes null options, which updateTokenForServer treats as an empty map.
     */
    public void startSession(String appId, String apiKey, String senderId) {
        startSession(appId, apiKey, senderId, null);
    }

    public void startSession(String appId, String apiKey, String senderId,
                             Map<String, String> options) {
        // The context checked here was set on GCMUtils by the constructor; empty strings throw
        // NullPointerException the same way null does.
        if (GCMUtils.getInstance().getContext() == null)
            throw new NullPointerException("Context is NULL");
        if (appId == null || appId.isEmpty())
            throw new NullPointerException("APP-ID is null");
        if (apiKey == null || apiKey.isEmpty())
            throw new NullPointerException("API-KEY is null");
        if (senderId == null || senderId.isEmpty())
            throw new NullPointerException("SENDER-ID is null");

        this.appId = appId;
        this.apiKey = apiKey;
        this.options = options;

        // The fields above are set before registration starts, so the success callback's server
        // update sees them; each call creates a new messaging instance.
        AMGoogleMessaging messaging = new AMGoogleMessaging(senderId);
        messaging.setCompletion(new RegistrationCompletion() {
            public void success(String registrationId) {
                PushService.this.token = registrationId;
                PushService.this.updateToken();
                AMLogger.e(TAG, "success registration for Google.");
            }

            public void failed() {
                AMLogger.e(TAG, "failed registration for Google");
            }
        });
        messaging.start();

    }

    public void startSessionWithSenderId(String senderId) {
        // Uses the app id and API key configured on PelveVanSdk.
        startSession(PelveVanSdk.getAppId(), PelveVanSdk.getApiKey(), senderId);
    }

    /**
     * Broadcasts the Google receive action with the JSON under the showNotification extra, so
     * receivers registered for that action get it as they would a push; the broadcast uses the
     * context GCMUtils holds. If the JSON cannot be built, the intent goes out without that extra.
     */
    public void startTestSession(int notificationId) {
        Intent intent = new Intent(
                "com.google.android.c2dm.intent.RECEIVE");
        Bundle bundle = new Bundle();
        try {
            bundle.putString("showNotification", getJsonString(notificationId));
        } catch (JSONException e) {
        }
        intent.putExtras(bundle);
        GCMUtils.getInstance().getContext()
                .sendBroadcast(intent);
    }

}
