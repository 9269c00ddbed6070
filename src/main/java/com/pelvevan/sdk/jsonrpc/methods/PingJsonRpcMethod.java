/*
 * Sends richmedia.ping and accepts only a primitive result whose text equals pong, ignoring case.
 * Any other result is rerouted through errorResponse with a locally built RpcError, so the
 * listener has one failure path. That includes null, an object, an array or another string.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class PingJsonRpcMethod extends BaseJsonRpcMethod {

    private static final String TAG = "AM_PingJsonRpcMethod";

    public interface PingListener {
        void completion(String response, RpcError error);
    }

    private PingListener pingListener;

    public PingJsonRpcMethod(Map<String, Object> mapWithParams) {
        super(mapWithParams);
    }

    @Override
    protected String getName() {
        return "richmedia.ping";
    }

    @Override
    public void successResponse(JsonElement value) throws JSONException {
        AMLogger.d(TAG, "succesResponse: " + value);

        // Objects, arrays and JSON null are not primitives, so they go straight to the error
        // branch below.
        if (value != null && value.isJsonPrimitive()) {
            // Numbers and booleans convert to their text here, so a result of 1 or true fails the
            // comparison that follows.
            String tmpData = value.getAsString();

            // A result of PONG passes, and the listener receives it with the server's own casing.
            if (tmpData != null && tmpData.equalsIgnoreCase("pong")) {
                if (pingListener != null) {
                    pingListener.completion(tmpData, null);
                }
            } else {
                // A locally built error with code 0 stands for any unexpected reply, so the
                // listener cannot tell it from a server error by type alone.
                errorResponse(new RpcError(0, "tmpData", "input string not equalsIngnoreCase 'pong'!"));
            }
        } else {
            errorResponse(new RpcError(0, "tmpData", "input string not equalsIngnoreCase 'pong'!"));
        }
    }

    @Override
    public void errorResponse(RpcError value) {
        AMLogger.d(TAG, "errorResponse: " + value);

        if (pingListener != null) {
            pingListener.completion(null, value);
        }
    }

    public void setPingListener(PingListener listener) {
        this.pingListener = listener;
    }
}
