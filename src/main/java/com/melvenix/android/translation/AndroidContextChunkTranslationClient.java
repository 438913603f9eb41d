/*
 * Sends one chunk of caption sentences to a remote context-translation endpoint and returns one
 * translated string for each candidate, in candidate order. translate builds a JSON body from the
 * video id, both languages and each candidate key's start, end and source text, then posts it with
 * a bearer token and reads a size-bounded response. parseResponse then checks the success flag,
 * the echoed video and languages, the sentence count and each sentence's key by position before it
 * collects the trimmed translations. Every failure surfaces as an exception, and HTTP 402 gets its
 * own QuotaExhaustedException type.
 */
package com.melvenix.android.translation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidContextChunkTranslationClient {
    private static final String ENDPOINT = "https://api.translation-service.example/api/android/ai/translate-chunk";

    public List<String> translate(
            List<TranslationWindowPlanner.Candidate> candidates,
            String videoId,
            String sourceLanguage,
            String targetLanguage,
            String accessToken
    ) throws Exception {
        // A null or blank token fails before any JSON is built or any connection is opened.
        if (accessToken == null || accessToken.isBlank()) throw new IllegalStateException("Android account not ready");
        JSONObject body = new JSONObject()
                .put("videoId", videoId)
                .put("sourceLanguage", sourceLanguage)
                .put("targetLanguage", targetLanguage);
        JSONArray source = new JSONArray();
        for (TranslationWindowPlanner.Candidate candidate : candidates) {
            TranslationSentenceKey key = candidate.key();
            source.put(new JSONObject()
                    .put("startMs", key.startMs())
                    .put("endMs", key.endMs())
                    .put("sourceText", key.sourceText()));
        }
        body.put("sentences", source);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters, so text with multi-byte characters reaches
        // 28,000 sooner; it is checked before any connection exists.
        if (payload.length > 28_000) throw new IllegalArgumentException("translation chunk too large");
        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(60_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            // Closing the stream finishes the request body; getResponseCode below then waits for
            // the server's answer.
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // A 402 is the only status with its own exception type, so callers can react to quota
            // exhaustion separately from other HTTP failures.
            if (status == 402) throw new QuotaExhaustedException();
            if (status != 200) throw new IllegalStateException("context translation HTTP " + status);
            byte[] bytes;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // The check runs before each write, so the buffer never exceeds 96,000 bytes:
                    // with 95,000 buffered, a 4,096-byte read throws instead of being appended.
                    if (output.size() + read > 96_000) throw new IllegalStateException("translation response too large");
                    output.write(chunk, 0, read);
                }
                bytes = output.toByteArray();
            }
            return parseResponse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)), candidates, videoId, sourceLanguage, targetLanguage);
        } finally {
            // The disconnect in the finally block runs on success and on every exception thrown
            // after the connection was opened.
            connection.disconnect();
        }
    }

    /**
     * Depends only on its arguments, so it can be run on a prepared JSONObject without a network.
     * The i-th returned sentence must echo the i-th candidate, and any deviation rejects the whole
     * chunk.
     */
    static List<String> parseResponse(
            JSONObject body,
            List<TranslationWindowPlanner.Candidate> candidates,
            String videoId,
            String sourceLanguage,
            String targetLanguage
    ) throws Exception {
        // optBoolean yields false when the flag is absent, so a body without success=true is
        // treated as a failure.
        if (!body.optBoolean("success")) throw new IllegalStateException("context translation failed");
        JSONObject data = body.optJSONObject("data");
        // The response must echo the request's video and both languages, so a reply meant for
        // another request is never applied to these candidates.
        if (data == null
                || !videoId.equals(data.optString("videoId"))
                || !sourceLanguage.equals(data.optString("sourceLanguage"))
                || !targetLanguage.equals(data.optString("targetLanguage"))) {
            throw new IllegalStateException("context translation identity mismatch");
        }
        JSONArray sentences = data.optJSONArray("sentences");
        if (sentences == null || sentences.length() != candidates.size()) {
            throw new IllegalStateException("context translation count mismatch");
        }
        List<String> translations = new ArrayList<>();
        for (int i = 0; i < sentences.length(); i++) {
            JSONObject sentence = sentences.getJSONObject(i);
            TranslationSentenceKey key = candidates.get(i).key();
            // getLong and getString throw when a field is missing, so a malformed sentence also
            // fails the whole chunk.
            if (sentence.getLong("startMs") != key.startMs()
                    || sentence.getLong("endMs") != key.endMs()
                    || !sentence.getString("sourceText").equals(key.sourceText())) {
                throw new IllegalStateException("context translation sentence mismatch");
            }
            // The trimmed text may be blank; the coordinator treats blank entries as not yet
            // translated and schedules a retry.
            translations.add(sentence.getString("translatedText").trim());
        }
        return translations;
    }
    /**
     * A message-less checked exception, thrown only for HTTP 402.
     */
    public static final class QuotaExhaustedException extends Exception {}
}
