/*
 * Sends registerForRemoteNotifications and only logs the result or the error. It has no listener,
 * so callers get no callback for either outcome.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class RegistrationJsonRpcMethod extends BaseJsonRpcMethod {

    private static final String TAG = "AM_RegistrationJsonRpcMethod";

    public RegistrationJsonRpcMethod(Map<String, Object> mapWithParams) {
        super(mapWithParams);
    }

    @Override
    protected String getName() {
        // Unlike the other methods in this package, this name has no richmedia prefix.
        return "registerForRemoteNotifications";
    }

    @Override
    public void successResponse(JsonElement value) throws JSONException {
        AMLogger.d(TAG, "response: " + value);
    }

    @Override
    public void errorResponse(RpcError value) {
        AMLogger.e(TAG, "response with error: " + value);
    }
}
