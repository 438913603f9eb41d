// Stand-in for the translation servers: Google's web endpoints (translate.googleapis.com,
// clients5.google.com, translate.google.com: /translate_a/t and /translate_a/single) and the
// context translation endpoint (api.translation-service.example/api/android/ai/translate-chunk).
// Every translation comes from the stand-ins' word list.
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TranslationStubs {
    /** Sentences one token may have translated in context before the server answers 402. */
    public static final int CONTEXT_ALLOWANCE = 2_000;
    static final String[] GOOGLE_HOSTS = {"translate.googleapis.com", "clients5.google.com", "translate.google.com"};

    /** A host here answers every translation with this status instead (429, 5xx), for tests. */
    public static final Map<String, Integer> refusing = new ConcurrentHashMap<>();
    /** While set, Google requests wait (up to 10 s) for it to open before they are answered, for tests. */
    public static volatile CountDownLatch held;
    /** Requests per Google host. */
    public static final Map<String, AtomicInteger> googleRequests = new ConcurrentHashMap<>();
    /** Context sentences so far per bearer token. */
    public static final Map<String, Integer> contextUsed = new ConcurrentHashMap<>();

    private TranslationStubs() {}

    static void install(StubServer server) {
        for (String host : GOOGLE_HOSTS) server.route(host, "/translate_a/", TranslationStubs::google);
        server.route("api.translation-service.example", "/api/android/ai/translate-chunk", TranslationStubs::context);
    }

    private static void google(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        googleRequests.computeIfAbsent(host, ignored -> new AtomicInteger()).incrementAndGet();
        Integer refusal = refusing.get(host);
        if (refusal != null) { StubServer.send(exchange, refusal, "text/plain", "refused"); return; }
        CountDownLatch hold = held;
        if (hold != null) hold.await(10, TimeUnit.SECONDS);
        Map<String, String> query = AccountStubs.form(exchange.getRequestURI().getRawQuery());
        String target = query.get("tl");
        // The q values are read only from the request body, so a q passed in the query string, as
        // Google's endpoints also accept on GET requests, is ignored here and such a request gets
        // 400.
        List<String> sentences = values(StubServer.body(exchange), "q");
        if (sentences.isEmpty()) { StubServer.send(exchange, 400, "text/plain", "no q"); return; }
        if (exchange.getRequestURI().getPath().equals("/translate_a/single")) {
            String sentence = sentences.get(0);
            // The reply is only [[[translation, source]]] for the first q. Google's single
            // endpoint answers with a larger nested array that holds more fields.
            StubServer.json(exchange, 200, new JSONArray().put(new JSONArray()
                    .put(new JSONArray().put(StubWords.translate(sentence, target)).put(sentence))));
            return;
        }
        JSONArray translated = new JSONArray();
        for (String sentence : sentences) translated.put(StubWords.translate(sentence, target));
        StubServer.json(exchange, 200, translated);
    }

    private static void context(HttpExchange exchange) throws Exception {
        String bearer = StubServer.bearer(exchange);
        if (bearer == null) { StubServer.fail(exchange, 401, "ANDROID_IDENTITY_REQUIRED"); return; }
        JSONObject body = new JSONObject(StubServer.body(exchange));
        JSONArray sentences = body.getJSONArray("sentences");
        if (contextUsed.merge(bearer, sentences.length(), Integer::sum) > CONTEXT_ALLOWANCE) {
            StubServer.fail(exchange, 402, "DAILY_QUOTA_EXHAUSTED");
            return;
        }
        JSONArray translated = new JSONArray();
        for (int index = 0; index < sentences.length(); index++) {
            JSONObject sentence = sentences.getJSONObject(index);
            translated.put(new JSONObject(sentence.toString())
                    .put("translatedText", StubWords.translate(sentence.getString("sourceText"), body.getString("targetLanguage"))));
        }
        StubServer.ok(exchange, new JSONObject().put("videoId", body.getString("videoId"))
                .put("sourceLanguage", body.getString("sourceLanguage"))
                .put("targetLanguage", body.getString("targetLanguage")).put("sentences", translated));
    }

    /** Every value of a repeated form field, in order. */
    static List<String> values(String form, String name) {
        List<String> values = new ArrayList<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals(name)) {
                values.add(URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
