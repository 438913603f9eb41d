/*
 * Sends a selected word and its sentence to a remote word-sense endpoint and returns the
 * explanation. `payload` builds the JSON body from a selection request. `lookup` requires a
 * non-blank ID token, limits the body to 16 KiB and POSTs it with bearer authorization. It then
 * reads the success or error stream up to 48,000 bytes and maps the reply to either a `Meaning` or
 * a `LookupException` that carries the HTTP status and the server's code.
 */
package com.melvenix.android.word;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AndroidWordSenseClient {

    public record Meaning(
        String selectedText,
        String sentence,
        String explanation,
        String model,
        boolean cached,
        String meaningRef,
        String favoriteKey,
        boolean favoriteEligible
    ) {
        /**
         * Used for results without favorite data: meaningRef and favoriteKey are empty and
         * favoriteEligible is false.
         */
        public Meaning(
            String selectedText,
            String sentence,
            String explanation,
            String model,
            boolean cached
        ) {
            this(
                selectedText,
                sentence,
                explanation,
                model,
                cached,
                "",
                "",
                false
            );
        }
    }

    /**
     * `status` is the HTTP status of the reply, or 401 when the token is missing and no request
     * was sent; `code` also serves as the exception message.
     */
    public static final class LookupException extends Exception {
        public final int status;
        public final String code;

        public LookupException(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private static final String URL_PATH =
        "https://api.sample-vendor.example/api/android/ai/word-sense";

    /**
     * The fixed "utf16" label tells the receiver to count startOffset and endOffset in UTF-16 code
     * units, the same units Java String indices use.
     */
    public static JSONObject payload(AndroidWordSenseSelection.Request request) throws Exception {
        return new JSONObject()
            .put("videoId", request.videoId())
            .put("segmentId", request.segmentId())
            .put("sourceLanguage", request.sourceLanguage())
            .put("explainLanguage", request.explainLanguage())
            .put("word", request.word())
            .put("selectedText", request.selectedText())
            .put("sentence", request.sentence())
            .put("startOffset", request.startOffset())
            .put("endOffset", request.endOffset())
            .put("offsetEncoding", "utf16");
    }

    public Meaning lookup(AndroidWordSenseSelection.Request request, String idToken)
        throws Exception {
        // This check runs before any network I/O, so no connection is opened without a token.
        if (idToken == null || idToken.isBlank()) {
            throw new LookupException(401, "ANDROID_IDENTITY_REQUIRED");
        }
        byte[] body = payload(request).toString().getBytes(StandardCharsets.UTF_8);
        // The limit is on UTF-8 bytes, not characters, so text with non-ASCII letters reaches
        // 16,384 bytes sooner.
        if (body.length > 16 * 1024) {
            throw new IllegalArgumentException("word sense input too long");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(URL_PATH)
            .openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connecting may take up to 8 seconds and each read may block for up to 35 seconds.
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(35_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + idToken);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Closing the output stream ends the request body before `getResponseCode` waits for
            // the reply.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx replies `HttpURLConnection` gives the body only through
            // `getErrorStream`, which returns null when there is no body.
            try (InputStream input = status >= 400
                ? connection.getErrorStream()
                : connection.getInputStream()) {
                if (input == null) {
                    throw new LookupException(status, "READER_WORD_SENSE_UNAVAILABLE");
                }
                ByteArrayOutputStream rawOutput = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                for (int read = input.read(chunk); read != -1; read = input.read(chunk)) {
                    // The check runs before each write, so the buffer never passes 48,000 bytes.
                    // With 47,000 bytes buffered, a 2,048-byte read would make 49,048, so the
                    // method aborts.
                    if (rawOutput.size() + read > 48_000) {
                        throw new IllegalArgumentException("meaning response too large");
                    }
                    rawOutput.write(chunk, 0, read);
                }
                // The body is parsed whatever the status, so error replies can supply a code; a
                // body that is not JSON throws `JSONException`.
                JSONObject json = new JSONObject(
                    new String(rawOutput.toByteArray(), StandardCharsets.UTF_8)
                );
                // Any status other than exactly 200, or a missing or false "success" flag, becomes
                // a `LookupException`, using "READER_WORD_SENSE_UNAVAILABLE" when the reply has no
                // code.
                if (status != 200 || !json.optBoolean("success")) {
                    throw new LookupException(
                        status,
                        json.optString("code", "READER_WORD_SENSE_UNAVAILABLE")
                    );
                }
                // Missing "data", "word", "sentence" or "explanation" throws `JSONException`,
                // while the other fields default to "" or false. The reply's "word" fills
                // selectedText.
                JSONObject meaning = json.getJSONObject("data");
                return new Meaning(
                    meaning.getString("word"),
                    meaning.getString("sentence"),
                    meaning.getString("explanation"),
                    meaning.optString("model"),
                    meaning.optBoolean("cached"),
                    meaning.optString("meaningRef"),
                    meaning.optString("favoriteKey"),
                    meaning.optBoolean("favoriteEligible")
                );
            }
        } finally {
            // Running this in `finally` releases the connection on every path, including thrown
            // exceptions.
            connection.disconnect();
        }
    }
}
