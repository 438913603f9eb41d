/*
 * Talks to a remote favorites HTTP API for contextual word meanings: it checks whether a key is
 * favorited, saves a selection with its meaning, deletes by id and pages through the list. Every
 * public call goes through one private request method. That method sends the bearer token in a
 * header, caps the request and response sizes, and returns the "data" object only for a 2xx
 * response whose JSON has success set to true. Any other outcome throws ApiException carrying the
 * HTTP status. Listing is cursor based: the cursor read from one page is passed back into list to
 * fetch the next, and an empty cursor means there are no more pages.
 */
package com.melvenix.android.word;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 生词本 HTTP 边界：Bearer 保持在请求头内，错误体只暴露稳定状态码。 */
public final class AndroidWordbookClient {

    /**
     * Carries only the HTTP status number; 401 is also used locally when no token is supplied.
     */
    public static final class ApiException extends Exception {
        public final int status;
        public ApiException(int status) {
            super("Wordbook request failed: " + status);
            this.status = status;
        }
    }

    /**
     * Word, sentence and translation come from the nested "selection" object, and explanation
     * comes from the "explanationSnapshot" markdown.
     */
    public record Favorite(String id, String key, String word, String sentence,
                    String translation, String explanation,
                    String sourceLanguage, int startOffset, int endOffset) {
        static final String SOURCE_LANGUAGE_FIELD = "sourceLanguage";
        public static Favorite parse(JSONObject value) {
            JSONObject selection = value.optJSONObject("selection");
            JSONObject snapshot = value.optJSONObject("explanationSnapshot");
            JSONObject language = value.optJSONObject("language");
            // Offsets are kept only when the server labels them UTF-16, which matches Java String
            // indexing in hasValidSelectionRange; otherwise both become -1, so the range check
            // fails.
            boolean utf16 = selection != null
                    && "utf16".equals(selection.optString("offsetEncoding"));
            // Missing nested objects yield empty strings rather than null, so the string fields
            // are never null.
            return new Favorite(value.optString("favoriteId"),
                    value.optString("favoriteKey"),
                    selection == null ? "" : selection.optString("targetText"),
                    selection == null ? "" : selection.optString("sourceSentence"),
                    selection == null ? "" : selection.optString("translatedSentence"),
                    snapshot == null ? "" : snapshot.optString("markdown"),
                    language != null ? language.optString(SOURCE_LANGUAGE_FIELD)
                            : "",
                    utf16 ? selection.optInt("startOffset", -1) : -1,
                    utf16 ? selection.optInt("endOffset", -1) : -1);
        }
        // 选区必须落在句子范围内，且与收藏的单词一致（忽略大小写）。
        public boolean hasValidSelectionRange() {
            return startOffset >= 0 && endOffset > startOffset
                    && endOffset <= sentence.length() && !word.isBlank()
                    && sentence.substring(startOffset, endOffset)
                            .equalsIgnoreCase(word);
        }
    }

    public record Page(List<Favorite> items, String nextCursor) {
    }

    public record Status(boolean favorited, String favoriteId) {
    }

    /**
     * Paths are appended directly, so status starts with "/", list starts with "?" and save uses
     * an empty path.
     */
    private static final String API = "https://api.wordbook.example"
            + "/api/android/contextual-meaning-favorites";

    private JSONObject request(String method, String path, String token,
                       JSONObject body) throws Exception {
        // 空 token 直接按 401 处理，不发起请求。
        if (token == null || token.isBlank()) {
            throw new ApiException(401);
        }
        HttpURLConnection http =
                (HttpURLConnection) new URL(API + path).openConnection();
        try {
            http.setRequestMethod(method);
            // Both timeouts are in milliseconds: 10 s to connect and 20 s to read.
            http.setConnectTimeout(10_000);
            http.setReadTimeout(20_000);
            http.setRequestProperty("Authorization", "Bearer " + token);
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("Cache-Control", "no-store");
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty(
                        "Content-Type", "application/json; charset=utf-8");
                // The limit is applied to the UTF-8 bytes rather than characters, so 7,000 CJK
                // characters at 3 bytes each, about 21,000 bytes, are rejected before the output
                // stream is opened.
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                // 请求体超过 20000 字节时直接拒绝。
                if (encoded.length > 20_000) {
                    throw new IllegalArgumentException("favorite payload too large");
                }
                try (OutputStream out = http.getOutputStream()) {
                    out.write(encoded);
                }
            }
            int status = http.getResponseCode();
            try (InputStream in = status >= 400
                    ? http.getErrorStream() : http.getInputStream()) {
                // A status with no readable body surfaces as ApiException with that status.
                if (in == null) {
                    throw new ApiException(status);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4_096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // This is checked before writing, so with 382,000 bytes buffered a further
                    // 4,096-byte read gives 386,096 and throws.
                    if (bytes.size() + read > 384_000) {
                        throw new IllegalArgumentException(
                                "wordbook response too large");
                    }
                    bytes.write(buffer, 0, read);
                }
                JSONObject root = new JSONObject(
                        new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Both conditions are required; a 200 response with success set to false still
                // throws ApiException(200).
                if (status < 200 || status >= 300
                        || !root.optBoolean("success")) {
                    throw new ApiException(status);
                }
                return root.getJSONObject("data");
            }
        } finally {
            // Runs on every exit, including thrown exceptions.
            http.disconnect();
        }
    }

    public Status status(String token, String key) throws Exception {
        // The key is URL-encoded as a query parameter; a space becomes "+".
        JSONObject data = request("GET", "/status?favoriteKey="
                + URLEncoder.encode(key, StandardCharsets.UTF_8), token, null);
        // Missing fields read as false and an empty id.
        return new Status(data.optBoolean("favorited"),
                data.optString("favoriteId"));
    }

    public Favorite save(String token, AndroidWordSenseSelection.Request request,
                  AndroidWordSenseClient.Meaning meaning) throws Exception {
        // The payload comes from savePayload, and the server's returned "favorite" object is
        // parsed with the same rules as list items.
        JSONObject data = request("POST", "", token, savePayload(request, meaning));
        return Favorite.parse(data.getJSONObject("favorite"));
    }

    /**
     * Nests timestampMs under source.locator, always labels the offsets as UTF-16, and sends a
     * null sentence translation as an empty string.
     */
    public static JSONObject savePayload(AndroidWordSenseSelection.Request request,
                                  AndroidWordSenseClient.Meaning meaning)
            throws Exception {
        JSONObject locator = new JSONObject()
                .put("timestampMs", request.timestampMs());
        JSONObject source = new JSONObject()
                .put("videoId", request.videoId())
                .put("locator", locator);
        JSONObject selection = new JSONObject()
                .put("sourceSentence", request.sentence())
                .put("translatedSentence",
                        request.sentenceTranslation() == null
                                ? "" : request.sentenceTranslation())
                .put("selectedText", request.selectedText())
                .put("startOffset", request.startOffset())
                .put("endOffset", request.endOffset())
                .put("offsetEncoding", "utf16");
        return new JSONObject()
                .put("meaningRef", meaning.meaningRef())
                .put("favoriteKey", meaning.favoriteKey())
                .put("source", source)
                .put("selection", selection);
    }

    public void delete(String token, String id) throws Exception {
        // Accepts exactly 36 characters, any mix of hex digits and hyphens, so "abc" or null fail
        // here before any request and the id can be placed in the path unencoded.
        if (id == null || !id.matches("[a-fA-F0-9-]{36}")) {
            throw new IllegalArgumentException("Invalid favorite id");
        }
        // The returned data is discarded; only a thrown failure matters.
        request("DELETE", "/" + id, token, null);
    }

    public Page list(String token, String cursor) throws Exception {
        JSONObject data = request("GET", listPath(cursor), token, null);
        // Both "items" and "pagination" are required; getJSONArray and getJSONObject throw if
        // either is absent.
        JSONArray array = data.getJSONArray("items");
        List<Favorite> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            items.add(Favorite.parse(array.getJSONObject(i)));
        }
        JSONObject pagination = data.getJSONObject("pagination");
        // List.copyOf makes the returned page items unmodifiable.
        return new Page(List.copyOf(items), readNextCursor(pagination));
    }

    /** JSON null、空白和字符串 "null" 都归一为空游标。 */
    static String readNextCursor(JSONObject pagination) {
        // hasMore false ends paging even when a cursor string is present.
        if (!pagination.optBoolean("hasMore", false) || pagination.isNull("nextCursor")) {
            return "";
        }
        String cursor = pagination.optString("nextCursor", "");
        return cursor.isBlank() || "null".equals(cursor) ? "" : cursor;
    }

    /**
     * Always requests scope=all; a null or blank cursor fetches the first page, and otherwise
     * "a+b" becomes "?scope=all&cursor=a%2Bb".
     */
    static String listPath(String nextCursor) {
        String path = "?scope=all";
        return nextCursor == null || nextCursor.isBlank()
                ? path
                : path + "&cursor="
                        + URLEncoder.encode(nextCursor, StandardCharsets.UTF_8);
    }
}
