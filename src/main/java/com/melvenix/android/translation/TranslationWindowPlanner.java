/*
 * Picks the next cues to translate from the playback position, and compares language tags with
 * special cases for Portuguese and Chinese.
 */
package com.melvenix.android.translation;

import com.melvenix.android.caption.CaptionDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Selects upcoming untranslated cues within a bounded look-ahead window. */
public final class TranslationWindowPlanner {
    /**
     * Same batch limits as TranslationPresentationGate.pendingReplacements: 12 cues, 3000
     * characters, 900 per cue.
     */
    private static final long LOOKAHEAD_MS = 90_000L;
    private static final int MAX_CUES = 12;
    private static final int MAX_CHARACTERS = 3_000;
    private static final int MAX_SINGLE_CHARACTERS = 900;

    public record Candidate(TranslationSentenceKey key, String text) {}

    public List<Candidate> select(CaptionDocument document, long positionMs,
                                  Map<TranslationSentenceKey, String> cached,
                                  Set<TranslationSentenceKey> inflight) {
        if (document == null || document.cues().isEmpty()) return List.of();
        int index = 0;
        while (index < document.cues().size() && document.cues().get(index).endMs() <= positionMs) index++;
        List<Candidate> candidates = new ArrayList<>();
        int characters = 0;
        for (; index < document.cues().size(); index++) {
            CaptionDocument.CaptionCue cue = document.cues().get(index);
            if (cue.startMs() > positionMs + LOOKAHEAD_MS) break;
            TranslationSentenceKey key = TranslationSentenceKey.of(document, cue);
            if (cached.containsKey(key) || inflight.contains(key)) continue;
            String text = cue.text();
            // Blank or overlong cues are skipped, while hitting the batch limits ends the scan, so
            // later cues wait for a later call.
            if (text.isBlank() || text.length() > MAX_SINGLE_CHARACTERS) continue;
            if (candidates.size() >= MAX_CUES || characters + text.length() > MAX_CHARACTERS) break;
            candidates.add(new Candidate(key, text));
            characters += text.length();
        }
        // Returns an immutable copy.
        return List.copyOf(candidates);
    }

    /**
     * Regional Portuguese tags must match exactly ("pt-BR" vs "pt-PT" is false), but "pt" matches
     * "pt-BR" through the base-language rule. Chinese compares script groups ("zh-TW" equals
     * "zh-Hant"). Others compare the part before the first hyphen ("en-US" equals "en-GB").
     */
    public static boolean sameLanguage(String left, String right) {
        if (left == null || right == null) return false;
        String a = left.toLowerCase(Locale.ROOT);
        String b = right.toLowerCase(Locale.ROOT);
        if (a.startsWith("pt-") && b.startsWith("pt-")) return a.equals(b);
        if (a.startsWith("zh") || b.startsWith("zh")) return normalizeChinese(a).equals(normalizeChinese(b));
        return a.split("-")[0].equals(b.split("-")[0]);
    }

    private static String normalizeChinese(String tag) {
        if (!tag.startsWith("zh")) return tag;
        // Any Chinese tag mentioning hant, tw or hk maps to Traditional and every other one to
        // Simplified; a non-Chinese tag is returned unchanged, so it never equals a Chinese one.
        return tag.contains("hant") || tag.contains("tw") || tag.contains("hk") ? "zh-hant" : "zh-cn";
    }
}
