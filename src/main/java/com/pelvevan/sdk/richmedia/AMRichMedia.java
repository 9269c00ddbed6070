/*
 * Runs a singleton rich-media banner session. startSession stores the app id, key and options,
 * then starts a timer that syncs the logger and fetches a banner list over JSON-RPC right away and
 * every 180 seconds after that; each successful fetch is cached in shared preferences and passed
 * to RichMediaDownloader. show() checks the session, the showing flag, the minimum gap since the
 * last show and whether banners exist, then pings the server on a worker thread. After a good ping
 * it runs a script in a hidden WebView that joins the shown and clicked banner ids, the server's
 * chooser function and the banner list; the script returns its pick through alert(), which reaches
 * showBanner and launches AMRichMediaActivity. onDestroy ends the session, stops the timer and
 * releases the WebView, so startSession must run again before show can succeed.
 */
package com.pelvevan.sdk.richmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;
import com.pelvevan.sdk.jsonrpc.methods.GetBannersJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.PingJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.GetBannersResponse;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class AMRichMedia {

    /**
     * Within this class, completion is called only with (false, false), once on each rejected or
     * failed attempt; showing is called after the banner activity has been started.
     */
    public interface AMRichMediaCompletionListener {
        void showing();
        void completion(boolean success, boolean cancelled);
    }

    public static final String kAMRichMediaPushMessage = "kAMRichMediaPushMessage";
    public static final String kAMRichMediaPushAction = "kAMRichMediaPushAction";

    /**
     * The time limit value is read only if it is a Number, in seconds; the orientation value is
     * cast to String and stamped on every banner before caching and downloading.
     */
    public static final String kAMRichmediaOptionTimeLimitKey = "kAMRichmediaOptionTimeLimitKey";
    public static final String kAMRichMediaOptionOrientationKey = "kAMRichMediaOptionOrientationKey";

    public static final String kAMRichMediaOptionOrientationPortrait = "portrait";
    public static final String kAMRichMediaOptionOrientationLandscape = "landscape";
    public static final String kAMRichMediaOptionOrientationAll = "allOrientation";

    /**
     * Returned by getLimitFromOptions when the option is missing or is not a Number; startSession
     * then uses the 300-second default.
     */
    private static final long kAMRichMediaOptionsTimeLimitNotFound = -1;
    /**
     * The server-supplied script must define a function with this name; jsCallFunction calls it
     * with the banner array.
     */
    private final static String JSFunctionName = "chooseBannerFunc";
    private static final String TAG = "AM_RichMedia";
    private static AMRichMedia instance = null;

    /**
     * Both are in seconds: the first is the default minimum gap between shows, the second the
     * refresh period, multiplied by 1000 for Timer.
     */
    private static final int kAMRichmediaDefaultTimeLimit = 300;
    private static final int kAMRichmediaUpdateTimeLimit = 180;

    private Map<String, Object> options;
    private String apiKey;
    private String appId;

    /**
     * Holds the last successful getBanners result; while it is null, getBanners and getJSFunction
     * read the preference cache instead.
     */
    private GetBannersResponse getBannersResponse;

    private String currentLanguage = null;
    /**
     * timeLimit is in seconds and lastShowTime is in epoch milliseconds; lastShowTime starts at 0,
     * so the gap check never blocks the first show.
     */
    private long timeLimit;
    private long lastShowTime = 0;

    private Timer timer;
    private WebView webView;
    private boolean isSessionStarted;
    private boolean isShowing;
    AMRichMediaCompletionListener amRichMediaCompletionListener;
    AMRichMediaLogger logger;

    /**
     * Creates the shared instance on first use, checking again inside the class lock so two
     * threads racing here build only one.
     */
    public static AMRichMedia getInstance() {
        if (instance == null) {
            synchronized (AMRichMedia.class) {
                if (instance == null) {
                    instance = new AMRichMedia();
                }
            }
        }

        return instance;
    }

    /**
     * initWebView casts PelveVanSdk's context to Activity, so the SDK context must already be set
     * to an Activity when the instance is built.
     */
    public AMRichMedia() {
        initWebView();
    }

    /**
     * The banner list is serialized with Gson and spliced into the script as a JavaScript array
     * literal, which becomes the argument to the chooser function.
     */
    private void calculateCurrentBanner() {
        List<AMRichmediaBanner> banners = getBanners();
        String bannersToJSFunc = new Gson().toJson(banners);
        getBannersFromJSFunc(bannersToJSFunc);
    }

    /**
     * Setting timer to null after cancelling lets createTimer build a new one for the next
     * session.
     */
    private void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
    }

    /**
     * The delay of 0 makes the first fetch start at once, and the period is 180 * 1000 = 180000
     * ms. The task runs on the Timer's own thread and uses logger right away, so logger must
     * already be set.
     */
    private void createTimer() {
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AMLogger.d(TAG, "timer call run!!!");
                logger.sync();
                updateContentList();
            }
        }, 0, kAMRichmediaUpdateTimeLimit * 1000);
    }

    private List<AMRichmediaBanner> getBanners() {
        return getBannersResponse == null
                ? getBannersFromCache()
                : getBannersResponse.getBanners();
    }

    /**
     * Each call parses the stored JSON again and returns new objects. Those banners carry whatever
     * orientation was stamped when saveBannersToCache ran.
     */
    private List<AMRichmediaBanner> getBannersFromCache() {
        SharedPreferences preferences = AMUtils.getInstance()
                .getContext()
                .getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE);
        String string = preferences.getString("kAMRichMediaCacheBannersKey", "");
        Type type = new TypeToken<List<AMRichmediaBanner>>(){}.getType();
        List<AMRichmediaBanner> array = new Gson().fromJson(string, type);

        AMLogger.d(TAG, "getBannersFromCache! banners: " + array);
        return array;
    }

    /**
     * WebView calls must happen on the UI thread, so the script is posted there. Its result comes
     * back later through onJsAlert, not through this method.
     */
    private void getBannersFromJSFunc(final String bannersToJSFunc) {
        Context context = PelveVanSdk.getContext();
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = jsFunction(bannersToJSFunc);
                // null once onDestroy has released it
                if (webView != null) {
                    webView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    /**
     * Turns the stored clicked ids into a JavaScript array literal; for example, the set
     * {"12","7"} becomes "[12,7]" or "[7,12]", since set order is not fixed.
     */
    private String getClickedBanners() {
        SharedPreferences preferences = PelveVanSdk.getContext()
                .getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
        List<String> arrayOfStrings = new ArrayList<>();
        Set<String> stringSet = preferences.getStringSet("kAMRichMediaClickedBannersKey", new HashSet<String>());
        arrayOfStrings.addAll(stringSet);

        return union(arrayOfStrings);
    }

    private String getJSFunction() {
        return getBannersResponse == null
                ? getJSFunctionFromCache()
                : getBannersResponse.getFunc();
    }

    private String getJSFunctionFromCache() {
        SharedPreferences preferences = AMUtils.getInstance()
                .getContext()
                .getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE);
        String func = preferences.getString("kAMRichMediaCacheJSFunctionKey", "");

        AMLogger.d(TAG, "getJSFunctionFromCache func: " + func);
        return func;
    }

    /**
     * An Integer 60 gives 60L. A String "60", a missing key or null options give -1, which makes
     * startSession fall back to the default.
     */
    private long getLimitFromOptions() {
        Object limit = options != null ? options.get(kAMRichmediaOptionTimeLimitKey) : null;
        return limit instanceof Number ? ((Number) limit).longValue() : kAMRichMediaOptionsTimeLimitNotFound;
    }

    /**
     * If the key is present, its value is cast to String, so a value of any other type throws
     * ClassCastException here.
     */
    private String getOrientationFromOptions() {
        return options != null && options.containsKey(kAMRichMediaOptionOrientationKey)
                ? (String) options.get(kAMRichMediaOptionOrientationKey)
                : kAMRichMediaOptionOrientationAll;
    }

    private String getShowBanners() {
        SharedPreferences preferences = PelveVanSdk.getContext()
                .getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
        List<String> arrayOfStrings = new ArrayList<>();
        Set<String> stringSet = preferences.getStringSet("kAMRichMediaShownBannersKey", new HashSet<String>());
        arrayOfStrings.addAll(stringSet);

        return union(arrayOfStrings);
    }

    /**
     * webView stays null until the posted runnable runs. Until then, getBannersFromJSFunc skips
     * loading. The view is never drawn and is used only to run the chooser script.
     */
    private void initWebView() {
        webView = null;
        final Context context = PelveVanSdk.getContext();
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(context);

                webView.setWillNotDraw(true);
                webView.setWebChromeClient(new WebChromeClient() {
                    // The banner-choosing script reports its pick through alert()
                    @Override
                    public boolean onJsAlert(
                            WebView view,
                            String url,
                            String message,
                            final JsResult result)
                    {
                        // The alert message is the JSON text of the chosen banner produced by
                        // jsCallFunction.
                        showBanner(message);
                        // Confirming ends the alert so the script can finish. Returning true tells
                        // the WebView the alert was handled, so no dialog appears.
                        result.confirm();
                        return true;
                    }
                });

                // Needed so that the javascript: URLs passed to loadUrl actually run.
                webView.getSettings().setJavaScriptEnabled(true);
            }
        });
    }

    /**
     * Defines a global clickBanners array and an isBannerClicked helper for the chooser function
     * to use. Ids are compared to banner.bannerContentId with loose ==.
     */
    private String jsBannerClickedJS() {
        String clickBanners = getClickedBanners();

        return "var clickBanners = "+ clickBanners + ";" +
                "\nfunction isBannerClicked(banner) {" +
                "\n   for (var index in clickBanners) {" +
                "\n       var idClickBanner = clickBanners[index];" +
                "\n       if (idClickBanner == banner.bannerContentId) {" +
                "\n           return true;" +
                "\n       }" +
                "\n   }" +
                "\n" +
                "\n   return false;" +
                "\n}" +
                "\n";
    }

    /**
     * Same pattern as jsBannerClickedJS, but over the ids recorded by setIsBannerShown, giving
     * isBannerShown to the chooser.
     */
    private String jsBannerShownJS() {
        String idBanners = getShowBanners();

        return "var idBanners = " + idBanners + ";" +
                "\nfunction isBannerShown(banner) {" +
                "\n   for (var index in idBanners) {" +
                "\n       var idBanner = idBanners[index];" +
                "\n       if (idBanner == banner.bannerContentId) {" +
                "\n           return true;" +
                "\n       }" +
                "\n   }" +
                "\n" +
                "\n   return false;" +
                "\n}" +
                "\n";
    }

    /**
     * The chooser's return value is turned into JSON with JSON.stringify and sent out as the alert
     * message, which is the only way the result leaves the WebView here.
     */
    private String jsCallFunction(String bannersToJSFunc) {
        return "var result = " + JSFunctionName +"(" + bannersToJSFunc + ");" +
                "\nalert(JSON.stringify(result));";
    }

    /**
     * The helpers come first so that the chooser source that follows can call isBannerShown and
     * isBannerClicked, and the call to chooseBannerFunc comes last, after everything is defined.
     */
    private String jsFunction(String bannersToJSFunc) {
        return jsBannerShownJS() +
                jsBannerClickedJS() +
                getJSFunction() +
                jsCallFunction(bannersToJSFunc);
    }

    /**
     * Stamps the current orientation on each banner of the response itself before serializing.
     * Because the caller has already stored this response, the in-memory list gets the orientation
     * too. apply() writes in the background.
     */
    private void saveBannersToCache(GetBannersResponse getBannersResponse) {
        SharedPreferences preferences = AMUtils.getInstance()
                .getContext()
                .getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String orientation = getOrientationFromOptions();
        List<AMRichmediaBanner> banners = getBannersResponse.getBanners();
        for(AMRichmediaBanner banner: banners) {
            banner.setOrientation(orientation);
        }
        String string = new Gson().toJson(banners);

        editor.putString("kAMRichMediaCacheBannersKey", string);
        editor.putString("kAMRichMediaCacheJSFunctionKey", getBannersResponse.getFunc());
        editor.apply();

        AMLogger.d(TAG, "Save BannersToCache! string: " + string);
    }

    /**
     * Called on the UI thread from onJsAlert. If parsing yields null or the banner has no images,
     * only the listener is told, and the showing flag and show time stay as they were. Malformed
     * JSON is caught and only logged.
     */
    private void showBanner(String bannerJSONObject) {
        try {
            AMLogger.d(TAG, "showBanner: " + bannerJSONObject);

            AMRichmediaBanner jsonBanner = new Gson().fromJson(bannerJSONObject, AMRichmediaBanner.class);
            if (jsonBanner == null || !jsonBanner.imagesExists()) {
                AMLogger.e(TAG, "not found images for banner: " + jsonBanner);
                if (amRichMediaCompletionListener != null) {
                    amRichMediaCompletionListener.completion(false, false);
                }
                return;
            }

            // The flag is set before launching, so a show() made meanwhile is rejected as already
            // showing.
            setIsShowing(true);
            final int bannerId = jsonBanner.getBannerContentId();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on its own thread so that logging does not hold up the UI thread.
                    logger.logShowing(bannerId, getCurrentLanguage());
                }
            }).start();
            // The id is recorded before launching, so the next script run sees it in idBanners.
            setIsBannerShown(bannerId);

            Context context = PelveVanSdk.getContext();
            Activity activity = (Activity) context;
            Intent intent = new Intent(context, AMRichMediaActivity.class);
            intent.putExtra("EXTENSION_KEY", jsonBanner.getExtension());
            intent.putExtra("CONTENT_ID_KEY", jsonBanner.getBannerContentId());
            activity.startActivityForResult(intent, 1);

            // This is the reference time for show()'s time-limit check.
            lastShowTime = System.currentTimeMillis();

            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.showing();
            }

        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException with message:" + e.getMessage());
        }
    }

    /**
     * Runs only after a successful fetch, and returns early on an empty list. It stamps the
     * orientation again before passing the banners to RichMediaDownloader.
     */
    private void startDownloadBanners() {
        List<AMRichmediaBanner> banners = getBanners();
        if (banners == null || banners.size() == 0) {
            AMLogger.d(TAG, "banners is null or size zero.");
            return;
        }
        String orientation = getOrientationFromOptions();
        for(AMRichmediaBanner banner: banners) {
            banner.setOrientation(orientation);
        }
        RichMediaDownloader.getInstance().download(banners);
    }

    /**
     * Runs on the thread started by show(). A successful ping triggers banner selection. Both an
     * RPC error and an IOException report completion(false, false).
     */
    private void startPingRequest() {
        PingJsonRpcMethod method = new PingJsonRpcMethod(new HashMap<String, Object>());
        method.setPingListener(new PingJsonRpcMethod.PingListener() {
            @Override
            public void completion(String result, RpcError error) {
                if (error == null) {
                    calculateCurrentBanner();
                } else {
                    AMLogger.e(TAG, "ping method with error: " + error);
                    if (amRichMediaCompletionListener != null) {
                        amRichMediaCompletionListener.completion(false, false);
                    }
                }
            }
        });

        try {
            Map<String, String> params = new HashMap<>();
            params.put("kAMJsonRpcRequestParameterApiKey", apiKey);
            params.put("kAMJsonRpcRequestParameterAppIdKey", appId);
            JsonRpcRequest jsonRpcRequest = new JsonRpcRequest(method);
            jsonRpcRequest.startUrlWithOptions("https://ads.richmedia.example/api/jsonrpc/v1", params);
        } catch (IOException e) {
            AMLogger.e("AMRichMedia", "message: " + e.getMessage());
            e.printStackTrace();
            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.completion(false, false);
            }
        }
    }

    /**
     * Wraps the strings in brackets with commas between them and removes the trailing comma; for
     * example, ["3","15"] becomes "[3,15]" and an empty list becomes "[]". The strings go in as
     * they are, and the ids written by setIsBannerShown and setIsBannerClicked are plain numbers.
     */
    private String union(List<String> arrayOfStrings) {
        if (arrayOfStrings == null || arrayOfStrings.size() == 0) {
            return "[]";
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        for (String str: arrayOfStrings) {
            stringBuilder.append(str);
            stringBuilder.append(',');
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Runs on the timer thread. For a 1080 by 1920 screen, resolution is "1080x1920".
     * networkOperator must have at least two entries, because index 0 is sent as mcc and index 1
     * as mnc.
     */
    private void updateContentList() {
        Point screenSize = AMUtils.getInstance().getSize();
        String resolution = String.format("%dx%d", screenSize.x, screenSize.y);
        String[] networkOperator = AMUtils.getInstance().getNetworkOperator();
        List<String> supportedTypes = new ArrayList<>();
        supportedTypes.add("image");

        Map<String, Object> params = new HashMap<>();
        params.put("uid", PelveVanSdk.getUUID());
        params.put("deviceType", PelveVanSdk.getDeviceType());
        params.put("resolution", resolution);
        params.put("appVersion", PelveVanSdk.getAppVersion());
        params.put("supportedBannerTypes", new JSONArray(supportedTypes));
        params.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");
        params.put("sdkVersion", PelveVanSdk.getSdkVersion());
        params.put("languageCode", PelveVanSdk.getLanguageCode());
        params.put("mcc", networkOperator[0]);
        params.put("mnc", networkOperator[1]);
        params.put("networkType", AMUtils.getInstance().getNetworkInfoConnection());

        GetBannersJsonRpcMethod method = new GetBannersJsonRpcMethod(params);
        method.setGetBannersListener(new GetBannersJsonRpcMethod.GetBannersListener() {
            @Override
            public void completion(GetBannersResponse result, RpcError error) {
                // On error, the previous response or cache stays in use until the next timer run.
                if (error == null) {
                    // Stored before caching, so saveBannersToCache's orientation stamping also
                    // reaches the in-memory list used by getBanners.
                    getBannersResponse = result;
                    saveBannersToCache(result);

                    startDownloadBanners();
                } else {
                    AMLogger.e(TAG, "richmedia.getBanners() with error: " + error);
                }
            }
        });

        try {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("kAMJsonRpcRequestParameterApiKey", apiKey);
            requestParams.put("kAMJsonRpcRequestParameterAppIdKey", appId);
            JsonRpcRequest jsonRpcRequest = new JsonRpcRequest(method);

            jsonRpcRequest.startUrlWithOptions("https://ads.richmedia.example/api/jsonrpc/v1", requestParams);

        } catch (IOException e) {
            AMLogger.e("AMRichMedia", "message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Keys banners by content id, and with duplicate ids the later banner wins. getBanners must
     * return non-null here, because the loop iterates over it directly.
     */
    Map<Integer, AMRichmediaBanner> getBannersMap() {
        Map<Integer, AMRichmediaBanner> map = new HashMap<>();
        for (AMRichmediaBanner banner: getBanners()) {
            map.put(banner.getBannerContentId(), banner);
        }
        return map;
    }

    /**
     * A language set through setCurrentLanguage overrides the SDK-wide one, including for show
     * logging.
     */
    public String getCurrentLanguage() {
        return currentLanguage == null
                ? PelveVanSdk.getCurrentLanguage()
                : currentLanguage;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Ends the session first, so show() fails fast. Clearing the timer stops background fetches,
     * and the showing flag is reset so the next session can show again.
     */
    public void onDestroy() {
        isSessionStarted = false;
        setIsShowing(false);
        clearTimer();
        // The WebView was made with the activity that is going away; the next session makes one anew.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The language is written only onto the banners in the current list. When that list came from
     * the cache, the objects are new on each read, so the change does not carry over to later
     * reads.
     */
    public void setCurrentLanguage(String language) {
        currentLanguage = language;

        List<AMRichmediaBanner> banners = getBanners();
        if (banners == null) {
            return;
        }
        for (AMRichmediaBanner banner: banners) {
            banner.setLanguage(language);
        }
    }

    /**
     * The stored set is copied before it is changed, because Android's getStringSet result must
     * not be modified. Adding an id that is already there has no effect. commit() writes
     * synchronously.
     */
    void setIsBannerClicked(long bannerId) {
        String idString = String.valueOf(bannerId);
        SharedPreferences preferences = PelveVanSdk.getContext()
                .getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);

        Set<String> stringSet = new HashSet<String>(preferences.getStringSet("kAMRichMediaClickedBannersKey", new HashSet<String>()));
        stringSet.add(idString);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("kAMRichMediaClickedBannersKey", stringSet);
        editor.commit();
    }

    /**
     * Same pattern as setIsBannerClicked, on the set that feeds getShowBanners.
     */
    void setIsBannerShown(long bannerId) {
        String idString = String.valueOf(bannerId);
        SharedPreferences preferences = PelveVanSdk.getContext()
                .getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);

        Set<String> stringSet = new HashSet<String>(preferences.getStringSet("kAMRichMediaShownBannersKey", new HashSet<String>()));
        stringSet.add(idString);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("kAMRichMediaShownBannersKey", stringSet);
        editor.commit();
    }

    void setIsShowing(boolean isShowing) {
        this.isShowing = isShowing;
    }

    public void show() {
        show(null);
    }

    /**
     * The listener is stored first, so the asynchronous ping and showBanner can report to it. The
     * checks run in order: session, already showing, time gap, banners available. A limit of 0 or
     * 1 turns off the gap check. For example, with timeLimit 300 and the last show 100 s ago,
     * 100000 < 300000, so the call is rejected.
     */
    public void show(AMRichMediaCompletionListener listener) {
        amRichMediaCompletionListener = listener;
        if (!isSessionStarted) {
            AMLogger.e(TAG, "AMRichMedia session is not started");
            if (listener != null) {
                listener.completion(false, false);
            }
            return;
        }

        if (isShowing()) {
            AMLogger.e(TAG, "AMRichmedia is currently showing");
            if (listener != null) {
                listener.completion(false, false);
            }
            return;
        }

        long now = System.currentTimeMillis();
        if (timeLimit > 1 && (now - lastShowTime) < (timeLimit * 1000)) {
            AMLogger.w(TAG, "AMRichmedia time limit: " + timeLimit + " seconds is reached");
            if (listener != null) {
                listener.completion(false, false);
            }
            return;
        }

        List<AMRichmediaBanner> banners = getBanners();
        if (banners == null || banners.isEmpty() || getJSFunction() == null) {
            AMLogger.e(TAG, "AMRichmedia banners are unavailable");
            if (listener != null) {
                listener.completion(false, false);
            }
            return;
        }

        // The ping runs off the caller's thread; everything after it is reported through the
        // listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startPingRequest();
            }
        }).start();
    }

    public void startSession() {
        String appId = PelveVanSdk.getAppId();
        String apiKey = PelveVanSdk.getApiKey();
        startSession(appId, apiKey);
    }

    public void startSession(String appId, String apiKey) {
        startSession(appId, apiKey, null);
    }

    /**
     * A second call while a session is running is ignored, keeping the first ids and options. The
     * WebView is rebuilt only if onDestroy released it. logger is created before createTimer
     * because the first timer run happens immediately and calls logger.sync().
     */
    public void startSession(String appId, String apiKey, Map<String, Object> options) {
        if (isSessionStarted) {
            AMLogger.e(TAG, "AMRichmedia session already started");
            return;
        }
        this.appId = appId;
        this.apiKey = apiKey;
        this.options = options;

        long limit = getLimitFromOptions();
        timeLimit = limit == kAMRichMediaOptionsTimeLimitNotFound ? kAMRichmediaDefaultTimeLimit : limit;
        isSessionStarted = true;
        if (webView == null) {
            initWebView();
        }
        logger = new AMRichMediaLogger();
        createTimer();
    }

    /**
     * Uses the SDK's app id and API key with the options given.
     */
    public void startSessionWithOptions(Map<String, Object> options) {
        String appId = PelveVanSdk.getAppId();
        String apiKey = PelveVanSdk.getApiKey();
        startSession(appId, apiKey, options);
    }
}
