/*
 * Builds a JSON-RPC 2.0 request object from three parts: a method name supplied by the subclass,
 * an id set by the caller, and parameters fixed at construction. Subclasses receive the server's
 * outcome through the two abstract callbacks, one for a result element and one for an RpcError.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonRpcMethod {

    private final String TAG = "AM_BaseJsonRpcMethod";
    /**
     * Member names of the request object, with the protocol version string it always sends.
     */
    private final String KEY_ID = "id";
    private final String KEY_METHOD = "method";
    private final String KEY_PARAMS = "params";
    private final String KEY_VERSION = "jsonrpc";
    private final String VERSION = "2.0";

    private int id;
    private final JSONObject params;

    /**
     * The parameters are wrapped once here and reused by every later getJsonRequest call.
     */
    public BaseJsonRpcMethod(Map<String, Object> mapWithParams) {
        params = new JSONObject(mapWithParams);
    }

    public abstract void successResponse(JsonElement value) throws JSONException;

    public abstract void errorResponse(RpcError value);

    protected abstract String getName();

    /**
     * Call this before getJsonRequest; otherwise the request carries the default id 0.
     */
    public void setId(int value) {
        id = value;
    }

    public int getId() {
        return id;
    }

    /**
     * Puts the four members into a TreeMap, so they come out sorted by key as id, jsonrpc, method,
     * params. The method name is taken from the subclass on every call.
     */
    public JSONObject getJsonRequest() {
        Map<String, Object> map = new TreeMap<String, Object>();

        map.put(KEY_ID, id);
        map.put(KEY_PARAMS, params);
        map.put(KEY_VERSION, VERSION);
        map.put(KEY_METHOD, getName());

        return new JSONObject(map);
    }

}
