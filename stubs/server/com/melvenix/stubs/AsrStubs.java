// Stand-in for the speech model CDN (cdn.models.example/assets/<version>/<name>): serves the
// stand-in model files in stubs/models, which src/main/assets/asr/models.json lists with their
// sizes and SHA-256. The real model weights cannot be had here.
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AsrStubs {
    /** Files served in place of the stand-in ones, by "<version>/<name>", for tests. */
    public static final Map<String, byte[]> replaced = new ConcurrentHashMap<>();

    private AsrStubs() {}

    static void install(StubServer server) {
        server.route("cdn.models.example", "/assets/", AsrStubs::model);
    }

    private static void model(HttpExchange exchange) throws Exception {
        String key = exchange.getRequestURI().getPath().substring("/assets/".length());
        File file = new File(System.getProperty("stub.models", "stubs/models"), key);
        byte[] bytes = replaced.get(key);
        if (bytes == null && (!key.matches("[A-Za-z0-9.-]+/[A-Za-z0-9_.-]+") || !file.isFile())) {
            StubServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StubServer.send(exchange, 200, "application/octet-stream", bytes != null ? bytes : Files.readAllBytes(file.toPath()));
    }
}
