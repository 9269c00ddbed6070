/*
 * Sends richmedia.trackInstalls and passes the result, decoded by Gson as a Java string, to an
 * optional listener. On failure the listener receives the RpcError instead.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class TrackInstallsRpcMethod extends BaseJsonRpcMethod {

    private static final String TAG = "AM_TrackInstallsRpcMethod";

    /**
     * On success error is null; on failure response is null.
     */
    public interface TrackInstallsListener {
        void complete(String response, RpcError error);
    }

    private TrackInstallsListener trackInstallsListener;

    public TrackInstallsRpcMethod(Map<String, Object> mapWithParams) {
        super(mapWithParams);
    }

    @Override
    protected String getName() {
        return "richmedia.trackInstalls";
    }

    @Override
    public void successResponse(JsonElement value) throws JSONException {
        // A null value throws NullPointerException here before the listener is reached.
        String responseString = value.toString();

        Gson gson = new Gson();
        // Parsing with String.class unwraps a JSON string, so the quoted result "ok" arrives as ok
        // without quotes, and a number 5 arrives as 5. An object or array result makes Gson throw
        // JsonSyntaxException instead.
        String response = gson.fromJson(responseString, String.class);

        if (trackInstallsListener != null) {
            trackInstallsListener.complete(response, null);
        }
    }

    @Override
    public void errorResponse(RpcError value) {
        if (trackInstallsListener != null) {
            trackInstallsListener.complete(null, value);
        }
    }

    public void setTrackInstallsListener(TrackInstallsListener listener) {
        trackInstallsListener = listener;
    }
}
