// Stand-in for every server the app calls: one HTTPS server on 127.0.0.1:443 that picks a route
// by the Host header. stubs/hosts maps the app's server names here, and the certificate made at
// build time (target/stub-server.p12) names them all; see README.md.
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    /** Handles one request for a host; answers through the exchange. */
    public interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static StubServer running;

    /** Per host, the routes by path prefix. */
    private final Map<String, Map<String, Route>> hosts = new ConcurrentHashMap<>();

    private StubServer() {}

    /** Starts the server once per class loader; later calls return the running one. */
    public static synchronized StubServer start() throws Exception {
        if (running != null) return running;
        StubServer stub = new StubServer();
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", stub::dispatch);
        AccountStubs.install(stub);
        AppearanceStubs.install(stub);
        NaturalSentenceStubs.install(stub);
        TranslationStubs.install(stub);
        UpdateStubs.install(stub);
        AsrStubs.install(stub);
        WordStubs.install(stub);
        server.start();
        running = stub;
        return stub;
    }

    /** Serves the requests to this host whose path starts with the prefix (the longest prefix wins). */
    public StubServer route(String host, String pathPrefix, Route route) {
        hosts.computeIfAbsent(host, ignored -> new ConcurrentHashMap<>()).put(pathPrefix, route);
        return this;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        Route route = null;
        int longest = -1;
        for (Map.Entry<String, Route> entry : hosts.getOrDefault(host, Map.of()).entrySet()) {
            if (path.startsWith(entry.getKey()) && entry.getKey().length() > longest) {
                route = entry.getValue();
                longest = entry.getKey().length();
            }
        }
        try {
            if (route == null) send(exchange, 404, "text/plain", "no stand-in for " + host + path);
            else route.handle(exchange);
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error));
        } finally {
            exchange.close();
        }
    }

    // Helpers for the routes.

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The Bearer token of the request, or null. */
    public static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    /** Answers {success: true, data}. */
    public static void ok(HttpExchange exchange, Object data) throws Exception {
        json(exchange, 200, new JSONObject().put("success", true).put("data", data));
    }

    /** Answers {success: false, code, message} with the given status. */
    public static void fail(HttpExchange exchange, int status, String code) throws Exception {
        json(exchange, status, new JSONObject().put("success", false).put("code", code).put("message", code));
    }

    public static void json(HttpExchange exchange, int status, Object json) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    public static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
