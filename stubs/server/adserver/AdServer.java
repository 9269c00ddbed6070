/*
 * Stand-in for the ad and push servers the SDK calls (rich media, install tracking, push
 * registration, show and click counts), which can't be had here. It answers the SDK's signed
 * JSON-RPC POSTs on 127.0.0.1 and serves the banner images, with Range support. It prints one line
 * per call. Start it from the project root:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=adserver.AdServer -Dexec.args="8089 slugterra-api-key"
 */
package adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class AdServer {

    private final HttpServer server;
    private final String apiKey;
    private final Path dataDir;
    private final Map<String, Integer> totals = new ConcurrentHashMap<>();
    /** The printed lines, one per call. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public AdServer(int port, String apiKey, Path dataDir) throws IOException {
        this.apiKey = apiKey;
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/jsonrpc/v1", this::rpc);
        server.createContext("/images/", this::image);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void rpc(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean signed = md5(body + apiKey).equals(exchange.getRequestHeaders().getFirst("X-Sign"));
        String appId = exchange.getRequestHeaders().getFirst("X-AppId");
        JsonElement request = JsonParser.parseString(body);
        JsonElement reply;
        // An empty batch array gets an empty array back. JSON-RPC 2.0 would answer it with a
        // single Invalid Request error instead.
        if (request.isJsonArray()) {
            JsonArray replies = new JsonArray();
            for (JsonElement call : request.getAsJsonArray())
                replies.add(answer(call.getAsJsonObject(), signed, appId));
            reply = replies;
        } else {
            reply = answer(request.getAsJsonObject(), signed, appId);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(JsonObject call, boolean signed, String appId) throws IOException {
        String method = call.get("method").getAsString();
        JsonObject params = call.has("params") ? call.getAsJsonObject("params") : new JsonObject();
        JsonElement result = null;
        JsonObject error = null;
        if (!signed) {
            error = error(-32001, "X-Sign does not match the body and API key");
        } else {
            switch (method) {
                case "richmedia.trackInstalls":
                case "registerForRemoteNotifications":
                    result = new JsonPrimitive("ok");
                    break;
                case "richmedia.ping":
                    result = new JsonPrimitive("pong");
                    break;
                case "richmedia.getBanners":
                    result = banners();
                    break;
                case "richmedia.updateShowsCount":
                case "richmedia.updateClicksCount":
                    String key = method + " " + params.get("bannerContentId").getAsString();
                    result = new JsonPrimitive(totals.merge(key, params.get("count").getAsInt(), Integer::sum));
                    break;
                default:
                    error = error(-32601, "Method not found");
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        // A call with no id is a notification under JSON-RPC 2.0 and gets no reply there. Here it
        // still gets a reply object, with id set to null.
        reply.add("id", call.get("id"));
        if (error != null)
            reply.add("error", error);
        else
            reply.add("result", result);

        String answer = error != null ? "error " + error
                : method.equals("richmedia.getBanners") ? result.getAsJsonObject().get("banners").getAsJsonArray().size() + " banners"
                : result.toString();
        String line = method + " appId=" + appId + " params=" + params + " -> " + answer;
        calls.add(line);
        System.out.println(line);
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    /** banners.json with image addresses on this server, and chooseBanner.js as the chooser. */
    private JsonObject banners() throws IOException {
        JsonArray banners = JsonParser.parseString(Files.readString(dataDir.resolve("banners.json"))).getAsJsonArray();
        for (JsonElement banner : banners) {
            JsonObject contentUrl = banner.getAsJsonObject().getAsJsonObject("contentUrl");
            for (String orientation : contentUrl.keySet())
                contentUrl.addProperty(orientation, url() + contentUrl.get(orientation).getAsString());
        }
        JsonObject result = new JsonObject();
        result.add("banners", banners);
        result.addProperty("func", Files.readString(dataDir.resolve("chooseBanner.js")));
        return result;
    }

    /** GET /images/NAME, whole or from the "bytes=N-" of a Range header. */
    private void image(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = dataDir.resolve(name);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, null);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only N is read from a "bytes=N-M" Range header, so any M is ignored and the reply always
        // runs to the end of the file. HTTP would instead end the span at byte M.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, null);
        } else if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(exchange, 206, java.util.Arrays.copyOfRange(data, from, data.length));
        } else {
            send(exchange, 200, data);
        }
        System.out.println("GET " + name + (range == null ? "" : " " + range) + " -> " + exchange.getResponseCode());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }

    static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: port, API key, and the data folder (stubs/server by default). */
    public static void main(String[] args) throws Exception {
        Path dataDir = Paths.get(args.length > 2 ? args[2] : "stubs/server");
        AdServer adServer = new AdServer(Integer.parseInt(args[0]), args[1], dataDir);
        System.out.println("stand-in ad server on " + adServer.url());
        Thread.currentThread().join();
    }
}
