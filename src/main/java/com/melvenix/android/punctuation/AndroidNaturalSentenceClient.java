/*
 * upload builds the source payload from the document's cues and the timeline's tokens, posts it to
 * /source and checks the form of the returned id. observe copies a request body, adds that id and
 * posts it to /observe. Both go through post, which turns 404 and the quota status into their
 * checked exceptions and any other non-200 into IllegalStateException. post returns the reply's
 * data object only when success is true. The id from upload is the only state observe needs, and
 * the caller passes it in.
 */
package com.melvenix.android.punctuation;

import com.melvenix.android.caption.CaptionDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries the natural-sentence model's requests: uploads the source once so the server addresses
 * the same token indexes as SourceTokenTimeline, then observes sentences by subtitle id.
 */
final class AndroidNaturalSentenceClient {
    private static final String API = "https://api.subtitle-service.example/api/android/ai/natural-sentences";

    /** HTTP 404: an unknown or expired subtitle id, or a route not deployed. */
    static final class EndpointDisabledException extends Exception {}

    /** HTTP 402: the AI allowance is used up. */
    static final class QuotaExhaustedException extends Exception {}

    /** Returns the server's subtitle id, "sha256-" and 64 hex digits. */
    String upload(CaptionDocument source, SourceTokenTimeline timeline, String bearer) throws Exception {
        JSONArray cues = new JSONArray();
        for (CaptionDocument.CaptionCue cue : source.cues()) {
            cues.put(new JSONObject().put("startMs", cue.startMs()).put("endMs", cue.endMs()).put("text", cue.text()));
        }
        JSONArray tokens = new JSONArray();
        for (SourceTokenTimeline.Token token : timeline.tokens()) {
            // Missing times are sent as JSONObject.NULL, because org.json's put with a null value
            // removes the key instead of storing null.
            tokens.put(new JSONObject()
                    .put("index", token.index()).put("captionIndex", token.captionIndex())
                    .put("text", token.text()).put("word", token.word())
                    .put("charStart", token.charStart()).put("charEnd", token.charEnd())
                    .put("startMs", token.startMs() == null ? JSONObject.NULL : token.startMs())
                    .put("endMs", token.endMs() == null ? JSONObject.NULL : token.endMs()));
        }
        JSONObject data = post("/source", new JSONObject()
                .put("videoId", source.videoId()).put("sourceLanguage", source.languageCode())
                .put("generated", source.generated()).put("captions", cues).put("tokens", tokens), bearer);
        String subtitleId = data.optString("subtitleId");
        // matches requires the whole string to fit, so uppercase hex, a wrong length or a missing
        // id throws here.
        if (!subtitleId.matches("sha256-[0-9a-f]{64}")) throw new IllegalStateException("invalid subtitle id");
        return subtitleId;
    }

    /** Returns the data of the reply, as AndroidGlobalNaturalSentenceModel.accept reads it. */
    JSONObject observe(AndroidGlobalNaturalSentenceModel.Request request, String subtitleId, String bearer) throws Exception {
        // The body is copied through a toString round trip, so adding subtitleId leaves
        // request.body() unchanged.
        JSONObject body = new JSONObject(request.body().toString()).put("subtitleId", subtitleId);
        return post("/observe", body, bearer);
    }

    private JSONObject post(String path, JSONObject body, String bearer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8_000);
            // Connecting may take up to 8 seconds and waiting for the reply up to 60 before a
            // timeout throws.
            connection.setReadTimeout(60_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Order matters: 404 is checked first, then the quota status as
            // AndroidDevPunctuationClient decides it, then any other non-200. None of these reads
            // the body.
            if (status == 404) throw new EndpointDisabledException();
            if (AndroidDevPunctuationClient.isQuotaExhaustedStatus(status)) throw new QuotaExhaustedException();
            if (status != HttpURLConnection.HTTP_OK) throw new IllegalStateException("natural sentences HTTP " + status);
            JSONObject root;
            // Only a 200 reaches this point, so the input stream is read.
            try (InputStream stream = connection.getInputStream()) {
                root = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
            JSONObject data = root.optJSONObject("data");
            // A 200 without success true, or without a data object, still fails.
            if (!root.optBoolean("success") || data == null) throw new IllegalStateException("natural sentences failed");
            return data;
        } finally {
            // Disconnecting in finally frees the connection on every path, thrown exceptions
            // included.
            connection.disconnect();
        }
    }
}
