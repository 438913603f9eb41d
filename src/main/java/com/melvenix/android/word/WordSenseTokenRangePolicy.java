/*
 * Splits text into half-open word ranges and snaps a selection to whole words. Words normally come
 * from BreakIterator, with neighbouring runs merged across a single straight or curly apostrophe.
 * For language codes zh, ja, th, lo, km and my, caller-supplied token ranges replace them when
 * they are in bounds, contain a letter or digit and do not overlap. snap uses words to widen a
 * selection to the first and last word it touches.
 */
package com.melvenix.android.word;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class WordSenseTokenRangePolicy {

    private WordSenseTokenRangePolicy() {
    }

    /**
     * Null or empty text gives an empty list.
     */
    public static List<Range> words(String text, String languageCode, List<Range> tokenRanges) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        List<Range> lexicalRanges = lexicalWords(text, languageCode);
        // The pattern accepts e.g. "ja", "ZH-Hant" or "th_TH", but not "jav", since the code must
        // end or be followed by - or _.
        if (languageCode == null
                || !languageCode.matches("(?i)^(zh|ja|th|lo|km|my)(?:[-_].*)?$")
                || tokenRanges == null
                || tokenRanges.isEmpty()) {
            return lexicalRanges;
        }
        List<Range> safeRanges = new ArrayList<>();
        for (Range range : tokenRanges) {
            // Tokens failing any check are dropped one by one rather than rejecting the whole
            // list.
            if (range != null
                    && range.start() >= 0
                    && range.end() <= text.length()
                    && range.end() > range.start()
                    && hasWordCharacter(text, range.start(), range.end())) {
                safeRanges.add(range);
            }
        }
        safeRanges.sort(Comparator.comparingInt(Range::start));
        // After sorting by start, one overlap between neighbours, e.g. [0,3) and [2,5), discards
        // every token and falls back to the lexical words.
        for (int index = 1; index < safeRanges.size(); index++) {
            if (safeRanges.get(index).start() < safeRanges.get(index - 1).end()) {
                return lexicalRanges;
            }
        }
        return safeRanges.isEmpty() ? lexicalRanges : List.copyOf(safeRanges);
    }

    private static List<Range> lexicalWords(String text, String languageCode) {
        // A null or blank language code uses English word rules.
        BreakIterator iterator = BreakIterator.getWordInstance(
                Locale.forLanguageTag(languageCode == null || languageCode.isBlank()
                        ? "en"
                        : languageCode)
        );
        iterator.setText(text);
        List<Range> ranges = new ArrayList<>();
        int start = iterator.first();
        // Each [start, end) is one iterator segment; segments with no letter or digit, such as
        // spaces or punctuation, are dropped but start still advances past them.
        for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
            boolean containsWordCharacter = hasWordCharacter(text, start, end);
            if (containsWordCharacter) {
                Range previous = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
                // Example: if "don't" yields segments "don", "'", "t", the apostrophe segment is
                // dropped, then for "t" the gap from 3 to 4 is exactly "'" with letters on both
                // sides, so the previous range grows to [0,5).
                if (previous != null
                        && isInternalApostrophe(text.substring(previous.end(), start))
                        && Character.isLetterOrDigit(text.codePointBefore(previous.end()))
                        && Character.isLetterOrDigit(text.codePointAt(start))) {
                    ranges.set(ranges.size() - 1, new Range(previous.start(), end));
                } else {
                    ranges.add(new Range(start, end));
                }
            }
            start = end;
        }
        return List.copyOf(ranges);
    }

    private static boolean isInternalApostrophe(String value) {
        // The whole gap must be one apostrophe; two apostrophes or a space beside one keep the
        // words apart.
        return value.equals("'") || value.equals("’");
    }

    /**
     * Steps by code point, so a character outside the Basic Multilingual Plane is tested whole
     * rather than as two surrogate halves.
     */
    private static boolean hasWordCharacter(String text, int start, int end) {
        for (int offset = start; offset < end; ) {
            int codePoint = text.codePointAt(offset);
            if (Character.isLetterOrDigit(codePoint)) {
                return true;
            }
            offset += Character.charCount(codePoint);
        }
        return false;
    }

    public static Range snap(
            String text,
            String languageCode,
            List<Range> tokenRanges,
            int proposedStart,
            int proposedEnd
    ) {
        // Null text, an offset outside [0, length] or an empty selection gives null; the two
        // offsets may come in either order.
        if (text == null
                || proposedStart < 0
                || proposedEnd < 0
                || proposedStart > text.length()
                || proposedEnd > text.length()
                || proposedStart == proposedEnd) {
            return null;
        }
        int start = Math.min(proposedStart, proposedEnd);
        int end = Math.max(proposedStart, proposedEnd);
        Range first = null;
        Range last = null;
        // Words are in start order, so the loop skips those ending at or before start and stops at
        // the first starting at or after end; e.g. selection [2,7) over words [0,3), [4,6), [8,10)
        // snaps to [0,6).
        for (Range word : words(text, languageCode, tokenRanges)) {
            if (word.end() <= start) {
                continue;
            }
            if (word.start() >= end) {
                break;
            }
            if (first == null) {
                first = word;
            }
            last = word;
        }
        // Null when the selection touches no word, e.g. only spaces.
        return first == null ? null : new Range(first.start(), last.end());
    }

    public record Range(int start, int end) {}
}
