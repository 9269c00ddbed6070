/*
 * A static facade over one lazily created instance that holds the app id and API key and reports
 * an install once per device. Most getters delegate to the AMUtils singleton, which needs a
 * context from setContext first. configure stores the credentials and starts a thread that runs
 * track. track reads a preferences flag, gathers device identifiers into request parameters and
 * sends a JSON-RPC call. On an "ok" reply it sets the flag. setContext must come before configure,
 * because track reads preferences through the stored context.
 */
package com.pelvevan.sdk.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.TrackInstallsRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;
import com.pelvevan.sdk.richmedia.AMRichMedia;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PelveVanSdk {
    private static final String TAG = "AM_PelveVanSdk";
    /**
     * Set by configure and sent with the install request as a JSON-RPC option; null until
     * configure runs.
     */
    private String appId;
    private String apiKey;

    private static PelveVanSdk instance = null;

    private PelveVanSdk(){
    }

    /**
     * @return singleton PelveVanSdk instance
     */
    public static PelveVanSdk getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (instance == null) {
            synchronized (PelveVanSdk.class) {
                if (instance == null)
                    instance = new PelveVanSdk();
                return instance;
            }
        } else
            return instance;
    }

    /**
     * Configures application and api for services
     * @param appId - is id for application
     * @param apiKey - is key api for application
     */
    public static void configure(String appId, String apiKey) {
        // Both fields are written before the thread starts, so the Java memory model guarantees
        // track sees them.
        getInstance().appId = appId;
        getInstance().apiKey = apiKey;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // track makes blocking Google Play Services calls for the advertising id, so it
                // runs off the caller's thread.
                getInstance().track();
            }
        }).start();
    }

    /**
     * @return application id
     */
    public static String getAppId() {
        return getInstance().appId;
    }

    /**
     * @return api key
     */
    public static String getApiKey() {
        return getInstance().apiKey;
    }

    /**
     * Enable logger for PelveVanSdk
     */
    public static void enableSDKLogging() {
        AMLogger.enableSdkLogger();
    }

    /**
     * Disable logger for PelveVanSdk
     */
    public static void disableSDKLogging() {
        AMLogger.disableSdkLogger();
    }

    /**
     * @return shared application context
     */
    public static Context getContext() {
        // Null until setContext has been called.
        return AMUtils.getInstance().getContext();
    }

    /**
     * @param context - shared application context
     * @throws IllegalArgumentException when context isn't from activity
     */
    public static void setContext(Context context) {
        // Only an Activity is accepted because AMUtils.getSize casts the context to Activity; null
        // also fails here, before AMUtils can check it.
        if (context instanceof Activity)
            AMUtils.getInstance().setContext(context);
        else
            throw new IllegalArgumentException("current context isn't from activity");
    }

    /**
     * @return UUID calculated from OpenUDID
     */
    public static String getOpenUDID() {
        // Returns null while OpenUDID is uninitialized; otherwise the MD5 of a name-based UUID,
        // grouped 8-4-4-4-12.
        return AMUtils.getInstance().getOpenUDID();
    }

    /**
     * @return UUID calculated from android_id
     */
    public static String getUUID() {
        // Needs a context set beforehand, since AMUtils reads ANDROID_ID through it.
        return AMUtils.getInstance().getUUID();
    }

    /**
     * @return android device type
     */
    public static String getDeviceType() {
        // "tablet" when the screen layout size is large or bigger, otherwise "phone".
        return AMUtils.getInstance().isTablet() ? "tablet" : "phone";
    }

    /**
     * @return current app version
     */
    public static String getAppVersion() {
        // Null when the package lookup fails.
        return AMUtils.getInstance().getAppVersionName();
    }

    /**
     * @return current app version code
     */
    public static int getAppVersionCode() {
        // Returns -1 when the package lookup fails.
        return AMUtils.getInstance().getAppVersionCode();
    }

    /**
     * @return sdk version
     */
    public static String getSdkVersion() {
        // Sent as sdkVersion in the install request.
        return "0.0.4";
    }

    /**
     * @return advertising id from Google Play Services
     */
    public static String getAdvID() {
        return AMUtils.getInstance().getAdvId();
    }

    /**
     * @return value current state of limit ad tracking
     */
    public static boolean isLimitAdTracking() {
        return AMUtils.getInstance().isLimitAdTracking();
    }


    /**
     * @return current language for device
     */
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return current country for device
     */
    public static String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * @return current language and country for device
     */
    public static String getLanguageCode() {
        // For example "en_US"; a locale with no country gives "en_".
        return getCurrentLanguage() + "_" + getCurrentCountry();
    }

    /**
     * @param source - input string for md5 algorithm
     * @return md5 string
     */
    public static String md5(String source) {
        return MD5.md5(source);
    }

    /**
     * @param string - input for sha1 algorithm
     * @return sha1 string
     */
    public static String sha1(String string) {
        // Stays null if the SHA1 algorithm is unavailable; a null input throws.
        String sha1 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] data= messageDigest.digest(string.getBytes());
            StringBuffer buffer =new StringBuffer();
            for (int i=0 ; i <data.length ; i++) {
                // Adding 0x100 makes every byte a three-digit hex value, and substring(1) drops
                // the leading 1, keeping zero padding. For example, 0x0a gives 266, then "10a",
                // then "0a"; -1 masks to 255, giving "1ff", then "ff". A 20-byte digest yields 40
                // characters.
                buffer.append(Integer.toString((data[i]&0xff) + 0x100, 16).substring(1));
            }
            sha1 = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    /**
     * @return private folder for cache files or external storage canWrite if exist
     */
    public static String getCacheDirectory() {
        // Creates pelvevanSdkCache under the external cache directory when storage is mounted,
        // otherwise under the internal files directory.
        return AMUtils.getInstance().getCacheDirectory();
    }

    /**
     * Release rich media resources
     */
    public static void onDestroy() {
        AMRichMedia.getInstance().onDestroy();
    }

    /**
     * Track installation
     */
    private void track() {
        // The listener at 639 writes to the same preferences file and key, so the two names must
        // stay in step.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);

        // Defaults to false, so a fresh install reports; once set, later configure calls send
        // nothing.
        boolean isTrackInstall = sharedPreferences.getBoolean("kAMTrackInstallKey", false);

        if (isTrackInstall)
            AMLogger.e(TAG, "isTrackInstall true!");

        else {
            Map<String, Object> parameters;
            Map<String, Object> deviceIds = new HashMap<String, Object>();
            String openUdid = getOpenUDID();
            deviceIds.put("openUdid", openUdid);
            // The advertising id is included, SHA1-hashed, only when limit ad tracking is off and
            // an id was returned. A Play Services failure makes isLimitAdTracking return false,
            // but advId is then null, so it is still left out.
            String advId = getAdvID();
            if (!isLimitAdTracking()) {
                if (advId != null) {
                    advId = sha1(advId);
                    deviceIds.put("advId", advId);
                }
            }
            parameters = new HashMap<String, Object>();
            parameters.put("uid", getUUID());
            parameters.put("deviceType", getDeviceType());
            parameters.put("sdkVersion", getSdkVersion());
            parameters.put("appVersion", getAppVersion());
            // The device ids are nested as a JSON object rather than flat parameters.
            parameters.put("deviceId", new JSONObject(deviceIds));
            TrackInstallsRpcMethod trackInstallsRpcMethod = new TrackInstallsRpcMethod(parameters);
            // The listener is attached before the request starts, so the reply cannot arrive
            // unhandled.
            trackInstallsRpcMethod.setTrackInstallsListener(new TrackInstallsRpcMethod.TrackInstallsListener() {
                @Override
                public void complete(String stringResponse, RpcError error) {
                    if (error == null) {
                        // Only a reply with no error whose trimmed text equals "ok" in any case
                        // sets the flag. Every other outcome leaves it false, so the next
                        // configure retries.
                        if (stringResponse != null && stringResponse.trim().equalsIgnoreCase("ok")) {
                            AMLogger.d(TAG, "Track installation success");
                            SharedPreferences sharedPreferences = PelveVanSdk.getContext().getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("kAMTrackInstallKey", true);
                            // commit writes synchronously, so the flag is stored before the
                            // callback returns.
                            editor.commit();
                        } else
                            AMLogger.e(TAG, "Track installation failed (bad response): " + stringResponse);
                    } else
                        AMLogger.e(TAG, "richmedia.trackInstalls() with error: " + error);
                }
            });
            JsonRpcRequest jsonRpcRequest = null;
            try {
                Map<String, String> options = new HashMap<String, String>();
                // The credentials go as request options, not inside the method parameters.
                options.put("kAMJsonRpcRequestParameterApiKey", apiKey);
                options.put("kAMJsonRpcRequestParameterAppIdKey", appId);
                jsonRpcRequest = new JsonRpcRequest(trackInstallsRpcMethod);
                jsonRpcRequest.setJsonRpcRequestListener(new JsonRpcRequest.JsonRpcRequestListener() {
                    @Override
                    public void error(RpcResponse errorResponse) {
                        AMLogger.e(TAG, "Error with response: " + errorResponse);
                    }
                });
                jsonRpcRequest.startUrlWithOptions("https://ads.example/api/jsonrpc/v1", options);
            } catch (IOException e) {
                AMLogger.e(TAG, "jsonRpcRequest with error message: " + e.getMessage());
            }
        }
    }
}
