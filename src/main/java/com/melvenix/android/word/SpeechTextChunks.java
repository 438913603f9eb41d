/*
 * Splits trimmed text into trimmed pieces of at most 180 UTF-16 units, each small enough for one
 * fetch. At a hard cut it prefers ending just after whitespace or punctuation found in the
 * window's second half, and it avoids splitting a surrogate pair there; empty pieces are dropped.
 */
package com.melvenix.android.word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SpeechTextChunks {
    static final int MAX_UNITS = 180;

    private SpeechTextChunks() {
    }

    static List<String> split(String text) {
        if (text == null || text.isBlank()) return Collections.emptyList();
        String source = text.trim();
        List<String> chunks = new ArrayList<>();
        int start = 0;
        while (start < source.length()) {
            int limit = Math.min(source.length(), start + MAX_UNITS);
            if (limit < source.length()) {
                if (Character.isHighSurrogate(source.charAt(limit - 1))
                        && Character.isLowSurrogate(source.charAt(limit))) limit--;
                // Example: from start 0 the scan checks positions 179 down to 90, and a space at
                // 120 sets the end to 121.
                int minimum = start + MAX_UNITS / 2;
                for (int i = limit; i > minimum; i--) {
                    char value = source.charAt(i - 1);
                    if (Character.isWhitespace(value) || value == ','
                            || value == '.' || value == '!' || value == '?'
                            || value == ';' || value == ':'
                            || value == '，' || value == '。'
                            || value == '！' || value == '？'
                            || value == '、' || value == '；') {
                        limit = i;
                        break;
                    }
                }
            }
            if (limit <= start) limit = Math.min(source.length(), start + MAX_UNITS);
            // Trimming drops the trailing space such a break leaves.
            String chunk = source.substring(start, limit).trim();
            if (!chunk.isEmpty()) chunks.add(chunk);
            start = limit;
        }
        return List.copyOf(chunks);
    }
}
