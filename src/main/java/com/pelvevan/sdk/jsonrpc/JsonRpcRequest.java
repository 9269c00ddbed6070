/*
 * Sends a batch of JSON-RPC method calls to a server in one POST and routes each reply back to the
 * method that made it. A constructor numbers the methods from 1, keeps them in an id-to-method map
 * and collects their request objects in a JSON array. startUrlWithOptions then posts that array
 * with an MD5 signature header, turns the reply into RpcResponse objects and hands them to
 * parseRpcResponse, which calls successResponse or errorResponse on the matching method. Failures
 * that cannot be tied to a method go to the optional listener, which must be set before the
 * request starts to be heard.
 */
package com.pelvevan.sdk.jsonrpc;

import android.content.Context;
import android.util.Log;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonRpcRequest {

    private static final String TAG = "AM_JsonRpcRequest";

    /**
     * Request objects in id order; this becomes the POST body, so "[]" is sent when no method was
     * configured.
     */
    private JSONArray jsonArray;
    /**
     * Lets a reply's numeric id find the method that receives its result.
     */
    private Map<Integer, BaseJsonRpcMethod> methodsMap;
    private JsonRpcRequestListener jsonRpcRequestListener;

    /**
     * Set up this to write to file
     */
    private boolean isWriteToFile = false;

    /**
     * Replaces config.txt in the app's private files on each call, since MODE_PRIVATE does not
     * append; a write failure is only logged.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(PelveVanSdk.getContext().openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private JsonRpcRequest() {
        jsonArray = new JSONArray();
        methodsMap = new HashMap<>();
    }

    /**
     * Ids start at 1 and advance only when a request is added, so skipped nulls use no id: [a,
     * null, b] gives a id 1 and b id 2. On an id clash the request is left out of the array.
     */
    private void configureMethods(List<BaseJsonRpcMethod> methods) {
        int id = 1;
        for (BaseJsonRpcMethod method : methods) {

            if (method == null) {
                AMLogger.e(TAG, "method is null");
                continue;
            }

            method.setId(id);

            BaseJsonRpcMethod previousMethod = methodsMap.put(method.getId(), method);
            if (previousMethod != null) {
                AMLogger.e(TAG, "method to be added has not a unique id");
                continue;
            }

            jsonArray.put(method.getJsonRequest());

            id++;

        }
    }

    public JsonRpcRequest(List<BaseJsonRpcMethod> methods) {
        this();
        if (methods == null || methods.isEmpty()) {
            AMLogger.e(TAG, "methods is null or empty");
        } else {
            configureMethods(methods);
        }
    }

    /**
     * Copies the varargs into a list so both constructors share configureMethods; null or empty
     * input leaves the request with no methods.
     */
    public JsonRpcRequest(BaseJsonRpcMethod... methods) {
        this();
        if (methods == null || methods.length == 0) {
            AMLogger.e(TAG, "methods is null or empty");
        } else {

            List<BaseJsonRpcMethod> methodsList = new ArrayList<>();
            for(int i=0; i<methods.length; i++)
                methodsList.add(methods[i]);

            configureMethods(methodsList);
        }
    }

    private void error(RpcResponse rpcResponse) {
        if (jsonRpcRequestListener != null) {
            jsonRpcRequestListener.error(rpcResponse);
        }
    }

    /**
     * A null array or null element reports error(null) and stops, so later responses are skipped;
     * a response without an id goes to the listener and the loop goes on.
     */
    public void parseRpcResponse(RpcResponse[] rpcResponses) {
        if (rpcResponses == null) {
            AMLogger.e(TAG, "RpcResponse[] is null");
            error(null);
            return;
        }

        for (RpcResponse rpcResponse : rpcResponses) {
            if (rpcResponse == null) {
                AMLogger.e(TAG, "RpcResponse is null");
                error(null);
                return;
            }

            String id = rpcResponse.getId();
            if (id == null || id.isEmpty()) {
                AMLogger.e(TAG, "Error for response: " + rpcResponse);
                error(rpcResponse);
            } else {
                // The id must be a decimal integer string, matching the ids from configureMethods.
                int rpcResponseId = Integer.valueOf(id);

                BaseJsonRpcMethod method = methodsMap.get(rpcResponseId);
                // An unknown id ends the loop: remaining responses are not dispatched and the
                // listener is not told.
                if (method == null) {
                    AMLogger.e(TAG, "method not found in methodsMap!");
                    return;
                }

                // Success needs a result and no error; any other mix, including both null, goes to
                // errorResponse with the possibly null error. A JSONException from the method's
                // own parsing is only logged.
                if (rpcResponse.getResult() != null && rpcResponse.getError() == null) {
                    try {
                        method.successResponse(rpcResponse.getResult());
                    } catch (JSONException e) {
                        AMLogger.e(TAG, "for response: " + rpcResponse + " with error message: " + e.getMessage());
                    }
                } else {
                    method.errorResponse(rpcResponse.getError());
                }
            }

        }
    }

    public interface JsonRpcRequestListener {
        /**
         * Notifies about error
         *
         * @param rpcResponse   Null in case of any unknown error
         */
        void error(RpcResponse rpcResponse);
    }

    public void setJsonRpcRequestListener(JsonRpcRequestListener jsonRpcRequestListener) {
        this.jsonRpcRequestListener = jsonRpcRequestListener;
    }

    /**
     * options must not be null. A null API key still signs, since string concatenation appends the
     * text "null" to the request.
     */
    public void startUrlWithOptions(String urlString, Map<String, String> options) throws IOException {

		/* Options */
        String appId = options.get("kAMJsonRpcRequestParameterAppIdKey");
        String jsonRpcApiKey = options.get("kAMJsonRpcRequestParameterApiKey");

		/* url */
        // The system property pelvevan.server, when set, replaces its scheme, host and port.
        String server = System.getProperty("pelvevan.server");
        // Only the path and query of urlString are kept, so a path of /rpc?a=1 is resolved against
        // the server base.
        URL url = server == null ? new URL(urlString) : new URL(new URL(server), new URL(urlString).getFile());

		/* Prepared data for request */
        String jsonRequest = jsonArray.toString();
        // X-Sign covers the exact body string followed by the API key, so the body must not change
        // after this point.
        String signed = PelveVanSdk.md5(jsonRequest + jsonRpcApiKey);
        AMLogger.i(TAG, "jsonRequest: " + jsonRequest);
        // Logs the URL as passed in, not the one rewritten from pelvevan.server.
        AMLogger.i(TAG, "url: " + urlString);
        AMLogger.i(TAG, "appId: " + appId);
        AMLogger.i(TAG, "apiKey:" + (jsonRpcApiKey == null ? "null" : "<hidden>"));
        AMLogger.i(TAG, "Sign: " + signed);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Only connecting is limited to 5000 ms; no read timeout is set here.
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("POST");

		/* Properties */
        connection.setRequestProperty("X-Platform", "Android");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Sign", signed);
        if (appId != null)
            connection.setRequestProperty("X-AppId", appId);

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(jsonRequest.getBytes(StandardCharsets.UTF_8));

        wr.flush();
        wr.close();

        // For HTTP error statuses getInputStream throws IOException, which reaches the caller
        // without notifying the listener.
        InputStream is = connection.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        try {
            Gson gson = new Gson();
            // Gson returns null for an empty body, reported as error(null).
            JsonElement rawData = gson.fromJson(br, JsonElement.class);

            if (rawData == null) {
                AMLogger.e(TAG, "rawData is NULL");
                error(null);
                return;
            }

            // When enabled, writes request, URL, app id, API key, signature and raw reply, one per
            // line.
            if (isWriteToFile) {
                /* Write requestData to file */
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(jsonRequest);
                stringBuilder.append("\n");
                stringBuilder.append(urlString);
                stringBuilder.append("\n");
                stringBuilder.append(appId);
                stringBuilder.append("\n");
                stringBuilder.append(jsonRpcApiKey);
                stringBuilder.append("\n");
                stringBuilder.append(signed);
                stringBuilder.append("\n");
                stringBuilder.append(rawData.toString());
                stringBuilder.append("\n");
                writeToFile(stringBuilder.toString());
            }

            // An array reply maps element by element and a single object is wrapped in a
            // one-element array; any other JSON, such as a bare number, leaves rpcResponses null,
            // which parseRpcResponse reports as error(null).
            RpcResponse[] rpcResponses = null;
            if (rawData.isJsonArray()) {
                rpcResponses = gson.fromJson(rawData, RpcResponse[].class);
            } else if (rawData.isJsonObject()) {
                RpcResponse rpcResponse = gson.fromJson(rawData, RpcResponse.class);
                rpcResponses = new RpcResponse[] {rpcResponse};
            }

            parseRpcResponse(rpcResponses);
        } catch (JsonSyntaxException e) {
            // Reply JSON that does not fit RpcResponse is reported as error(null) instead of being
            // thrown.
            AMLogger.e(TAG, "jsonSyntaxException with message: " + e.getMessage());
            error(null);
        }
    }

}
