// Stand-in for the release download host (download.sample-vendor.example): serves one stand-in
// update package, and puts its release manifest (one versionCode above the app's, with the size
// and SHA-256 computed from that file at start) into the AI identity reply.
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateStubs {
    /** The app's own versionCode, from src/main/AndroidManifest.xml. */
    static final long INSTALLED_VERSION_CODE = 1;
    static final String VERSION_NAME = "1.0.1";
    static final String PATH = "/android/sample-app-android-v" + VERSION_NAME + ".apk";

    /** The file the download host serves. */
    public static volatile byte[] apk;

    private UpdateStubs() {}

    static void install(StubServer server) throws Exception {
        StringBuilder text = new StringBuilder();
        while (text.length() < 8192) text.append("stand-in update package ").append(VERSION_NAME).append('\n');
        apk = text.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        AccountStubs.release = new JSONObject()
                .put("versionCode", INSTALLED_VERSION_CODE + 1)
                .put("versionName", VERSION_NAME)
                .put("minSdk", 26)
                .put("supportedAbis", new JSONArray().put("arm64-v8a").put("armeabi-v7a"))
                .put("apkUrl", "https://download.sample-vendor.example" + PATH)
                .put("sizeBytes", apk.length)
                .put("sha256", sha.toString());
        server.route("download.sample-vendor.example", "/android/", UpdateStubs::download);
    }

    private static void download(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals(PATH)) { StubServer.send(exchange, 404, "text/plain", "not found"); return; }
        StubServer.send(exchange, 200, "application/vnd.android.package-archive", apk);
    }
}
