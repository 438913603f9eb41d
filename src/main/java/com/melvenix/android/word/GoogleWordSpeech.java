/*
 * Downloads speech audio for one short text by trying three translate_tts addresses in turn,
 * starting from the last one that worked, within one 12 second budget. A body is kept only if it
 * fits in 512 KiB and its first bytes look like MP3. cancel aborts the call in flight from another
 * thread through the volatile active field. If no address answers with a 2xx status, fetch returns
 * null at once for the next two minutes.
 */
package com.melvenix.android.word;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Fetches one bounded MP3 from Google's public translate TTS endpoints. */
final class GoogleWordSpeech {

    private static final int MAX_BYTES = 512 * 1024;
    /**
     * Upper bound on the trimmed text; SpeechTextChunks caps each piece at 180 chars, which stays
     * below it.
     */
    private static final int MAX_CHARS = 200;
    private static final long TOTAL_ATTEMPT_MS = 12_000L;
    private static final String[] ADDRESSES = {
            "https://translate.googleapis.com/translate_tts",
            "https://translate.google.com/translate_tts",
            "https://clients5.google.com/translate_tts"
    };
    private static final String[] CLIENTS = {"gtx", "tw-ob", "gtx"};
    private static final long RETRY_AFTER_FAILURE_MS =
            TimeUnit.MINUTES.toMillis(2);

    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();
    private volatile Call active;
    /**
     * Index of the last address that returned valid audio; each fetch starts its rotation there.
     */
    private int preferred;
    private long retryAfterMillis;

    byte[] fetch(String text, String appLanguage) {
        String language = googleLanguage(appLanguage);
        if (text == null || text.isBlank() || text.trim().length() > MAX_CHARS
                || language == null
                || System.currentTimeMillis() < retryAfterMillis) return null;
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(TOTAL_ATTEMPT_MS);
        boolean reached = false;
        for (int offset = 0; offset < ADDRESSES.length; offset++) {
            if (Thread.currentThread().isInterrupted()) return null;
            long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline
                    - System.nanoTime());
            if (remainingMs <= 0L) break;
            // Rotates from preferred: with preferred 2 the order tried is 2, 0, 1.
            int index = (preferred + offset) % ADDRESSES.length;
            Call call = http.newCall(buildRequest(index, text, language));
            // Each call gets at most 8 s and never more than what is left of the shared budget.
            call.timeout().timeout(Math.min(8_000L, remainingMs),
                    TimeUnit.MILLISECONDS);
            active = call;
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) continue;
                // A 2xx status counts as reaching the service even if the body proves unusable,
                // which keeps the two-minute backoff from starting.
                reached = true;
                if (response.body() == null) continue;
                byte[] audio = readBounded(response.body().byteStream());
                // readBounded yields null for bodies over MAX_BYTES, which fails this check and
                // moves on to the next address.
                if (!looksLikeMp3(audio)) continue;
                preferred = index;
                retryAfterMillis = 0L;
                return audio;
            } catch (Exception ignored) {
                // A cancelled call or an interrupted thread ends the whole fetch; any other
                // failure tries the next address.
                if (call.isCanceled()
                        || Thread.currentThread().isInterrupted()) return null;
            } finally {
                if (active == call) active = null;
            }
        }
        // Backoff starts only when no address gave a 2xx, including when the budget ran out;
        // cancel or interrupt returns earlier without it.
        if (!reached) {
            retryAfterMillis = System.currentTimeMillis() + RETRY_AFTER_FAILURE_MS;
        }
        return null;
    }

    void cancel() {
        Call current = active;
        if (current != null) current.cancel();
    }

    private static Request buildRequest(int index, String text,
                                        String language) {
        HttpUrl url = HttpUrl.get(ADDRESSES[index]).newBuilder()
                .addQueryParameter("ie", "UTF-8")
                .addQueryParameter("client", CLIENTS[index])
                .addQueryParameter("tl", language)
                .addQueryParameter("q", text.trim())
                .build();
        return new Request.Builder().url(url).get().build();
    }

    static String googleLanguage(String appLanguage) {
        if (appLanguage == null || appLanguage.isBlank()) return null;
        Locale locale = Locale.forLanguageTag(
                appLanguage.trim().replace('_', '-'));
        String language = locale.getLanguage();
        // Returns null for tags that map to no voice here: empty or undetermined languages, auto
        // and yue.
        if (language.isBlank() || language.equals("und")
                || language.equals("auto") || language.equals("yue")) return null;
        // Chinese becomes zh-TW for Hant script or TW region and zh-CN otherwise, while zh-HK and
        // zh-MO give null; for example zh_Hant becomes zh-TW and zh-SG becomes zh-CN.
        if (language.equals("zh") || language.equals("cmn")) {
            if (locale.getCountry().equals("HK")
                    || locale.getCountry().equals("MO")) return null;
            return locale.getScript().equals("Hant")
                    || locale.getCountry().equals("TW")
                    ? "zh-TW" : "zh-CN";
        }
        return language;
    }

    static boolean looksLikeMp3(byte[] bytes) {
        // Accepts an ID3 tag header or an MPEG frame sync, where the first 11 bits are all set.
        if (bytes == null || bytes.length < 3) return false;
        return (bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3')
                || ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xe0) == 0xe0);
    }

    private static byte[] readBounded(InputStream stream) throws Exception {
        try (stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                if (out.size() + read > MAX_BYTES) return null;
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
