/*
 * Every request goes through the one context's handle(), which picks a reply by path and always
 * closes the exchange. now() adds the offset to the local clock in seconds and feeds both the
 * timestamp reply and callers that compare against it. Forms whose MD5 sign matches, compared as
 * lowercase hex, are appended to a synchronized list. accepted() copies that list under the same
 * lock, so callers get a snapshot that later uploads don't change.
 */
package com.lorrelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad service's statistics server, which can't be had here. It answers on this
 * machine's loopback address only:
 * <ul>
 * <li>POST /api/event/get_timestamp/: its clock, {"result":0,"data":{"timestamp":seconds}};</li>
 * <li>POST /api/event/junior_event_count/: checks the form's sign, the MD5 of
 * appkey=..&amp;timestamp=..&amp;appsecret=.. with the secret it was started with, keeps and prints
 * the accepted forms, answers {"result":0}, or a non-zero result with a message on a bad sign;</li>
 * <li>GET any path ending in .zip: the H5 zip it was started with.</li>
 * </ul>
 * Run: {@code java stubs/com/lorrelix/stubs/StatsServer.java PORT SECRET ZIP [CLOCK_OFFSET_SECONDS]}
 */
public class StatsServer {
    private final HttpServer server;
    private final String secret;
    private final File zip;
    private final long clockOffsetSeconds;
    private final List<Map<String, String>> accepted = Collections.synchronizedList(new ArrayList<>());

    public StatsServer(int port, String secret, File zip, long clockOffsetSeconds) throws IOException {
        this.secret = secret;
        this.zip = zip;
        this.clockOffsetSeconds = clockOffsetSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public long now() {
        return System.currentTimeMillis() / 1000 + clockOffsetSeconds;
    }

    /**
     * The forms of the uploads it accepted, oldest first.
     */
    public List<Map<String, String>> accepted() {
        synchronized (accepted) {
            return new ArrayList<>(accepted);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/api/event/get_timestamp/")) {
                send(exchange, 200, "application/json", ("{\"result\":0,\"data\":{\"timestamp\":" + now() + "}}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/event/junior_event_count/")) {
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                String expected = md5("appkey=" + form.get("appkey") + "&timestamp=" + form.get("timestamp") + "&appsecret=" + secret);
                String json;
                if (expected.equals(form.get("sign"))) {
                    accepted.add(form);
                    System.out.println("statistics: accepted from appkey " + form.get("appkey") + ", channel " + form.get("channel") + ": " + form.get("events"));
                    json = "{\"result\":0}";
                } else {
                    json = "{\"result\":1,\"message\":\"bad sign\"}";
                }
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".zip") && zip != null && zip.isFile()) {
                send(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: StatsServer PORT SECRET ZIP [CLOCK_OFFSET_SECONDS]");
            System.exit(2);
        }
        long offset = args.length > 3 ? Long.parseLong(args[3]) : 0;
        StatsServer server = new StatsServer(Integer.parseInt(args[0]), args[1], new File(args[2]), offset);
        System.out.println("statistics stand-in on " + server.baseUrl());
    }
}
