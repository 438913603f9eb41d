/*
 * Converts playback position within a cue into a character offset up to which its text counts as
 * reached. The offset advances word by word using a locale-aware word iterator, or by code points
 * when the text has no words.
 */
package com.melvenix.android.translation;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Estimates how much of a caption's text has been reached, based on its timing. */
public final class TranslationProgressPolicy {
    private TranslationProgressPolicy() {}

    public static int highlightedEnd(boolean enabled, String text, String language, long startMs,
                                     long endMs, long positionMs) {
        return enabled ? highlightedEnd(text, language, startMs, endMs, positionMs) : 0;
    }

    public static int highlightedEnd(String text, String language, long startMs, long endMs, long positionMs) {
        // Before the cue starts, or for an empty range, nothing is reached; at or past its end,
        // the whole text is.
        if (text == null || text.isEmpty() || endMs <= startMs || positionMs <= startMs) return 0;
        if (positionMs >= endMs) return text.length();
        double progress = (double) (positionMs - startMs) / (endMs - startMs);
        // A null language becomes an empty tag, giving the root locale's word rules.
        BreakIterator words = BreakIterator.getWordInstance(Locale.forLanguageTag(language == null ? "" : language));
        words.setText(text);
        List<Integer> boundaries = new ArrayList<>();
        int previous = words.first();
        // Keeps the end offset of every segment containing a letter or digit, so spaces and
        // punctuation never count as words.
        for (int next = words.next(); next != BreakIterator.DONE; previous = next, next = words.next()) {
            if (text.substring(previous, next).codePoints().anyMatch(Character::isLetterOrDigit)) {
                boundaries.add(next);
            }
        }
        if (boundaries.isEmpty()) {
            // With no words, reveals floor(progress × code points) code points and converts that
            // count back to a UTF-16 index.
            int length = text.codePointCount(0, text.length());
            return text.offsetByCodePoints(0, Math.min(length,
                    Math.max(0, (int) Math.floor(progress * length))));
        }
        // Rounds up, so a word counts as reached as soon as its share of time begins; with 4 words
        // at progress 0.3, ceil(1.2) = 2 and the end of the second word is returned.
        int visibleWords = Math.max(0, Math.min(boundaries.size(), (int) Math.ceil(progress * boundaries.size())));
        return visibleWords == 0 ? 0 : boundaries.get(visibleWords - 1);
    }
}
