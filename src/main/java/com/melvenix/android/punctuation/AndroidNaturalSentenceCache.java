package com.melvenix.android.punctuation;

import android.content.Context;

import com.melvenix.android.caption.CaptionDocument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Natural sentences the server settled, one file per key in the app's cache directory, so a second
 * load of the same video shows them without a request.
 */
final class AndroidNaturalSentenceCache {
    private final File directory;

    AndroidNaturalSentenceCache(Context context) {
        directory = new File(context.getCacheDir(), "natural-sentences");
    }

    record Snapshot(List<AndroidGlobalNaturalSentenceModel.Fact> facts, String subtitleId) {}

    /**
     * A digest of what makes cached sentences valid: the account scope, the video, its language,
     * the token layout and the target language. Lengths keep different splits apart.
     */
    static String key(String accountScope, CaptionDocument source, SourceTokenTimeline timeline, String targetLanguage) {
        StringBuilder text = new StringBuilder("v1");
        for (String part : new String[]{accountScope, source.videoId(), source.languageCode(), targetLanguage}) {
            text.append(':').append(part.length()).append(':').append(part);
        }
        for (SourceTokenTimeline.Token token : timeline.tokens()) {
            text.append('|').append(token.captionIndex()).append(',').append(token.charStart()).append(',')
                    .append(token.charEnd()).append(',').append(token.text().length()).append(':').append(token.text());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Null when absent or unreadable. */
    Snapshot readByKey(String key, int endTokenCursor) {
        File file = new File(directory, key);
        if (!file.isFile()) return null;
        try {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray values = stored.getJSONArray("facts");
            List<AndroidGlobalNaturalSentenceModel.Fact> facts = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                facts.add(AndroidGlobalNaturalSentenceModel.Fact.fromJson(values.getJSONObject(index), endTokenCursor));
            }
            return new Snapshot(facts, stored.getString("subtitleId"));
        } catch (Exception unreadable) {
            return null;
        }
    }

    void writeByKey(String key, String subtitleId, List<AndroidGlobalNaturalSentenceModel.Fact> facts) {
        try {
            JSONArray values = new JSONArray();
            for (AndroidGlobalNaturalSentenceModel.Fact fact : facts) values.put(fact.toJson());
            byte[] bytes = new JSONObject().put("subtitleId", subtitleId).put("facts", values).toString()
                    .getBytes(StandardCharsets.UTF_8);
            directory.mkdirs();
            File temporary = new File(directory, key + ".tmp");
            Files.write(temporary.toPath(), bytes);
            Files.move(temporary.toPath(), new File(directory, key).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // A cache that cannot be written only costs a request next time.
        }
    }
}
