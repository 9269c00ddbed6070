/*
 * Holds a JSON-RPC error's code, message and optional data. The constructor wraps a data string as
 * a JSON string primitive and keeps null when there is none. toString prints all three, which
 * tests match on, e.g. "RpcError{code=-32601".
 */
package com.pelvevan.sdk.jsonrpc.responses;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * The "error" object of a JSON-RPC reply.
 */
public class RpcError {

    private int code;
    private String message;
    private JsonElement data;

    public RpcError(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data == null ? null : new JsonPrimitive(data);
    }

    @Override
    public String toString() {
        return "RpcError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
