/*
 * Carries one JSON-RPC reply: the result as a raw Gson tree or an error object, plus the id that
 * pairs it with its request.
 */
package com.pelvevan.sdk.jsonrpc.responses;

import com.google.gson.JsonElement;

public class RpcResponse {

    private RpcError error;
    private String id;
    private String jsonrpc;

    private JsonElement result;

    public RpcError getError() {
        return error;
    }

    public String getId() {
        return id;
    }

    public JsonElement getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "jsonrpc: " + jsonrpc + " result: " + result + " error: " + error + " id: " + id;
    }
}
