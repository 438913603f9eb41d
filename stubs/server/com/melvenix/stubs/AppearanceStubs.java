// Stand-in for the account server's saved-style library
// (api.app.example/api/android/appearance-schemes): one library per account, kept in memory.
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppearanceStubs {
    /** The custom schemes a library may hold besides the built-in default. */
    static final int CUSTOM_LIMIT = 12;
    static final String DEFAULT_ID = "built_in_default";

    private static final Map<String, JSONObject> libraries = new ConcurrentHashMap<>();

    private AppearanceStubs() {}

    static void install(StubServer server) {
        server.route("api.app.example", "/api/android/appearance-schemes", AppearanceStubs::schemes);
    }

    private static void schemes(HttpExchange exchange) throws Exception {
        AccountStubs.Account account = AccountStubs.account(StubServer.bearer(exchange));
        if (account == null) { StubServer.fail(exchange, 401, "ANDROID_ACCOUNT_REQUIRED"); return; }
        if ("GET".equals(exchange.getRequestMethod())) {
            JSONObject kept = libraries.get(account.email);
            StubServer.ok(exchange, kept != null ? kept : new JSONObject()
                    .put("builtInDefaultScheme", new JSONObject().put("id", DEFAULT_ID).put("savedAppearance", new JSONObject()))
                    .put("customSchemes", new JSONArray())
                    .put("activeSchemeId", DEFAULT_ID));
            return;
        }
        JSONObject library = new JSONObject(StubServer.body(exchange));
        JSONObject defaultScheme = library.optJSONObject("builtInDefaultScheme");
        JSONArray customs = library.optJSONArray("customSchemes");
        if (defaultScheme == null || !DEFAULT_ID.equals(defaultScheme.optString("id"))
                || defaultScheme.optJSONObject("savedAppearance") == null
                || customs == null || customs.length() > CUSTOM_LIMIT) {
            StubServer.fail(exchange, 400, "INVALID_SCHEME_LIBRARY");
            return;
        }
        library.put("updatedAt", Instant.now().toString());
        libraries.put(account.email, library);
        StubServer.ok(exchange, library);
    }
}
