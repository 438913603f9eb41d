/*
 * Sends one window of indexed captions to a remote punctuation service and returns the captions
 * the service sends back. The restore method builds a JSON body from the window's video id, source
 * language and cues, then posts it with a bearer token. It maps the HTTP status to one of two
 * checked exceptions or a generic failure. A successful reply is read under a size cap, checked to
 * belong to the same video and language, and turned back into cues.
 */
package com.melvenix.android.punctuation;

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

public final class AndroidDevPunctuationClient {
    private static final String ENDPOINT =
        "https://api.subtitle-service.example/api/android/ai/punctuation";

    /**
     * Blocks the calling thread for the whole round trip, up to 8 s to connect plus 60 s per read.
     * Cues come back in the order the server lists them, and their index values are not compared
     * with the window's.
     */
    public List<PunctuationWindowModel.IndexedCue> restore(
        PunctuationWindowModel.RequestWindow window,
        String accessToken
    ) throws Exception {
        // Checked before any connection is opened, so a missing token costs no network call.
        if (accessToken == null || accessToken.isBlank())
            throw new IllegalStateException("Android AI identity not ready");
        JSONObject body = new JSONObject();
        body.put("videoId", window.videoId());
        body.put("sourceLanguage", window.sourceLanguage());
        JSONArray captions = new JSONArray();
        for (PunctuationWindowModel.IndexedCue cue : window.captions()) {
            JSONObject item = new JSONObject();
            item.put("index", cue.index());
            item.put("text", cue.text());
            item.put("startMs", cue.startMs());
            item.put("endMs", cue.endMs());
            captions.put(item);
        }
        body.put("captions", captions);
        HttpURLConnection connection =
            (HttpURLConnection) new URL(ENDPOINT).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(60_000);
        connection.setDoOutput(true);
        connection.setRequestProperty(
            "Content-Type",
            "application/json; charset=utf-8"
        );
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty(
            "Authorization",
            "Bearer " + accessToken
        );
        try {
            byte[] payload = body.toString().getBytes(
                StandardCharsets.UTF_8
            );
            // The 28,000-byte limit applies to the UTF-8 encoded body, so multi-byte text reaches
            // it with fewer characters. The throw happens before anything is written, and the
            // finally block still disconnects.
            if (payload.length > 28_000)
                throw new IllegalArgumentException(
                    "caption window too large"
                );
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            // 404 and 402 get their own exception types so callers can tell a missing route or
            // used-up quota apart from other failures. Any other code but 200, including other 2xx
            // codes, becomes an IllegalStateException.
            int status = connection.getResponseCode();
            if (status == 404)
                throw new EndpointDisabledException();
            if (isQuotaExhaustedStatus(status))
                throw new QuotaExhaustedException();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("punctuation HTTP " + status);
            byte[] response;
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    // Checks before each write, so the buffer never holds more than
                    // MAX_RESPONSE_BYTES. A reply of exactly 48,000 bytes passes, while one more
                    // byte throws.
                    if (output.size() + read > MAX_RESPONSE_BYTES)
                        throw new IllegalArgumentException(
                            "punctuation response too large"
                        );
                    output.write(chunk, 0, read);
                }
                response = output.toByteArray();
            }
            JSONObject root = new JSONObject(
                new String(response, StandardCharsets.UTF_8)
            );
            if (!root.optBoolean("success"))
                throw new IllegalStateException("punctuation failed");
            JSONObject data = root.optJSONObject("data");
            // Rejects a reply with no data object, or one whose video id or source language
            // differs from the request's.
            if (data == null
                || !window.videoId().equals(data.optString("videoId"))
                || !window.sourceLanguage().equals(
                    data.optString("sourceLanguage")
                )) {
                throw new IllegalStateException(
                    "punctuation response identity mismatch"
                );
            }
            JSONArray returned = data.optJSONArray("captions");
            if (returned == null)
                throw new IllegalStateException(
                    "punctuation response missing captions"
                );
            List<PunctuationWindowModel.IndexedCue> result =
                new ArrayList<>();
            for (int index = 0; index < returned.length(); index++) {
                // getInt, getString and getLong throw when a field is absent or of the wrong type,
                // so one malformed caption fails the whole call.
                JSONObject caption = returned.getJSONObject(index);
                result.add(new PunctuationWindowModel.IndexedCue(
                    caption.getInt("index"),
                    caption.getString("text"),
                    caption.getLong("startMs"),
                    caption.getLong("endMs")
                ));
            }
            return result;
        } finally {
            // Runs on success and on every throw after the connection object exists.
            connection.disconnect();
        }
    }

    /**
     * Quota exhaustion is signalled by HTTP 402 only.
     */
    static boolean isQuotaExhaustedStatus(int status) {
        return status == 402;
    }

    private static final int MAX_RESPONSE_BYTES = 48_000;

    /**
     * Carries no message; the exception type alone tells the caller the route answered 404.
     */
    public static class EndpointDisabledException extends Exception {
    }

    public static class QuotaExhaustedException extends Exception {
    }
}
