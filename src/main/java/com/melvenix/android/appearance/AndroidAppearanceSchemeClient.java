/*
 * Both calls go to the same URL and differ only in method and body: fetch sends GET with no body,
 * save sends PUT with the library's JSON. Each reply must be a 200 envelope with success true,
 * whose data object is parsed into a library. Any other status, a missing or unreadable body, or a
 * failed parse throws, so a caller gets either a parsed library or an exception. No state is kept
 * between calls, and each call opens and disconnects its own connection.
 */
package com.melvenix.android.appearance;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Reads and saves the account's saved-style library on the account server. */
public final class AndroidAppearanceSchemeClient {
    private static final String URL_PATH = "https://api.app.example/api/android/appearance-schemes";

    public AndroidAppearanceSchemeLibrary fetch(String bearer) throws Exception {
        return request("GET", null, bearer);
    }

    /** Returns the library as the server kept it. */
    public AndroidAppearanceSchemeLibrary save(String bearer, AndroidAppearanceSchemeLibrary library) throws Exception {
        return request("PUT", library.json(), bearer);
    }

    private AndroidAppearanceSchemeLibrary request(String method, JSONObject body, String bearer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL_PATH).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // Only a call with a body writes one, and it is written before getResponseCode, which
            // sends the request and reads the status.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which is null when the
            // server sent no body. Below 400 the input stream is read, so a 204 with an empty body
            // fails in the JSONObject constructor.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IllegalStateException("appearance schemes status " + status);
                JSONObject envelope = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                // A 2xx or 3xx other than 200 is rejected here too, as is a 200 whose envelope
                // lacks success true. The envelope's code goes into the message.
                if (status != 200 || !envelope.optBoolean("success")) {
                    throw new IllegalStateException("appearance schemes status " + status + " " + envelope.optString("code"));
                }
                // getJSONObject throws when data is absent or is not an object.
                return AndroidAppearanceSchemeLibrary.parse(envelope.getJSONObject("data"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
