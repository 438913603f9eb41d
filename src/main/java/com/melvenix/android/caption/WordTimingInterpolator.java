/*
 * Fills in timings for words that have none by spreading them evenly across the gap between
 * surrounding timed words. It works on runs of consecutive cues whose flag in the parallel
 * eligibility list is true. Each cue's text is split into word-like tokens with a locale word
 * iterator. For the languages matched by usesUnspacedWords, the edges of the cue's existing words
 * also split tokens. Tokens are gathered across a whole run, so a gap and the timed words around
 * it may sit in different cues. New words are added to per-cue copies of the word lists, which are
 * re-sorted, and the result reports how many words were added and how many gaps were left untimed.
 */
package com.melvenix.android.caption;

import com.melvenix.android.caption.CaptionDocument.CaptionCue;
import com.melvenix.android.caption.CaptionDocument.CaptionWord;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Linearly places timings for words without an exact timing, between the exact
 * timed words that surround them inside runs of eligible display fragments.
 */
public final class WordTimingInterpolator {
    private static final long MIN_DURATION_PER_WORD_MS = 1;

    /**
     * Matches tags whose first subtag is zh, ja, th, lo, km or my, in any case, with or without a
     * suffix after a hyphen: "ja-JP" and "TH" match, "jav" does not, and null matches nothing.
     */
    private static boolean usesUnspacedWords(String language) {
        String normalized = language == null ? "" : language.toLowerCase(Locale.ROOT);
        return normalized.matches("^(zh|ja|th|lo|km|my)(-.*)?$");
    }

    /**
     * Builds new cues and returns them without changing the input lists; eligible.get(i) decides
     * whether cue i takes part, and a size mismatch throws before any work is done.
     */
    public Result interpolate(
            List<CaptionCue> cues,
            List<Boolean> eligible,
            String language) {
        if (cues.size() != eligible.size()) {
            throw new IllegalArgumentException("Eligibility must match display fragments");
        }
        // A null language yields the root locale, as in usesUnspacedWords.
        Locale locale = Locale.forLanguageTag(language == null ? "" : language);
        // Interpolated words are appended to these copies, and every original word, including any
        // without a positive duration, passes through unchanged.
        List<List<CaptionWord>> words = new ArrayList<>();
        for (CaptionCue cue : cues) {
            words.add(new ArrayList<>(cue.words()));
        }
        int interpolated = 0;
        int rejected = 0;
        int index = 0;
        // Each pass either skips one ineligible cue or consumes one maximal run of eligible cues,
        // leaving index just past that run.
        while (index < cues.size()) {
            if (!eligible.get(index)) {
                index++;
                continue;
            }
            int runStart = index;
            while (index < cues.size() && eligible.get(index)) {
                index++;
            }
            List<Token> runTokens = new ArrayList<>();
            for (int cueIndex = runStart; cueIndex < index; cueIndex++) {
                CaptionCue cue = cues.get(cueIndex);
                // A fresh iterator per cue keeps segment offsets relative to that cue's own text,
                // the same space as word textStart and textEnd.
                BreakIterator iterator = BreakIterator.getWordInstance(locale);
                iterator.setText(cue.text());
                int segmentStart = iterator.first();
                for (int segmentEnd = iterator.next();
                        segmentEnd != BreakIterator.DONE;
                        segmentEnd = iterator.next()) {
                    String segment = cue.text().substring(segmentStart, segmentEnd);
                    // Segments made only of spaces or punctuation yield no token.
                    if (segment.codePoints().anyMatch(Character::isLetterOrDigit)) {
                        List<Integer> boundaries = new ArrayList<>();
                        boundaries.add(segmentStart);
                        // Known word edges split segments in languages written without spaces.
                        if (usesUnspacedWords(language)) {
                            // E.g. segment 0..6 with known words at 0..2 and 2..4 gives boundaries
                            // 0, 2, 2, 4, 6; the empty slice from the repeated 2 is skipped below,
                            // leaving tokens 0..2, 2..4 and 4..6.
                            for (CaptionWord knownWord : cue.words()) {
                                if (knownWord.textStart() > segmentStart
                                        && knownWord.textStart() < segmentEnd) {
                                    boundaries.add(knownWord.textStart());
                                }
                                if (knownWord.textEnd() > segmentStart
                                        && knownWord.textEnd() < segmentEnd) {
                                    boundaries.add(knownWord.textEnd());
                                }
                            }
                        }
                        boundaries.add(segmentEnd);
                        boundaries.sort(Integer::compare);
                        for (int boundaryIndex = 0;
                                boundaryIndex + 1 < boundaries.size();
                                boundaryIndex++) {
                            int start = boundaries.get(boundaryIndex);
                            int end = boundaries.get(boundaryIndex + 1);
                            if (end <= start) {
                                continue;
                            }
                            String token = cue.text().substring(start, end);
                            if (token.codePoints().noneMatch(Character::isLetterOrDigit)) {
                                continue;
                            }
                            // The token counts as exactly timed only if a word from its own cue
                            // has a positive duration and covers the whole token; partial overlap
                            // does not count, and the first such word wins.
                            CaptionWord exact = null;
                            for (CaptionWord candidate : cue.words()) {
                                if (candidate.startMs() < candidate.endMs()
                                        && candidate.textStart() <= start
                                        && candidate.textEnd() >= end) {
                                    exact = candidate;
                                    break;
                                }
                            }
                            runTokens.add(new Token(cueIndex, start, end, exact));
                        }
                    }
                    segmentStart = segmentEnd;
                }
            }
            int tokenIndex = 0;
            while (tokenIndex < runTokens.size()) {
                if (runTokens.get(tokenIndex).exact() != null) {
                    tokenIndex++;
                    continue;
                }
                int missingStart = tokenIndex;
                while (tokenIndex < runTokens.size()
                        && runTokens.get(tokenIndex).exact() == null) {
                    tokenIndex++;
                }
                int missingCount = tokenIndex - missingStart;
                // A gap needs an exact word on both sides within the same run, so a gap at the
                // start or end of a run, or a run with no exact word, adds one to rejected and
                // gets no timings.
                CaptionWord before = missingStart > 0
                        ? runTokens.get(missingStart - 1).exact() : null;
                CaptionWord after = tokenIndex < runTokens.size()
                        ? runTokens.get(tokenIndex).exact() : null;
                if (before == null || after == null) {
                    rejected++;
                    continue;
                }
                long start = before.endMs();
                // The gap runs from the end of the previous exact word to the start of the next,
                // and it must allow at least 1 ms per word; overlapping neighbours give a negative
                // duration and are rejected too.
                long duration = after.startMs() - start;
                if (duration < missingCount) {
                    rejected++;
                    continue;
                }
                for (int offset = 0; offset < missingCount; offset++) {
                    Token token = runTokens.get(missingStart + offset);
                    // Integer division spreads the remainder over the slices: from 1_000 with
                    // duration 10 and 3 words this gives 1_000–1_003, 1_003–1_006 and 1_006–1_010.
                    long wordStart = start + duration * offset / missingCount;
                    long wordEnd = start + duration * (offset + 1) / missingCount;
                    if (wordEnd > wordStart) {
                        // The new word goes to the cue the token came from, even when the bounding
                        // exact words belong to other cues.
                        words.get(token.cueIndex()).add(
                                new CaptionWord(
                                        wordStart, wordEnd, token.start(), token.end()));
                        interpolated++;
                    }
                }
            }
        }
        List<CaptionCue> updated = new ArrayList<>(cues.size());
        for (int cueIndex = 0; cueIndex < cues.size(); cueIndex++) {
            CaptionCue cue = cues.get(cueIndex);
            List<CaptionWord> cueWords = words.get(cueIndex);
            // Sorting by text position, then by start time, places the new words among the
            // existing ones in reading order.
            cueWords.sort(Comparator.comparingInt(CaptionWord::textStart)
                    .thenComparingLong(CaptionWord::startMs));
            updated.add(new CaptionCue(
                    cue.startMs(), cue.endMs(), cue.text(), cueWords));
        }
        // interpolatedWordCount counts added words; rejectedRunCount counts gaps left untimed,
        // which can be several per run.
        return new Result(List.copyOf(updated), interpolated, rejected);
    }

    public record Result(
            List<CaptionCue> cues, int interpolatedWordCount, int rejectedRunCount) {}

    /**
     * A word-like slice of one cue's text, given as char offsets, with the exact word covering it
     * or null.
     */
    private record Token(
            int cueIndex, int start, int end, CaptionWord exact) {}
}
