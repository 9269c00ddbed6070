/*
 * Issues the richmedia.getBanners call and binds a successful result to a GetBannersResponse with
 * Gson. It hands either that response or the RpcError to a single optional listener. On success
 * the listener gets the parsed object with a null error; on failure it gets a null response and
 * the error. Set the listener before the reply is dispatched, because with no listener both
 * outcomes are only logged and then dropped.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.responses.GetBannersResponse;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class GetBannersJsonRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_GetBannersJsonRpcMethod";

    /**
     * Callback for the outcome; whichever argument does not apply is passed as null.
     */
    public interface GetBannersListener {
        void completion(GetBannersResponse response, RpcError error);
    }

    /**
     * Stays null until setGetBannersListener is called, and both callbacks check it before use.
     */
    private GetBannersListener getBannersListener;

    public GetBannersJsonRpcMethod(Map<String, Object> mapWithParams) {
        super(mapWithParams);
    }

    @Override
    protected String getName() {
        // Sent as the method member of the request built by the base class.
        return "richmedia.getBanners";
    }

    @Override
    public void successResponse(JsonElement value) throws JSONException {
        // Turns the result element back into JSON text for Gson; a null value throws
        // NullPointerException here before any listener is called.
        String responseString = value.toString();

        AMLogger.d(TAG, "responseString: " + responseString);

        Gson gson = new Gson();
        // Result members bind to GetBannersResponse fields by name; unknown members are ignored
        // and absent ones keep their field defaults. A result of JSON null yields a null response,
        // which the listener still receives with a null error. A shape that does not fit throws
        // JsonSyntaxException, and no callback runs.
        GetBannersResponse response = gson.fromJson(responseString, GetBannersResponse.class);

        if (getBannersListener != null) {
            getBannersListener.completion(response, null);
        }
    }

    @Override
    public void errorResponse(RpcError value) {
        // Logs the error before notifying, so failures are recorded even with no listener set.
        AMLogger.e(TAG, "response with error: " + value);

        if (getBannersListener != null) {
            getBannersListener.completion(null, value);
        }
    }

    private String tmpBanners() {
        String response = "{\"banners\":[{\"bannerContentId\":775,\"hyperlink\":\"http://www.ya.ru\",\"appleId\":268755977763,\"dateRange\":{\"start\":\"2015-03-31T00:00:00+03:00\",\"end\":\"2015-04-07T23:59:59+03:00\"},\"bannerType\":0,\"priority\":0,\"bundleId\":\"com.pelvevan.mashagame\",\"redirectUrl\":\"http://ads.example/click/redirect/229/1.0/775\",\"showOnce\":true,\"timeToShow\":[],\"contentUrl\":{\"landscape\":\"http://media.example/richmedia/81/15/b0/2ca386348b23c3186c4f20ffb843fe638e.png\",\"portrait\":\"http://media.example/richmedia/f5/10/f6/fc88ade96097d2d4159b927c9491bc8675.png\"}},{\"bannerContentId\":783,\"hyperlink\":\"http://www.ya.ru\",\"appleId\":791029225724,\"dateRange\":{\"start\":\"2015-03-31T00:00:00+03:00\",\"end\":\"2015-04-08T23:59:59+03:00\"},\"bannerType\":0,\"priority\":0,\"bundleId\":\"biz.neoline.neomult\",\"redirectUrl\":\"http://ads.example/click/redirect/229/1.0/783\",\"showOnce\":true,\"timeToShow\":[],\"contentUrl\":{\"landscape\":\"http://media.example/richmedia/0b/ea/b6/ae7e7203182fb6af41787683750f383e4d.png\",\"portrait\":\"http://media.example/richmedia/53/17/52/0d21ab35ca0d8a230aa69089c022cb7480.png\"}}],\"func\":\"var chooseBannerFunc = function (banners) {\\n    var timeToTimestamp = function (time) {\\n        var d = new Date,\\n            parts = time.split(':');\\n        d.setHours(parts[0]);\\n        d.setMinutes(parts[1]);\\n        return +d;\\n    };\\n\\n    if (!banners.length) {\\n        return null;\\n    }\\n\\n    var activeBanners = banners.filter(function (banner) {\\n        if (banner.showOnce && isBannerShown(banner)) {\\n            return false;\\n        }\\n\\n        if (!banner.timeToShow.length) {\\n            return true;\\n        }\\n\\n        for (var i = 0; i < banner.timeToShow.length; i++) {\\n            var now = +new Date,\\n                timeRange = banner.timeToShow[i].split('-'),\\n                start = timeToTimestamp(timeRange[0]),\\n                end = timeToTimestamp(timeRange[1]);\\n            if (start > end) {\\n                end += 24 * 60 * 60;\\n            }\\n            if ((now >= start) && (now <= end)) {\\n                return true;\\n            }\\n        }\\n        return false;\\n    });\\n\\n    var totalPriority = activeBanners.reduce(function (sum, banner) {\\n        return sum + banner.priority;\\n    }, 0);\\n\\n    if (!totalPriority) {\\n        return activeBanners[Math.floor(Math.random() * activeBanners.length)];\\n    }\\n\\n    var val = Math.random() * totalPriority;\\n\\n    var rangeEnd = 0;\\n    for (var i = 0; i < activeBanners.length; i++) {\\n        var banner = activeBanners[i];\\n        rangeEnd += banner.priority;\\n        if (rangeEnd > val) {\\n            return banner;\\n        }\\n    }\\n    return activeBanners[activeBanners.length - 1];\\n};\\n\"}";
        return response;
    }

    /**
     * Replaces any earlier listener; passing null turns callbacks off.
     */
    public void setGetBannersListener(GetBannersListener listener) {
        getBannersListener = listener;
    }
}
