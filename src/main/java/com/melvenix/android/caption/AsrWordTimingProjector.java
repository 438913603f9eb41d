/*
 * Carries ASR word timings from a caption cue's text over to a rewritten version of that text
 * whose comparable form is identical. Each text becomes comparable characters that remember the
 * source code point they came from. A word's span selects the run of comparable characters it
 * fully covers, and that run's source offsets in the projected text give the new span.
 */
package com.melvenix.android.caption;

import com.melvenix.android.caption.CaptionDocument.CaptionCue;
import com.melvenix.android.caption.CaptionDocument.CaptionWord;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class AsrWordTimingProjector {
    // Maps the cue's word timings onto text whose comparable form (NFKC, lower case,
    // no whitespace or punctuation) matches the cue text; returns null otherwise.
    public Projection project(CaptionCue cue, String projectedText) {
        if (cue == null || projectedText == null) return null;
        Characters rawChars = characters(cue.text());
        Characters projectedChars = characters(projectedText);
        // Text with no comparable characters, such as only punctuation, is rejected just like a
        // mismatch.
        if (rawChars.comparable().isEmpty()
            || !rawChars.comparable().equals(projectedChars.comparable())) {
            return null;
        }
        List<CaptionWord> projected = new ArrayList<>();
        for (CaptionWord word : cue.words()) {
            // Words with no duration or an empty or out-of-range span are dropped without failing
            // the projection.
            if (word.startMs() >= word.endMs()
                || word.textStart() < 0
                || word.textEnd() > cue.text().length()
                || word.textStart() >= word.textEnd()) continue;
            int firstComparable = -1;
            int lastComparable = -1;
            // A comparable character counts only if its whole source code point lies inside the
            // word's span. Example: cue "Hi, there" with word [4,9) covers indices 2 to 6 of
            // "hithere"; in projected "hi there!" those map to offsets 3 and 8, giving [3,8).
            for (int index = 0; index < rawChars.comparable().length(); index += 1) {
                if (rawChars.starts().get(index) < word.textStart()) continue;
                if (rawChars.ends().get(index) > word.textEnd()) continue;
                if (firstComparable < 0) firstComparable = index;
                lastComparable = index;
            }
            if (firstComparable < 0) continue;
            // The comparable strings are equal, so both offset lists have the same length and
            // these indices are in range.
            int projectedStart = projectedChars.starts().get(firstComparable);
            int projectedEnd = projectedChars.ends().get(lastComparable);
            if (projectedStart < 0 || projectedEnd > projectedText.length()
                || projectedStart >= projectedEnd) continue;
            projected.add(new CaptionWord(
                word.startMs(),
                word.endMs(),
                projectedStart,
                projectedEnd,
                word.pronunciationGroupId()));
        }
        // Ties on projected start are ordered by start time; the result is an unmodifiable copy
        // and may be empty.
        projected.sort(Comparator
            .comparingInt(CaptionWord::textStart)
            .thenComparingLong(CaptionWord::startMs));
        return new Projection(List.copyOf(projected));
    }

    private static Characters characters(String text) {
        StringBuilder comparable = new StringBuilder();
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        for (int source = 0; source < text.length();) {
            int sourceCodePoint = text.codePointAt(source);
            int sourceEnd = source + Character.charCount(sourceCodePoint);
            // Each code point is normalized alone, so one source code point may expand to several
            // comparable characters sharing its source span.
            String normalized = Normalizer.normalize(
                    new String(Character.toChars(sourceCodePoint)),
                    Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
            for (int offset = 0; offset < normalized.length();) {
                int codePoint = normalized.codePointAt(offset);
                offset += Character.charCount(codePoint);
                if (ignored(codePoint)) continue;
                String piece = new String(Character.toChars(codePoint));
                comparable.append(piece);
                // One entry per UTF-16 unit keeps starts and ends aligned with the comparable
                // string, including supplementary characters.
                for (int index = 0; index < piece.length(); index += 1) {
                    starts.add(source);
                    ends.add(sourceEnd);
                }
            }
            source = sourceEnd;
        }
        return new Characters(comparable.toString(), starts, ends);
    }

    private static boolean ignored(int codePoint) {
        if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
            return true;
        }
        return switch (Character.getType(codePoint)) {
            case Character.DASH_PUNCTUATION,
                Character.START_PUNCTUATION,
                Character.END_PUNCTUATION,
                Character.CONNECTOR_PUNCTUATION,
                Character.OTHER_PUNCTUATION,
                Character.INITIAL_QUOTE_PUNCTUATION,
                Character.FINAL_QUOTE_PUNCTUATION -> true;
            default -> false;
        };
    }

    public record Projection(List<CaptionWord> words) {
    }

    /**
     * For each UTF-16 unit of comparable, starts and ends hold the source code point's offsets in
     * the original text.
     */
    private record Characters(
        String comparable,
        List<Integer> starts,
        List<Integer> ends
    ) {
    }
}
