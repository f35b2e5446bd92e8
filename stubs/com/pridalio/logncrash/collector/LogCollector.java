package com.pridalio.logncrash.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replacement for the log collector and its settings server, which can't be had here: an HTTP
 * server on 127.0.0.1 that keeps every log posted to /v2/log, alone or in a JSON array, and answers
 * each project's settings document at /v2/[settings/]{project}/logsconf. Requests for the named
 * settings host reach it when the JVM's http.proxyHost and http.proxyPort point at it.
 */
public class LogCollector {
    private final HttpServer server;

    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** The settings document's switches and the URLs that network insights measure. */
    public volatile boolean logEnable = true;
    public volatile boolean sessionEnable = true;
    public volatile boolean crashEnable = true;
    public volatile boolean networkInsightsEnable = true;
    public final List<String> networkInsightUrls = Collections.synchronizedList(new ArrayList<String>());

    public LogCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/v2/log")) {
            answer = keep(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (answer == null) {
                status = 400;
                answer = "{\"error\":\"malformed log\"}";
            }
        } else if (path.matches("/v2/(settings/)?[^/]+/logsconf")) {
            answer = settings();
        } else {
            status = 404;
            answer = "{\"error\":\"not found\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Keeps the posted log or logs; null when the body is no valid JSON object or array of them. */
    private String keep(String body) {
        if (!JSONValidator.from(body).validate()) {
            return null;
        }
        try {
            Object parsed = JSON.parse(body);
            if (parsed instanceof JSONObject) {
                logs.add((JSONObject) parsed);
            } else if (parsed instanceof JSONArray) {
                logs.addAll(((JSONArray) parsed).toJavaList(JSONObject.class));
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return "{\"status\":\"ok\"}";
    }

    private String settings() {
        JSONObject result = new JSONObject();
        result.put("log", switchOf(logEnable));
        result.put("session", switchOf(sessionEnable));
        result.put("crash", switchOf(crashEnable));
        JSONObject networkInsights = switchOf(networkInsightsEnable);
        networkInsights.put("urls", new JSONArray(new ArrayList<Object>(networkInsightUrls)));
        result.put("networkinsights", networkInsights);
        JSONObject document = new JSONObject();
        document.put("result", result);
        return document.toJSONString();
    }

    private static JSONObject switchOf(boolean enable) {
        JSONObject setting = new JSONObject();
        setting.put("enable", enable);
        return setting;
    }
}
