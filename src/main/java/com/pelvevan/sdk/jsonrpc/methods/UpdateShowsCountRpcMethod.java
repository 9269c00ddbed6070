/*
 * Sends richmedia.updateShowsCount and forwards the result's raw JSON text, or the RpcError, to an
 * optional listener. Nothing is logged, so with no listener set both outcomes are silently
 * dropped.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class UpdateShowsCountRpcMethod extends BaseJsonRpcMethod {

    private static final String TAG = "AM_UpdateShowsCountRpcMethod";

    public interface UpdateShowsCountListener {
        void complete(String response, RpcError error);
    }

    private UpdateShowsCountListener updateShowsCountListener;

    public UpdateShowsCountRpcMethod(Map<String, Object> mapWithParams) {
        super(mapWithParams);
    }

    @Override
    protected String getName() {
        return "richmedia.updateShowsCount";
    }

    @Override
    public void successResponse(JsonElement value) throws JSONException {
        // The JSON text is not unwrapped, so a string result reaches the listener with its quotes
        // included. A null value throws NullPointerException before the listener is called.
        String responseString = value.toString();

        if (updateShowsCountListener != null) {
            updateShowsCountListener.complete(responseString, null);
        }
    }

    @Override
    public void errorResponse(RpcError value) {
        if (updateShowsCountListener != null) {
            updateShowsCountListener.complete(null, value);
        }
    }

    /**
     * Replaces any earlier listener; null turns callbacks off.
     */
    public void setUpdateShowsCountListener(UpdateShowsCountListener listener) {
        this.updateShowsCountListener = listener;
    }
}
