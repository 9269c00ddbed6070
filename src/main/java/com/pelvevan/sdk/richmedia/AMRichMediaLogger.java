/*
 * Queues banner show and click events and reports them to a JSON-RPC endpoint in one batched
 * request per sync. Each logShowing or logClick call adds a {bannerContentId, languageCode} pair
 * and immediately calls sync, which snapshots and clears both queues, wraps every entry in its own
 * update-count method, and sends them together. Entries go back into the queues when their own
 * method fails, when the whole request reports an error, or when the request throws IOException,
 * so they are retried on the next sync. trackUrl separately decorates a redirect URL with device
 * identifiers.
 */
package com.pelvevan.sdk.richmedia;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.UpdateClicksCountRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.UpdateShowsCountRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AMRichMediaLogger {

    private static final String TAG = "AM_RichMediaLogger";

    // {"id", "language"}
    private List<String[]> shows = new ArrayList<String[]>();
    private List<String[]> clicks = new ArrayList<String[]>();

    /**
     * Each call syncs at once, so a single event is normally sent straight away and any earlier
     * failed entries are sent along with it.
     */
    public void logClick(int bannerContentId, String languageCode) {
        clicks.add(new String[]{String.valueOf(bannerContentId), languageCode});
        sync();
    }

    public void logShowing(int bannerContentId, String languageCode) {
        shows.add(new String[]{String.valueOf(bannerContentId), languageCode});
        sync();
    }

    public void sync() {
        List<BaseJsonRpcMethod> methods = new ArrayList<BaseJsonRpcMethod>();

        // Copy then clear, so events queued while the request is in flight land in the fresh list
        // and the snapshot can be restored as a whole on failure.
        final List<String[]> showCounters = new ArrayList<String[]>(shows);
        shows.clear();

        for (final String[] counter : showCounters) {

            String uuid = PelveVanSdk.getUUID();
            String bannerContentId = counter[0];
            String languageCode = counter[1];

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sdkVersion", PelveVanSdk.getSdkVersion());
            params.put("appVersion", PelveVanSdk.getAppVersion());
            params.put("uid", uuid);
            params.put("bannerContentId", bannerContentId);
            params.put("languageCode", languageCode);
            // Every queued entry becomes its own method with count "1"; three shows of one banner
            // are sent as three methods, not one with count 3.
            params.put("count", "1");
            params.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");

            UpdateShowsCountRpcMethod method = new UpdateShowsCountRpcMethod(params);
            method.setUpdateShowsCountListener(new UpdateShowsCountRpcMethod.UpdateShowsCountListener() {
                @Override
                public void complete(String resp, RpcError error) {
                    if (error == null) {
                        AMLogger.d(TAG, "richmedia.updateShowsCount() response: " + resp);
                    } else {
                        // On an error this entry is queued again for a later sync.
                        shows.add(counter);
                        AMLogger.e(TAG, "richmedia.updateShowsCount() with error: " + error);
                    }
                }
            });

            methods.add(method);
        }

        final List<String[]> clickCounters = new ArrayList<String[]>(clicks);
        clicks.clear();

        for (final String[] counter : clickCounters) {

            String uuid = PelveVanSdk.getUUID();

            String bannerContentId = counter[0];
            String languageCode = counter[1];

            Map<String, String> map = new HashMap<String, String>();
            map.put("openUdid", PelveVanSdk.getOpenUDID());
            map.put("advId", PelveVanSdk.getAdvID());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sdkVersion", PelveVanSdk.getSdkVersion());
            params.put("appVersion", PelveVanSdk.getAppVersion());
            params.put("uid", uuid);
            params.put("bannerContentId", bannerContentId);
            params.put("languageCode", languageCode);
            params.put("count", "1");
            params.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");
            // Only click reports carry this nested deviceId object holding the raw openUdid and
            // advertising id.
            params.put("deviceId", new JSONObject(map));

            UpdateClicksCountRpcMethod method = new UpdateClicksCountRpcMethod(params);
            method.setUpdateClicksCountListener(new UpdateClicksCountRpcMethod.UpdateClicksCountListener() {
                @Override
                public void complete(String resp, RpcError err) {
                    if (err == null) {
                        AMLogger.d(TAG, "richmedia.updateClicksCount() response: " + resp);
                    } else {
                        // A failed click method puts just this one entry back for the next sync.
                        clicks.add(counter);
                        AMLogger.e(TAG, "richmedia.updateClicksCount() error: " + err);
                    }
                }
            });

            methods.add(method);
        }

        // All show and click methods go in one request; the api key and app id are passed as
        // request options, not as method params.
        if (!methods.isEmpty()) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("kAMJsonRpcRequestParameterApiKey", PelveVanSdk.getApiKey());
                params.put("kAMJsonRpcRequestParameterAppIdKey", PelveVanSdk.getAppId());

                JsonRpcRequest jsonRpcRequest = new JsonRpcRequest(methods);
                jsonRpcRequest.setJsonRpcRequestListener(new JsonRpcRequest.JsonRpcRequestListener() {

                    // A request-level error restores both whole snapshots, not only the entries of
                    // failed methods.
                    @Override
                    public void error(RpcResponse rpcResponse) {
                        shows.addAll(showCounters);
                        clicks.addAll(clickCounters);
                    }
                });
                jsonRpcRequest.startUrlWithOptions("https://ads.sdk-vendor.example/api/jsonrpc/v1", params);

            } catch (IOException e) {
                // The request could not be sent at all, so both snapshots are restored for the
                // next sync.
                e.printStackTrace();
                shows.addAll(showCounters);
                clicks.addAll(clickCounters);
            }
        } else {
            // Reached only when both snapshots were empty, so re-adding them leaves the queues
            // unchanged.
            AMLogger.d(TAG, "methods not found for sync!");

            shows.addAll(showCounters);
            clicks.addAll(clickCounters);
        }
    }

    /**
     * Falls back to a fixed default URL when url is null or the rebuilt string is not a valid URL
     * or URI. Example: a URL with query "a=1" becomes "…?a=1&advId=<sha1>&openUdid=<id>" when
     * tracking is allowed, while one without a query under limited tracking gets only
     * "?openUdid=<id>".
     */
    public String trackUrl(URL url) {
        String resultUrl = "http://www.sdk-vendor.example";
        if (url == null) {
            AMLogger.e(TAG, "url is null");
        } else {
            String openUdid = PelveVanSdk.getOpenUDID();

            StringBuilder builder = new StringBuilder(url.toString());

            boolean addParams = false;
            // An existing query means the next parameter is joined with "&" instead of starting
            // one with "?".
            if (url.getQuery() != null) {
                addParams = true;
            }

            String advId = PelveVanSdk.getAdvID();
            // The advertising id is added only when ad tracking is not limited and the id is
            // present, and it is hashed with SHA-1 before being appended.
            if (!PelveVanSdk.isLimitAdTracking() && advId != null) {
                String hashedAdvId = PelveVanSdk.sha1(advId);
                if (addParams) {
                    builder.append("&advId=" + hashedAdvId);
                } else {
                    builder.append("?advId=" + hashedAdvId);
                }
                addParams = true;
            }

            if (addParams) {
                // openUdid is always appended, after advId when that was added.
                builder.append("&openUdid=" + openUdid);
            } else {
                builder.append("?openUdid=" + openUdid);
            }

            try {
                // Round-tripping through URL and URI validates the built string; either exception
                // leaves resultUrl at its default.
                URL newUrl = new URL(builder.toString());
                resultUrl = newUrl.toURI().toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return resultUrl;
    }
}
