/*
 * Sends richmedia.updateClicksCount and forwards the result's raw JSON text, or the RpcError, to
 * an optional listener. Nothing is logged, so with no listener set both outcomes are silently
 * dropped.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class UpdateClicksCountRpcMethod extends BaseJsonRpcMethod {

    private static final String TAG = "AM_UpdateClicksCountRpcMethod";

    public interface UpdateClicksCountListener {
        void complete(String response, RpcError error);
    }

    private UpdateClicksCountListener updateClicksCountListener;

    public UpdateClicksCountRpcMethod(Map<String, Object> mapWithParams) {
        super(mapWithParams);
    }

    @Override
    protected String getName() {
        return "richmedia.updateClicksCount";
    }

    @Override
    public void successResponse(JsonElement value) throws JSONException {
        // The JSON text is passed on unparsed, so a string result keeps its quotes: a result of ok
        // in quotes arrives still quoted. A null value throws NullPointerException here.
        String responseString = value.toString();

        if (updateClicksCountListener != null) {
            updateClicksCountListener.complete(responseString, null);
        }
    }

    @Override
    public void errorResponse(RpcError value) {
        if (updateClicksCountListener != null) {
            updateClicksCountListener.complete(null, value);
        }
    }

    /**
     * Replaces any earlier listener; null turns callbacks off.
     */
    public void setUpdateClicksCountListener(UpdateClicksCountListener listener) {
        this.updateClicksCountListener = listener;
    }
}
