/*
 * Replacement firmware update server (the one CloudSyncManager asks can't be had). Plain JDK HTTP
 * (com.sun.net.httpserver) on this machine. It holds published firmware files, each with a version
 * and a channel (release or test), and answers:
 *   GET /dount1.aspx?fw=<v>            release channel
 *   GET /dount.aspx?fw=<v>&test=test   test channel (releases included)
 *       -> "NO" when no published version is newer than v, else "<version>,<site>", where site is
 *          the address the newest file is served from
 *   GET /files/<name>                  the file itself
 * Start: FirmwareServer.start() from a test (free localhost port; sets the setting "fw.server.url"
 * that CloudSyncManager reads), or
 *   java -cp <classes> com.healthsync.server.FirmwareServer [port] [folder]
 * which publishes every file of the folder whose name starts with its version, e.g. 231_watch.bin.
 */
package com.healthsync.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirmwareServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, Boolean> testOnly = new HashMap<>();

    public FirmwareServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free localhost port and points CloudSyncManager at it. */
    public static FirmwareServer start() throws IOException {
        FirmwareServer s = new FirmwareServer(0);
        System.setProperty("fw.server.url", s.url());
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void publish(int version, String name, byte[] data, boolean test) {
        files.put(name, data);
        versions.put(name, version);
        testOnly.put(name, test);
    }

    synchronized String check(int current, boolean test) {
        String newest = null;
        for (String name : versions.keySet()) {
            if ((test || !testOnly.get(name)) && versions.get(name) > current
                    && (newest == null || versions.get(name) > versions.get(newest))) {
                newest = name;
            }
        }
        return newest == null ? "NO" : versions.get(newest) + "," + url() + "/files/" + newest;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        byte[] body;
        int status = 200;
        if (path.equals("/dount1.aspx") || path.equals("/dount.aspx")) {
            int current = -1;
            for (String pair : query.split("&")) {
                if (pair.startsWith("fw=")) current = Integer.parseInt(pair.substring(3));
            }
            body = check(current, path.equals("/dount.aspx") && query.contains("test=test")).getBytes("UTF-8");
        } else {
            synchronized (this) {
                body = path.startsWith("/files/") ? files.get(path.substring(7)) : null;
            }
            if (body == null) {
                status = 404;
                body = "not found".getBytes("UTF-8");
            }
        }
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        FirmwareServer s = new FirmwareServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        File[] list = new File(args.length > 1 ? args[1] : ".").listFiles();
        for (File f : list == null ? new File[0] : list) {
            String digits = f.getName().replaceAll("^(\\d+).*", "$1");
            if (f.isFile() && !digits.equals(f.getName()) && !digits.isEmpty() && Character.isDigit(digits.charAt(0))) {
                s.publish(Integer.parseInt(digits), f.getName(), Files.readAllBytes(f.toPath()), false);
            }
        }
        System.out.println("firmware server at " + s.url());
    }
}
