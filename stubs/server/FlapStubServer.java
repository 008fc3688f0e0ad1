// Stand-in for the app's server: a small in-memory HTTP server on 127.0.0.1, seeded from stubs/data.json.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlapStubServer {

    private static final String SECTIONS_PREFIX = "/v1/sections/";
    private static final int DEFAULT_LIMIT = 20;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final JsonObject data;
    /** The calls of each area of the app, tried in order after the built-in ones. */
    private final List<Route> routes = new ArrayList<>();

    /** A group of calls: answers the ones it knows (a JSON body to send with 200), returns null for the others. */
    public interface Route {
        JsonElement answer(FlapStubServer server, String method, String path, Map<String, String> query, JsonObject body);
    }

    /** Thrown by a route to answer with an error status and message. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The server's whole state, as loaded from the data file and changed by the calls since. */
    public JsonObject data() {
        return data;
    }

    /** The object under {@code key} in {@code parent}, made (empty) when it isn't there. */
    public static JsonObject object(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    /** The array under {@code key} in {@code parent}, made (empty) when it isn't there. */
    public static JsonArray array(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonArray()) parent.add(key, new JsonArray());
        return parent.getAsJsonArray(key);
    }

    /** The section of that id in the state, or null. */
    public JsonObject section(String remoteId) {
        return findSection(remoteId);
    }

    private FlapStubServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /** Binds 127.0.0.1:port (0 = any free port), loads the data file and starts serving. */
    public static FlapStubServer start(int port, Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FlapStubServer stub = new FlapStubServer(http, data);
        http.createContext("/", stub::handle);
        // Each area of the app adds its calls here.
        stub.routes.add(new SectionSwitcherRoute());
        stub.routes.add(new NavRoute());
        stub.routes.add(new FollowRoute());
        stub.routes.add(new ExploreAdsRoute());
        stub.routes.add(new LikesRoute());
        stub.routes.add(new CommentaryRoute());
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/data.json");
        FlapStubServer stub = start(port, dataFile);
        System.out.println(stub.baseUrl());
    }

    // ---- request handling ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = null;
            if ("POST".equals(method)) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            } else if (!"GET".equals(method)) {
                send(exchange, 405, error("Method not allowed"));
                return;
            }
            JsonElement answer = null;
            for (Route route : routes) {
                answer = route.answer(this, method, path, query, body);
                if (answer != null) break;
            }
            if (answer != null) {
                send(exchange, 200, answer);
            } else if (!"GET".equals(method)) {
                send(exchange, 404, error("Unknown path: " + path));
            } else if (path.equals("/v1/user")) {
                sendFromData(exchange, "user");
            } else if (path.equals("/v1/config/templates")) {
                sendFromData(exchange, "templates");
            } else if (path.startsWith(SECTIONS_PREFIX) && path.length() > SECTIONS_PREFIX.length()) {
                String remoteId = decode(path.substring(SECTIONS_PREFIX.length()));
                sendSectionPage(exchange, remoteId, query);
            } else {
                send(exchange, 404, error("Unknown path: " + path));
            }
        } catch (Failure e) {
            send(exchange, e.status, error(e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, error("Server error: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void sendFromData(HttpExchange exchange, String key) throws IOException {
        JsonElement value = data.get(key);
        if (value == null) {
            send(exchange, 404, error("No " + key + " in data"));
        } else {
            send(exchange, 200, value);
        }
    }

    private void sendSectionPage(HttpExchange exchange, String remoteId, Map<String, String> query)
            throws IOException {
        JsonObject section = findSection(remoteId);
        if (section == null) {
            send(exchange, 404, error("Unknown section: " + remoteId));
            return;
        }
        int start;
        int limit;
        try {
            start = intParam(query, "pageKey", 0);
            limit = intParam(query, "limit", DEFAULT_LIMIT);
        } catch (NumberFormatException e) {
            send(exchange, 400, error("pageKey and limit must be integers"));
            return;
        }
        if (start < 0 || limit <= 0) {
            send(exchange, 400, error("pageKey must be >= 0 and limit > 0"));
            return;
        }

        JsonArray allItems = section.has("items") ? section.getAsJsonArray("items") : new JsonArray();
        JsonArray page = new JsonArray();
        int end = Math.min(allItems.size(), start + limit);
        for (int i = start; i < end; i++) {
            page.add(allItems.get(i).deepCopy());
        }

        JsonObject header = section.deepCopy();
        header.remove("items");
        // Whether the user blocked the section's person: the comments screen's list of blocked people says.
        if (section.has("authorUserid")) {
            header.addProperty("blocked", array(object(data, "commentary"), "blocked").contains(section.get("authorUserid")));
        }

        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("section", header);
        body.add("items", page);
        body.addProperty("pageKey", end < allItems.size() ? String.valueOf(end) : null);
        send(exchange, 200, body);
    }

    private JsonObject findSection(String remoteId) {
        JsonArray sections = data.getAsJsonArray("sections");
        if (sections == null) {
            return null;
        }
        for (JsonElement element : sections) {
            JsonObject section = element.getAsJsonObject();
            if (section.has("remoteId") && remoteId.equals(section.get("remoteId").getAsString())) {
                return section;
            }
        }
        return null;
    }

    // ---- helpers ----

    /** An absent or empty parameter gives the fallback; anything else must be an integer. */
    private static int intParam(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            String name = decode(separator < 0 ? pair : pair.substring(0, separator));
            String value = separator < 0 ? "" : decode(pair.substring(separator + 1));
            result.put(name, value);
        }
        return result;
    }

    private static String decode(String encoded) {
        return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("message", message);
        return body;
    }

    private void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
