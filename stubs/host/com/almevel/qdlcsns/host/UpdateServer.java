/*
 * Update checks and APK downloads are served from memory on a free loopback port. addRelease and
 * reset change what later requests see, and requests() records every update call, whether or not
 * its sign matches.
 */
package com.almevel.qdlcsns.host;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's update server, which cannot be reached from here: a small HTTP server on
 * 127.0.0.1. POST /Api/Index/updateVersion checks the request's sign by the rule the app signs with
 * (upper-case MD5 of the secret and the key+value pairs sorted by key) and answers status "200" with
 * the releases it was given, newest first, or status "400" for a wrong sign. GET /NAME serves the
 * APK file given under NAME.
 */
public class UpdateServer {

    private final HttpServer server;
    private final String appSecret;
    private final List<Map<String, String>> releases = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public UpdateServer(String appSecret) throws IOException {
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Offers a release; a null apk gives it a url that the server does not serve.
     */
    public void addRelease(int version, String vername, String desc, String isforce, String fileName, byte[] apk) {
        Map<String, String> release = new LinkedHashMap<>();
        release.put("version", String.valueOf(version));
        release.put("vername", vername);
        release.put("desc", desc);
        release.put("isforce", isforce);
        release.put("url", baseUrl() + fileName);
        releases.add(release);
        if (apk != null) {
            files.put(fileName, apk);
        }
    }

    /**
     * The parameters of each update request received, sign included.
     */
    public List<Map<String, String>> requests() {
        return requests;
    }

    public void reset() {
        releases.clear();
        files.clear();
        requests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/Api/Index/updateVersion")) {
            TreeMap<String, String> params = new Gson().fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    new TypeToken<TreeMap<String, String>>() { }.getType());
            requests.add(params);
            Map<String, Object> answer = new LinkedHashMap<>();
            if (sign(params).equals(params.get("sign"))) {
                List<Map<String, String>> newestFirst = new ArrayList<>(releases);
                newestFirst.sort(Comparator.comparing((Map<String, String> r) -> Integer.valueOf(r.get("version"))).reversed());
                answer.put("status", "200");
                answer.put("data", newestFirst);
            } else {
                answer.put("status", "400");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && files.containsKey(path.substring(1))) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            send(exchange, 200, files.get(path.substring(1)));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private String sign(TreeMap<String, String> params) {
        StringBuilder buffer = new StringBuilder(appSecret);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals("sign")) {
                buffer.append(entry.getKey()).append(entry.getValue());
            }
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(buffer.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
