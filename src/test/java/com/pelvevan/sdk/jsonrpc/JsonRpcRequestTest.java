/*
 * Drives JsonRpcRequest against the test server. Several methods go batched in one request, and
 * each reply is routed by id to its method's success or error callback. Every callback writes a
 * line into results, so order and content can be asserted. A reply without an id, or a body that
 * isn't JSON, goes to the request listener instead.
 */
package com.pelvevan.sdk.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.pelvevan.SdkTestCase;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.PingJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.TrackInstallsRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRpcRequestTest extends SdkTestCase {

    /**
     * Each callback appends "name response error", e.g. "ping pong null", so order and content can
     * be compared as text.
     */
    private final List<String> results = new ArrayList<>();

    private PingJsonRpcMethod ping() {
        PingJsonRpcMethod ping = new PingJsonRpcMethod(new HashMap<String, Object>());
        ping.setPingListener((response, error) -> results.add("ping " + response + " " + error));
        return ping;
    }

    private TrackInstallsRpcMethod track(String key, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        TrackInstallsRpcMethod track = new TrackInstallsRpcMethod(params);
        track.setTrackInstallsListener((response, error) -> results.add("track " + response + " " + error));
        return track;
    }

    private static Map<String, String> options(String apiKey) {
        Map<String, String> options = new HashMap<>();
        options.put("kAMJsonRpcRequestParameterApiKey", apiKey);
        options.put("kAMJsonRpcRequestParameterAppIdKey", "slugterra-app");
        return options;
    }

    @Test
    public void aBatchGoesInOnePostAndEachReplyReachesItsMethod() throws Exception {
        // An anonymous method with a name the server doesn't know, so that an error reply gets
        // routed to it.
        BaseJsonRpcMethod unknown = new BaseJsonRpcMethod(new HashMap<String, Object>()) {
            @Override
            public void successResponse(JsonElement value) {
                results.add("unknown " + value);
            }

            @Override
            public void errorResponse(RpcError value) {
                results.add("unknown " + value);
            }

            @Override
            protected String getName() {
                return "richmedia.unknown";
            }
        };

        // The address given here isn't the server's, yet the server records the calls, so the
        // request goes to the address in the pelvevan.server property. The call returns after the
        // replies are handled, so results can be read right away without await.
        new JsonRpcRequest(ping(), track("uid", "u-1"), unknown).startUrlWithOptions("https://ads.example/api/jsonrpc/v1", options(API_KEY));
        assertEquals(3, server.calls.size());
        assertTrue(server.calls.get(1).startsWith("richmedia.trackInstalls appId=slugterra-app params={\"uid\":\"u-1\"}"));
        assertEquals("ping pong null", results.get(0));
        assertEquals("track ok null", results.get(1));
        // -32601 is the JSON-RPC code for a method not found.
        assertTrue(results.get(2), results.get(2).startsWith("unknown RpcError{code=-32601"));
    }

    @Test
    public void aBodyWithNonAsciiTextGoesAsSignedUtf8() throws Exception {
        // Cyrillic and accented text shows the body is UTF-8 both when signed and when sent; the
        // "ok" reply means the signature matched.
        new JsonRpcRequest(track("languageCode", "Слизнячок é")).startUrlWithOptions("https://ads.example/api/jsonrpc/v1", options(API_KEY));
        assertEquals("track ok null", results.get(0));
        assertTrue(server.calls.get(0).contains("Слизнячок é"));
    }

    @Test
    public void aWrongSignatureIsAnErrorForTheMethod() throws Exception {
        new JsonRpcRequest(ping()).startUrlWithOptions("https://ads.example/api/jsonrpc/v1", options("not-the-api-key"));
        // The wrong key yields an error with code -32001, delivered to the ping listener alongside
        // a null response.
        assertTrue(results.get(0), results.get(0).startsWith("ping null RpcError{code=-32001"));
    }

    @Test
    public void aReplyWithoutIdOrWithBadJsonReachesTheRequestListener() throws Exception {
        List<RpcResponse> errors = new ArrayList<>();
        JsonRpcRequest request = new JsonRpcRequest(ping());
        request.setJsonRpcRequestListener(errors::add);
        // A reply with no id can't be matched to any method, so it reaches the request listener;
        // -32700 is the JSON-RPC parse error code.
        request.parseRpcResponse(new Gson().fromJson("[{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700}}]", RpcResponse[].class));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getError().toString().contains("-32700"));

        // the image address answers a PNG, which is no JSON
        request.startUrlWithOptions(server.url() + "/images/portrait.png", options(API_KEY));
        // A body that doesn't parse as JSON reaches the request listener as null, and no method
        // listener runs.
        assertEquals(2, errors.size());
        assertNull(errors.get(1));
        assertTrue(results.isEmpty());
    }

    @Test
    public void pingSucceedsOnlyOnPong() throws Exception {
        // The reply is compared ignoring case: PONG counts as success, while anything else becomes
        // an error with code 0.
        ping().successResponse(new JsonPrimitive("PONG"));
        ping().successResponse(new JsonPrimitive("pang"));
        assertEquals("ping PONG null", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("ping null RpcError{code=0"));
    }
}
