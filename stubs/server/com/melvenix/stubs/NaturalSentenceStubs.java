// Stand-in for the natural-sentence server (api.subtitle-service.example/api/android/ai/): keeps an
// uploaded caption source, and answers each observation with the sentence around the asked token,
// cut at sentence-ending punctuation or, where the source has none, every SENTENCE_WORDS words.
// Also the windowed punctuation route, which marks the same sentences with @N@.
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NaturalSentenceStubs {
    /** Observations one token may make before the server answers 402. */
    public static final int ALLOWANCE = 500;
    /** Without punctuation in the source, a sentence ends after this many words. */
    static final int SENTENCE_WORDS = 8;

    /** Observations so far per bearer token. */
    public static final Map<String, Integer> used = new ConcurrentHashMap<>();
    /** Kept sources by subtitle id. */
    public static final Map<String, JSONObject> sources = new ConcurrentHashMap<>();

    private NaturalSentenceStubs() {}

    static void install(StubServer server) {
        server.route("api.subtitle-service.example", "/api/android/ai/natural-sentences/", NaturalSentenceStubs::naturalSentences)
                .route("api.subtitle-service.example", "/api/android/ai/punctuation", NaturalSentenceStubs::punctuation);
    }

    private static void naturalSentences(HttpExchange exchange) throws Exception {
        String bearer = StubServer.bearer(exchange);
        if (bearer == null) { StubServer.fail(exchange, 401, "ANDROID_IDENTITY_REQUIRED"); return; }
        String text = StubServer.body(exchange);
        JSONObject body = new JSONObject(text);
        if (exchange.getRequestURI().getPath().endsWith("/source")) {
            String id = "sha256-" + sha256(text);
            sources.put(id, body);
            StubServer.ok(exchange, new JSONObject().put("subtitleId", id));
            return;
        }
        JSONObject source = sources.get(body.optString("subtitleId"));
        if (source == null) { StubServer.fail(exchange, 404, "UNKNOWN_SUBTITLE"); return; }
        if (used.merge(bearer, 1, Integer::sum) > ALLOWANCE) { StubServer.fail(exchange, 402, "DAILY_QUOTA_EXHAUSTED"); return; }
        JSONArray tokens = source.getJSONArray("tokens");
        JSONObject ask = body.getJSONObject("naturalSentenceObservationRequest");
        int at = "forward".equals(ask.optString("kind"))
                ? ask.getInt("stableBlockEndTokenIndex") : ask.getInt("targetTokenIndex");
        if (at < 0 || at >= tokens.length()) { StubServer.fail(exchange, 400, "TOKEN_OUT_OF_RANGE"); return; }
        boolean[] starts = sentenceStarts(words(tokens));
        int start = at, end = at + 1;
        while (start > 0 && !starts[start]) start--;
        while (end < tokens.length() && !starts[end]) end++;
        // The client's facts that this answer replaces: those overlapping it or ending where it starts.
        JSONArray base = new JSONArray();
        JSONArray sentences = new JSONArray();
        JSONArray clientFacts = body.getJSONObject("naturalSentencePlanningContext").getJSONArray("sentences");
        for (int index = 0; index < clientFacts.length(); index++) {
            JSONObject fact = clientFacts.getJSONObject(index);
            int factStart = fact.getInt("startTokenIndex"), factEnd = fact.getInt("endTokenIndex");
            if (factEnd == start || factStart < end && start < factEnd) {
                base.put(fact);
                if (factEnd == start) sentences.put(fact);
            }
        }
        sentences.put(fact(source, start, end, body.optString("targetLanguage")));
        StubServer.ok(exchange, new JSONObject()
                .put("observationPlan", new JSONObject().put("anchorKey", "token:" + start))
                .put("sentenceReconciliation", new JSONObject().put("modelVersion", 3).put("sentences", sentences))
                .put("startTokenIndex", start).put("endTokenIndex", end)
                .put("reconciliationBase", base));
    }

    private static JSONObject fact(JSONObject source, int start, int end, String target) throws Exception {
        JSONArray tokens = source.getJSONArray("tokens");
        JSONArray captions = source.getJSONArray("captions");
        List<String> pieces = new ArrayList<>();
        long startMs = -1, endMs = -1;
        boolean lastWordTimed = false;
        for (int index = start; index < end; index++) {
            JSONObject token = tokens.getJSONObject(index);
            pieces.add(token.getString("text"));
            if (!token.isNull("startMs") && startMs < 0) startMs = token.getLong("startMs");
            if (!token.isNull("endMs")) endMs = token.getLong("endMs");
            if (isWord(token.getString("text"))) lastWordTimed = !token.isNull("endMs");
        }
        int firstCaption = tokens.getJSONObject(start).getInt("captionIndex");
        int lastCaption = tokens.getJSONObject(end - 1).getInt("captionIndex");
        if (startMs < 0) startMs = captions.getJSONObject(firstCaption).getLong("startMs");
        // An untimed last word lasts until the next timed token, else to the end of its caption.
        if (!lastWordTimed) {
            endMs = captions.getJSONObject(lastCaption).getLong("endMs");
            for (int index = end; index < tokens.length(); index++) {
                if (!tokens.getJSONObject(index).isNull("startMs")) { endMs = tokens.getJSONObject(index).getLong("startMs"); break; }
            }
        }
        if (endMs < startMs) endMs = Math.max(startMs, captions.getJSONObject(lastCaption).getLong("endMs"));
        String sentence = sentence(pieces, source.optString("sourceLanguage"));
        return new JSONObject()
                .put("startTokenIndex", start).put("endTokenIndex", end)
                .put("sourceText", sentence).put("translatedText", StubWords.translate(sentence, target))
                .put("startMs", startMs).put("endMs", endMs)
                .put("sourceCaptionStartIndex", firstCaption).put("sourceCaptionEndIndex", lastCaption)
                .put("stability", "stable");
    }

    /** Restores one window's sentences: each caption's text with @N@ where sentence N starts. */
    private static void punctuation(HttpExchange exchange) throws Exception {
        if (StubServer.bearer(exchange) == null) { StubServer.fail(exchange, 401, "ANDROID_IDENTITY_REQUIRED"); return; }
        JSONObject body = new JSONObject(StubServer.body(exchange));
        JSONArray captions = body.getJSONArray("captions");
        List<String> words = new ArrayList<>();
        List<Integer> owner = new ArrayList<>();
        for (int index = 0; index < captions.length(); index++) {
            for (String word : captions.getJSONObject(index).getString("text").trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                words.add(word);
                owner.add(index);
            }
        }
        boolean[] starts = sentenceStarts(words);
        StringBuilder[] texts = new StringBuilder[captions.length()];
        for (int index = 0; index < texts.length; index++) texts[index] = new StringBuilder();
        int sentence = -1;
        for (int index = 0; index < words.size(); index++) {
            StringBuilder text = texts[owner.get(index)];
            String word = words.get(index);
            if (text.length() > 0) text.append(' ');
            if (starts[index]) {
                text.append('@').append(++sentence).append('@');
                word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
            boolean last = index + 1 == words.size() || starts[index + 1];
            text.append(word).append(last && !ends(word) ? "." : "");
        }
        JSONArray restored = new JSONArray();
        for (int index = 0; index < captions.length(); index++) {
            JSONObject caption = captions.getJSONObject(index);
            restored.put(new JSONObject().put("index", caption.getInt("index")).put("text", texts[index].toString())
                    .put("startMs", caption.getLong("startMs")).put("endMs", caption.getLong("endMs")));
        }
        StubServer.ok(exchange, new JSONObject().put("videoId", body.getString("videoId"))
                .put("sourceLanguage", body.getString("sourceLanguage")).put("captions", restored));
    }

    private static List<String> words(JSONArray tokens) throws Exception {
        List<String> words = new ArrayList<>();
        for (int index = 0; index < tokens.length(); index++) words.add(tokens.getJSONObject(index).getString("text"));
        return words;
    }

    /** A sentence starts at the first piece, after one that ends a sentence, and after SENTENCE_WORDS words. */
    static boolean[] sentenceStarts(List<String> pieces) {
        boolean[] starts = new boolean[pieces.size()];
        int words = 0;
        for (int index = 0; index < pieces.size(); index++) {
            boolean word = isWord(pieces.get(index));
            starts[index] = index == 0 || ends(pieces.get(index - 1)) || word && words >= SENTENCE_WORDS;
            if (starts[index]) words = 0;
            if (word) words++;
        }
        return starts;
    }

    /** A word holds a letter or digit; other pieces are punctuation. */
    private static boolean isWord(String piece) {
        return piece.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    private static boolean ends(String piece) {
        return piece.matches(".*[.!?。！？]$");
    }

    /** Joins tokens as text: a space between words, none before punctuation; capitalized and closed with a period. */
    private static String sentence(List<String> pieces, String language) {
        boolean spaced = !language.matches("^(zh|ja|th|lo|km|my)(-.*)?$");
        StringBuilder text = new StringBuilder();
        for (String piece : pieces) {
            boolean word = isWord(piece);
            if (spaced && word && text.length() > 0) text.append(' ');
            text.append(piece);
        }
        if (text.length() > 0) text.setCharAt(0, Character.toUpperCase(text.charAt(0)));
        if (text.length() > 0 && !ends(text.toString())) text.append(spaced ? "." : "。");
        return text.toString();
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
