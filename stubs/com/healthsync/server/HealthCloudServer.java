/*
 * Replacement health cloud server (the real cloud behind com.healthsync.api.client.ApiRequestTask
 * can't be had). Plain JDK HTTP (com.sun.net.httpserver) on this machine. It keeps, in memory, the
 * records sent per datasource and user, and answers the form POSTs ApiRequestTask makes:
 *   /sendData    datasource, data (a JSON record; its "CusID" is the user), token
 *                -> {"status":"OK"}; a record with the same time as a stored one replaces it
 *   /getData     datasource, cusid, start_time, end_time ("yyyy-MM-dd HH:mm:ss", empty = open), model
 *                -> {"records":[...]} newest first (USER_AGREE records carry the server's current
 *                   privacy version, setting "healthsync.privacy.version", as "NewVersion")
 *   /getMigrationStatus origin     -> {"Result":"OK"} once origin's records were moved, else {"Result":"NONE"}
 *   /startMigration     origin, dest -> moves origin's records to dest: {"status":"OK"}, and
 *                                     {"status":"USER_IN_MIGRATION_LIST"} when origin was moved already
 * Any refused request gets {"status":"FAILED","reason":"..."}.
 * Start: HealthCloudServer.start() from a test (free localhost port; sets the setting
 * "healthsync.api.url" that ApiRequestTask reads), or
 *   java -cp <classes and gson> com.healthsync.server.HealthCloudServer [port]
 */
package com.healthsync.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HealthCloudServer {
    public static final List<String> DATASOURCES = Arrays.asList("USER_PROFILE", "TARGET", "USER_AGREE",
            "DEVICE_OWNER", "DEVICE_ADMIN", "SERVICE", "DEVICE_PROFILE", "SLEEP", "ACTIVITY", "DAILYINFO",
            "HRV", "HQ", "GPS");
    private static final String[] TIME_KEYS = {"start_time", "record_time", "Time"};

    private final HttpServer server;
    /** datasource + "/" + user -> records, oldest first */
    private final Map<String, List<JsonObject>> store = new HashMap<>();
    private final Set<String> migrated = new HashSet<>();
    private final Map<String, Integer> asked = new HashMap<>();

    public HealthCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free localhost port and points ApiRequestTask at it. */
    public static HealthCloudServer start() throws IOException {
        HealthCloudServer s = new HealthCloudServer(0);
        System.setProperty("healthsync.api.url", s.url());
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a record as sendData does. */
    public synchronized String put(String datasource, String json) {
        if (!DATASOURCES.contains(datasource)) return failed("unknown datasource " + datasource);
        JsonObject record;
        try {
            record = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return failed("record is not a JSON object");
        }
        String user = text(record, "CusID");
        if (user.isEmpty()) return failed("record has no CusID");
        List<JsonObject> list = records(datasource, user);
        String time = timeOf(record);
        for (int i = 0; i < list.size(); i++) {
            if (!time.isEmpty() && time.equals(timeOf(list.get(i)))) {
                list.remove(i);
                break;
            }
        }
        list.add(record);
        return "{\"status\":\"OK\"}";
    }

    /** The records stored for a user under a datasource, oldest first. */
    public synchronized List<JsonObject> records(String datasource, String user) {
        List<JsonObject> list = store.get(datasource + "/" + user);
        if (list == null) {
            list = new ArrayList<>();
            store.put(datasource + "/" + user, list);
        }
        return list;
    }

    /** How many getData requests a datasource had. */
    public synchronized int timesAsked(String datasource) {
        return asked.getOrDefault(datasource, 0);
    }

    synchronized String get(Map<String, String> p) {
        String datasource = p.getOrDefault("datasource", "");
        asked.put(datasource, timesAsked(datasource) + 1);
        String user = p.getOrDefault("cusid", "");
        if (!DATASOURCES.contains(datasource)) return failed("unknown datasource " + datasource);
        if (user.isEmpty()) return failed("no user given");
        String from = p.getOrDefault("start_time", ""), to = p.getOrDefault("end_time", "");
        String model = p.getOrDefault("model", "");
        StringBuilder out = new StringBuilder("{\"records\":[");
        List<JsonObject> list = records(datasource, user);
        boolean first = true;
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject r = list.get(i).deepCopy();
            String time = timeOf(r);
            if ((!from.isEmpty() && time.compareTo(from) < 0) || (!to.isEmpty() && time.compareTo(to) > 0)) continue;
            if (!model.isEmpty() && r.has("ModelName") && !model.equals(text(r, "ModelName"))) continue;
            if (datasource.equals("USER_AGREE")) {
                r.addProperty("NewVersion", System.getProperty("healthsync.privacy.version", "2"));
            }
            out.append(first ? "" : ",").append(r.toString());
            first = false;
        }
        return out.append("]}").toString();
    }

    synchronized String migrationStatus(String origin) {
        return "{\"Result\":\"" + (migrated.contains(origin) ? "OK" : "NONE") + "\"}";
    }

    synchronized String migrate(String origin, String dest) {
        if (origin.isEmpty() || dest.isEmpty()) return failed("origin and destination are needed");
        if (migrated.contains(origin)) return "{\"status\":\"USER_IN_MIGRATION_LIST\"}";
        for (String datasource : origin.equals(dest) ? new ArrayList<String>() : DATASOURCES) {
            List<JsonObject> from = records(datasource, origin);
            for (JsonObject r : from) {
                r.addProperty("CusID", dest);
                put(datasource, r.toString());
            }
            from.clear();
        }
        migrated.add(origin);
        return "{\"status\":\"OK\"}";
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            Map<String, String> p = parseForm(ex.getRequestBody());
            switch (ex.getRequestURI().getPath()) {
                case "/sendData": reply = put(p.getOrDefault("datasource", ""), p.getOrDefault("data", "")); break;
                case "/getData": reply = get(p); break;
                case "/getMigrationStatus": reply = migrationStatus(p.getOrDefault("origin", "")); break;
                case "/startMigration": reply = migrate(p.getOrDefault("origin", ""), p.getOrDefault("dest", "")); break;
                default: reply = failed("unknown operation " + ex.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            reply = failed(e.toString());
        }
        byte[] body = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        Map<String, String> p = new HashMap<>();
        for (String pair : buf.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static String timeOf(JsonObject r) {
        for (String key : TIME_KEYS) {
            if (r.has(key)) return text(r, key);
        }
        return "";
    }

    private static String text(JsonObject r, String key) {
        JsonElement e = r.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String failed(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "FAILED");
        o.addProperty("reason", reason);
        return o.toString();
    }

    public static void main(String[] args) throws IOException {
        HealthCloudServer s = new HealthCloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("health cloud server at " + s.url());
    }
}
