// Stand-ins for the word services: word sense (api.sample-vendor.example/api/android/ai/word-sense,
// an AI service, so a plain reply computed from the request and the word list), the wordbook
// (api.wordbook.example/api/android/contextual-meaning-favorites, favourites per account in
// memory) and word speech (/translate_tts on the Google hosts, handed on to Debian's espeak-ng for
// the speech and lame for the MP3).
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WordStubs {
    /** Word-sense lookups one token may make in a day before the server answers 429. */
    public static final int DAILY_LOOKUPS = 300;
    /** Favourites per page of the wordbook list. */
    static final int PAGE_SIZE = 3;

    public static final Map<String, Integer> lookups = new ConcurrentHashMap<>();
    /** Meanings by meaningRef: the word-sense request with its explanation. */
    private static final Map<String, JSONObject> meanings = new ConcurrentHashMap<>();
    /** Favourites by account e-mail, in the order saved. */
    public static final Map<String, List<JSONObject>> favorites = new ConcurrentHashMap<>();
    /** Speech hosts here answer 503, for tests. */
    public static volatile boolean speechRefusing;

    private WordStubs() {}

    static void install(StubServer server) {
        server.route("api.sample-vendor.example", "/api/android/ai/word-sense", WordStubs::wordSense)
                .route("api.wordbook.example", "/api/android/contextual-meaning-favorites", WordStubs::wordbook);
        for (String host : TranslationStubs.GOOGLE_HOSTS) server.route(host, "/translate_tts", WordStubs::speech);
    }

    private static void wordSense(HttpExchange exchange) throws Exception {
        String bearer = StubServer.bearer(exchange);
        if (bearer == null || AccountStubs.account(bearer) == null && !AccountStubs.isAnonymous(bearer)) {
            StubServer.fail(exchange, 401, "ANDROID_IDENTITY_REQUIRED");
            return;
        }
        if (lookups.merge(bearer, 1, Integer::sum) > DAILY_LOOKUPS) { StubServer.fail(exchange, 429, "WORD_SENSE_DAILY_QUOTA_EXCEEDED"); return; }
        JSONObject request = new JSONObject(StubServer.body(exchange));
        String word = request.getString("word"), sentence = request.getString("sentence");
        String target = request.optString("explainLanguage", "en");
        String translated = StubWords.word(word.replaceAll("[^\\p{L}']", ""), target);
        String explanation = "**" + word + "**" + (translated == null ? "" : " — " + translated) + "\n\n"
                + "In \"" + sentence + "\", " + word + " is used as written.";
        String meaningRef = "meaning-" + UUID.randomUUID();
        meanings.put(meaningRef, new JSONObject(request.toString()).put("explanation", explanation));
        StubServer.ok(exchange, new JSONObject().put("word", word).put("sentence", sentence).put("explanation", explanation)
                .put("model", "stand-in").put("cached", false).put("meaningRef", meaningRef)
                .put("favoriteKey", request.optString("videoId") + ":" + word.toLowerCase() + ":" + NaturalSentenceStubs.sha256(sentence).substring(0, 16))
                .put("favoriteEligible", true));
    }

    private static void wordbook(HttpExchange exchange) throws Exception {
        AccountStubs.Account account = AccountStubs.account(StubServer.bearer(exchange));
        if (account == null) { StubServer.fail(exchange, 401, "ANDROID_ACCOUNT_REQUIRED"); return; }
        List<JSONObject> saved = favorites.computeIfAbsent(account.email, ignored -> new java.util.concurrent.CopyOnWriteArrayList<>());
        String path = exchange.getRequestURI().getPath().substring("/api/android/contextual-meaning-favorites".length());
        Map<String, String> query = AccountStubs.form(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("/status")) {
            JSONObject found = saved.stream().filter(f -> f.optString("favoriteKey").equals(query.get("favoriteKey"))).findFirst().orElse(null);
            StubServer.ok(exchange, new JSONObject().put("favorited", found != null)
                    .put("favoriteId", found == null ? JSONObject.NULL : found.getString("favoriteId")));
        } else if (method.equals("POST") && path.isEmpty()) {
            JSONObject body = new JSONObject(StubServer.body(exchange));
            JSONObject meaning = meanings.get(body.optString("meaningRef"));
            if (meaning == null) { StubServer.fail(exchange, 404, "UNKNOWN_MEANING"); return; }
            JSONObject selection = body.getJSONObject("selection");
            JSONObject favorite = new JSONObject().put("favoriteId", UUID.randomUUID().toString())
                    .put("favoriteKey", body.optString("favoriteKey"))
                    .put("source", body.optJSONObject("source"))
                    .put("selection", new JSONObject(selection.toString()).put("targetText", selection.optString("selectedText")))
                    .put("explanationSnapshot", new JSONObject().put("markdown", meaning.getString("explanation")))
                    .put("language", new JSONObject().put("sourceLanguage", meaning.optString("sourceLanguage"))
                            .put("explainLanguage", meaning.optString("explainLanguage")));
            String key = favorite.getString("favoriteKey");
            saved.removeIf(f -> f.optString("favoriteKey").equals(key));
            saved.add(favorite);
            StubServer.ok(exchange, new JSONObject().put("favorite", favorite));
        } else if (method.equals("DELETE") && path.matches("/[a-fA-F0-9-]{36}")) {
            boolean removed = saved.removeIf(f -> f.optString("favoriteId").equals(path.substring(1)));
            if (!removed) { StubServer.fail(exchange, 404, "UNKNOWN_FAVORITE"); return; }
            StubServer.ok(exchange, new JSONObject().put("deleted", true));
        } else if (method.equals("GET") && path.isEmpty() && "all".equals(query.get("scope"))) {
            List<JSONObject> newest = new ArrayList<>(saved);
            java.util.Collections.reverse(newest);
            int from = query.get("cursor") == null ? 0 : Integer.parseInt(query.get("cursor"));
            int to = Math.min(newest.size(), from + PAGE_SIZE);
            JSONArray items = new JSONArray();
            for (JSONObject favorite : newest.subList(Math.min(from, to), to)) items.put(favorite);
            StubServer.ok(exchange, new JSONObject().put("items", items).put("pagination", new JSONObject()
                    .put("hasMore", to < newest.size()).put("nextCursor", to < newest.size() ? String.valueOf(to) : JSONObject.NULL)));
        } else {
            StubServer.fail(exchange, 404, "NOT_FOUND");
        }
    }

    /** Speaks q in tl with espeak-ng and encodes it as MP3 with lame. */
    private static void speech(HttpExchange exchange) throws Exception {
        if (speechRefusing) { StubServer.send(exchange, 503, "text/plain", "refused"); return; }
        Map<String, String> query = AccountStubs.form(exchange.getRequestURI().getRawQuery());
        String text = query.getOrDefault("q", ""), language = query.getOrDefault("tl", "en");
        if (text.isBlank()) { StubServer.send(exchange, 400, "text/plain", "no q"); return; }
        File wav = File.createTempFile("stub-speech", ".wav"), mp3 = new File(wav.getPath() + ".mp3");
        try {
            String voice = language.toLowerCase().startsWith("zh") ? "cmn" : language.split("-")[0].toLowerCase();
            run("espeak-ng", "-v", voice, "-w", wav.getPath(), "--", text);
            run("lame", "--quiet", wav.getPath(), mp3.getPath());
            StubServer.send(exchange, 200, "audio/mpeg", Files.readAllBytes(mp3.toPath()));
        } finally {
            wav.delete();
            mp3.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException(command[0] + " failed: " + output);
        }
    }
}
