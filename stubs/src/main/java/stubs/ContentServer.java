/*
 * Stand-in for the beacon content server, which cannot be had here. A small HTTP server that does that
 * server's work on a JSON data file of app keys, each with its beacons and the push content per beacon id.
 * The data file is read anew for each request; detection logs and battery levels are kept in memory.
 * Usage: java stubs.ContentServer PORT DATA_FILE
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes five request paths to handlers. Four read the args object from a JSON request body, look
 * the app up by key in the data file and reply with status 200: either a JSON envelope of method,
 * result flag and error message, or, for detect logs, a bare 1 or 0. The power update instead
 * reads the URL query, matches major-minor as a beacon uuid in the keyed app, or in every app when
 * no key is given, and replies 404 or 200. Accepted detect logs and battery reports go into
 * synchronized lists that detectLogs and batteryLevels hand out.
 */
public final class ContentServer {
    private final Gson gson = new Gson();
    private final Path dataFile;
    private final HttpServer server;
    private final List<Map<String, String>> detectLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> batteryLevels = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public ContentServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/rest/beacons/get_beacons_withkey", exchange -> answer(exchange, beaconList(args(exchange))));
        server.createContext("/api/rest/beacons/beacon_detect_log", exchange -> answer(exchange, detectLog(args(exchange))));
        server.createContext("/api/rest/notifications/push_message", exchange -> answer(exchange, pushMessage(args(exchange), "beacon_uuid")));
        server.createContext("/api/rest/notifications/push_message_by_id", exchange -> answer(exchange, pushMessage(args(exchange), "beacon_id")));
        server.createContext("/wifi/beacon_update_power", this::updatePower);
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("content server on 127.0.0.1:" + server.port() + " with " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Map<String, String>> detectLogs() {
        return detectLogs;
    }

    public List<Map<String, String>> batteryLevels() {
        return batteryLevels;
    }

    private JsonObject beaconList(JsonObject args) throws IOException {
        JsonObject app = app(args.get("key"));
        JsonObject content = new JsonObject();
        content.add("listBeacons", app == null ? new JsonArray() : app.getAsJsonArray("beacons"));
        JsonObject answer = envelope("get_beacons_withkey", app == null ? "unknown app key" : null);
        answer.add("result_content", content);
        return answer;
    }

    private String detectLog(JsonObject args) throws IOException {
        JsonObject app = app(args.get("appkey"));
        if (app == null || beacon(app, "uuid", args.get("beacon_uuid").getAsString()) == null) {
            return "0";
        }
        Map<String, String> log = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> arg : args.entrySet()) {
            log.put(arg.getKey(), arg.getValue().getAsString());
        }
        store(detectLogs, "detect log", log);
        return "1";
    }

    private JsonObject pushMessage(JsonObject args, String by) throws IOException {
        boolean byId = by.equals("beacon_id");
        String method = byId ? "push_message_by_id" : "push_message";
        JsonObject app = app(args.get("key"));
        JsonObject beacon = app == null ? null : beacon(app, byId ? "beaconID" : "uuid", args.get(by).getAsString());
        JsonElement content = beacon == null ? null : app.getAsJsonObject("content").get(beacon.get("beaconID").getAsString());
        if (content == null) {
            return envelope(method, "no push content assigned");
        }
        JsonObject answer = envelope(method, null);
        answer.add("result_content", content);
        return answer;
    }

    private void updatePower(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        String uuid = query.get("major") + "-" + query.get("minor");
        boolean known = false;
        for (Map.Entry<String, JsonElement> app : data().entrySet()) {
            if (!query.containsKey("key") || query.get("key").equals(app.getKey())) {
                known |= beacon(app.getValue().getAsJsonObject(), "uuid", uuid) != null;
            }
        }
        if (!known || !query.containsKey("battery")) {
            reply(exchange, 404, "unknown beacon " + uuid);
            return;
        }
        store(batteryLevels, "battery level", query);
        reply(exchange, 200, "1");
    }

    private void store(List<Map<String, String>> list, String what, Map<String, String> record) {
        list.add(record);
        System.out.println("stored " + what + ": " + record);
    }

    private JsonObject envelope(String method, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("method", method);
        if (error == null) {
            answer.addProperty("resource", method.startsWith("push") ? "notifications" : "beacons");
        }
        answer.addProperty("result", error == null ? "1" : "0");
        answer.addProperty("error_msg", error == null ? "" : error);
        return answer;
    }

    private JsonObject data() throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }

    private JsonObject app(JsonElement key) throws IOException {
        JsonElement app = key == null ? null : data().get(key.getAsString());
        return app == null ? null : app.getAsJsonObject();
    }

    private static JsonObject beacon(JsonObject app, String field, String value) {
        for (JsonElement beacon : app.getAsJsonArray("beacons")) {
            if (beacon.getAsJsonObject().get(field).getAsString().equals(value)) {
                return beacon.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject args(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class).getAsJsonObject("args");
        }
    }

    private void answer(HttpExchange exchange, Object answer) throws IOException {
        reply(exchange, 200, answer instanceof String ? (String) answer : gson.toJson(answer));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
