/*
 * Strips music-note characters and line-start ">>" speaker markers from subtitle text, turns line
 * breaks into spaces and trims the ends. cleanWithOffsets marks the characters to drop in a keep
 * array and builds the cleaned string. It also records, for every original position, the cleaned
 * offset it maps to, so Result can translate ranges.
 */
package com.melvenix.android.caption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes music notes and speaker markers from subtitle text while keeping a map from
 * original offsets to offsets in the cleaned string.
 */
public final class SubtitleTextSanitizer {
    private static final String MUSIC_NOTES = "♩♪♫♬";
    /**
     * Matches ">>" but not ">>>" at the text start or after a line break, with surrounding spaces
     * or tabs; group 1 captures the line break so it can be kept.
     */
    private static final Pattern SPEAKER_MARKER =
            Pattern.compile("(^|\\r?\\n)[ \\t]*>>(?!>)[ \\t]*");

    private SubtitleTextSanitizer() { }

    public static String clean(String source) {
        return cleanWithOffsets(source).text();
    }

    public static Result cleanWithOffsets(String source) {
        // Empty input gives empty text with a single boundary of 0.
        if (source == null || source.isEmpty()) return new Result("", new int[1]);
        boolean[] keep = new boolean[source.length()];
        Arrays.fill(keep, true);

        StringBuilder musicOnly = new StringBuilder(source.length());
        List<Integer> musicOnlyOriginalIndexes = new ArrayList<>(source.length());
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            if (MUSIC_NOTES.indexOf(character) >= 0) {
                keep[index] = false;
            } else {
                musicOnly.append(character);
                musicOnlyOriginalIndexes.add(index);
            }
        }
        // The search runs on note-free text so a note before ">>" cannot hide a marker;
        // musicOnlyOriginalIndexes maps each match position back to the source.
        Matcher speaker = SPEAKER_MARKER.matcher(musicOnly);
        while (speaker.find()) {
            // Starting after group 1 leaves the line break in place.
            int markerStart = speaker.start() + speaker.group(1).length();
            for (int index = markerStart; index < speaker.end(); index++) {
                keep[musicOnlyOriginalIndexes.get(index)] = false;
            }
        }

        StringBuilder cleaned = new StringBuilder(source.length());
        // boundaries[i] is the cleaned offset where original position i begins; a removed
        // character gives equal neighbouring values.
        int[] boundaries = new int[source.length() + 1];
        for (int index = 0; index < source.length(); index++) {
            boundaries[index] = cleaned.length();
            if (!keep[index]) {
                boundaries[index + 1] = cleaned.length();
                continue;
            }
            char character = source.charAt(index);
            // A CR followed by a kept LF is dropped, so CRLF becomes one space and counts as a
            // single cleaned character.
            if (character == '\r' && index + 1 < source.length()
                    && source.charAt(index + 1) == '\n' && keep[index + 1]) {
                boundaries[index + 1] = cleaned.length();
                continue;
            }
            if (character == '\n') character = ' ';
            cleaned.append(character);
            boundaries[index + 1] = cleaned.length();
        }

        int start = 0;
        int end = cleaned.length();
        while (start < end && Character.isWhitespace(cleaned.charAt(start))) start++;
        while (end > start && Character.isWhitespace(cleaned.charAt(end - 1))) end--;
        // Shifting by the trimmed prefix and clamping to [0, trimmed length] moves boundaries that
        // fell in trimmed whitespace onto the ends. Example: "♪ la" cleans to " la", which trims
        // to "la", with boundaries [0, 0, 0, 1, 2].
        for (int index = 0; index < boundaries.length; index++) {
            boundaries[index] = Math.max(0, Math.min(end - start, boundaries[index] - start));
        }
        return new Result(cleaned.substring(start, end), boundaries);
    }

    public record Range(int start, int end) { }

    public static final class Result {
        private final String text;
        private final int[] originalBoundaries;

        private Result(String text, int[] originalBoundaries) {
            this.text = text;
            this.originalBoundaries = originalBoundaries;
        }

        public String text() { return text; }

        /** Maps an original range into the cleaned text, or returns null when its length changed. */
        public Range mapUnchangedRange(int cleanStart, int cleanEnd) {
            // The parameters index originalBoundaries, so they are offsets in the original text;
            // the result is the cleaned range, or null when a character inside was removed.
            // Example: for ">> Hi" the boundaries are [0, 0, 0, 0, 1, 2], so (3, 5) maps to (0, 2)
            // while (0, 5) gives null.
            if (cleanStart < 0 || cleanStart >= cleanEnd ||
                    cleanEnd >= originalBoundaries.length) return null;
            int originalStart = originalBoundaries[cleanStart];
            int originalEnd = originalBoundaries[cleanEnd];
            if (originalEnd - originalStart != cleanEnd - cleanStart) return null;
            if (originalStart < 0 || originalEnd > text.length()) return null;
            return new Range(originalStart, originalEnd);
        }
    }
}
