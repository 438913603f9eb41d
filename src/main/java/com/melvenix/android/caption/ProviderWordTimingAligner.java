/*
 * Projects a caption cue's per-word timings onto another text, such as a provider's version of the
 * same line, keeping each word's times and pronunciation group. Both texts pass through normalize,
 * which lowercases them, applies NFKC and folds whitespace and punctuation into single spaces. It
 * also records, for every comparable character, the original code-point span it came from. When
 * the comparable strings match, word ranges carry over index for index. Otherwise align collects
 * every occurrence of each word in the target that respects word boundaries, scores monotonic
 * chains of them with a dynamic program, and keeps only the matches that every best-scoring chain
 * shares.
 */
package com.melvenix.android.caption;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProviderWordTimingAligner {
    /**
     * Allowed gap, in comparable characters, between matches of adjacent words; each skipped word
     * widens the allowance inside align.
     */
    private static final int MAX_CONSECUTIVE_TARGET_GAP = 6;
    /**
     * Cap on occurrences gathered across all words; reaching it makes align return an empty list
     * instead of running the quadratic chain search.
     */
    private static final int MAX_CANDIDATES = 4096;
    /**
     * When more equally best chains than this exist, the alignment counts as too ambiguous and
     * align returns an empty list.
     */
    private static final int MAX_OPTIMAL_PATHS = 64;

    /**
     * True when both texts normalize to the same comparable string, or, for tags whose primary
     * subtag is zh, ja, th, lo, km or my, when they match once all spaces are removed; null
     * arguments or a cue text that normalizes to nothing give false. For example "Hello, world!"
     * and "hello world" are equivalent for any language.
     */
    public boolean sourceEquivalent(CaptionDocument.CaptionCue cue, String targetText, String language) {
        if (cue == null || targetText == null) return false;
        String source = normalize(cue.text()).comparable();
        String target = normalize(targetText).comparable();
        if (source.isEmpty()) return false;
        if (source.equals(target)) return true;
        String tag = language == null ? "" : language.toLowerCase(Locale.ROOT);
        // A bare subtag or one followed by a hyphenated suffix qualifies, so "zh-Hant" matches but
        // "zho" does not.
        boolean spacelessLanguage = tag.matches("^(zh|ja|th|lo|km|my)(-.*)?$");
        return spacelessLanguage && source.replace(" ", "").equals(target.replace(" ", ""));
    }

    /**
     * Returns an empty list when there is no confident placement: no words, a blank target, too
     * many occurrences, too many optimal chains or no match at all. Words that cannot be placed
     * are left out, so the result may hold fewer entries than the cue.
     */
    public List<CaptionDocument.CaptionWord> align(CaptionDocument.CaptionCue cue, String targetText) {
        if (cue == null || cue.words().isEmpty() || targetText == null || targetText.isBlank()) return Collections.emptyList();
        TextView source = normalize(cue.text());
        TextView target = normalize(targetText);
        if (source.comparable.isEmpty() || target.comparable.isEmpty()) return Collections.emptyList();
        List<CaptionDocument.CaptionWord> units = new ArrayList<>(cue.words());
        // This order defines each word's unitOrder, which the chain search uses to require that
        // matches advance through the target in source order.
        units.sort(Comparator.comparingInt(CaptionDocument.CaptionWord::textStart)
                .thenComparingLong(CaptionDocument.CaptionWord::startMs));

        // With identical comparable strings, index i means the same character in both views, so a
        // word's comparable range indexes the target's offset lists directly.
        if (source.comparable.equals(target.comparable)) {
            List<CaptionDocument.CaptionWord> result = new ArrayList<>();
            for (CaptionDocument.CaptionWord unit : units) {
                // Skips words with empty or inverted timing, or with a text range outside the cue
                // text.
                if (unit.startMs() >= unit.endMs() || unit.textStart() < 0 ||
                        unit.textEnd() > cue.text().length() || unit.textEnd() <= unit.textStart()) continue;
                Range sourceRange = sourceRange(source, unit.textStart(), unit.textEnd());
                if (sourceRange == null || sourceRange.end > target.originalEnds.size()) continue;
                int start = target.originalStarts.get(sourceRange.start);
                int end = target.originalEnds.get(sourceRange.end - 1);
                if (end > start) result.add(new CaptionDocument.CaptionWord(
                        unit.startMs(), unit.endMs(), start, end, unit.pronunciationGroupId()));
            }
            return List.copyOf(result);
        }

        // Every occurrence of every source unit in the target text becomes a candidate.
        List<Candidate> candidates = new ArrayList<>();
        for (int unitIndex = 0; unitIndex < units.size(); unitIndex++) {
            CaptionDocument.CaptionWord unit = units.get(unitIndex);
            if (unit.startMs() >= unit.endMs() || unit.textStart() < 0 ||
                    unit.textEnd() > cue.text().length() || unit.textEnd() <= unit.textStart()) continue;
            Range sourceRange = sourceRange(source, unit.textStart(), unit.textEnd());
            if (sourceRange == null) continue;
            // The word's comparable text; for the word "World!" in "Hello, World!" this is
            // "world".
            String sourceUnit = source.comparable.substring(sourceRange.start, sourceRange.end).trim();
            if (sourceUnit.isEmpty()) continue;
            // Code points other than spaces; this becomes the candidate's characterCount, the main
            // scoring term.
            int nonSpaceLength = (int) sourceUnit.codePoints().filter(point -> point != ' ').count();
            if (nonSpaceLength == 0) continue;
            int search = target.comparable.indexOf(sourceUnit);
            while (search >= 0) {
                int end = search + sourceUnit.length();
                // Rejects occurrences inside a longer Latin, Greek, Cyrillic, digit or underscore
                // run, so "cat" is not matched within "concatenate".
                if (validLexicalBoundaries(target.comparable, sourceUnit, search, end)) {
                    int targetStart = target.originalStarts.get(search);
                    int targetEnd = target.originalEnds.get(end - 1);
                    if (targetEnd > targetStart) {
                        if (candidates.size() >= MAX_CANDIDATES) return Collections.emptyList();
                        // Ids equal list indexes, and because words are visited in unitOrder, ids
                        // are ordered by word first and target position second.
                        candidates.add(new Candidate(candidates.size(), unitIndex, search, end,
                                targetStart, targetEnd, nonSpaceLength, unit));
                    }
                }
                // Resuming one character past the hit also finds overlapping occurrences, e.g.
                // "aa" at 0 and 1 in "aaa".
                search = target.comparable.indexOf(sourceUnit, search + 1);
            }
        }
        if (candidates.isEmpty()) return Collections.emptyList();

        // Best monotonic chain ending at each candidate, keeping all equally good predecessors.
        for (Candidate current : candidates) {
            // Only lower ids are examined, which covers every candidate with a smaller unitOrder;
            // each candidate's quality is therefore final before any later candidate reads it.
            for (int previousIndex = 0; previousIndex < current.id; previousIndex++) {
                Candidate previous = candidates.get(previousIndex);
                // A predecessor must belong to an earlier word and must end at or before this
                // match starts.
                if (previous.unitOrder >= current.unitOrder || previous.normalizedEnd > current.normalizedStart) continue;
                int skippedUnits = current.unitOrder - previous.unitOrder - 1;
                int gap = current.normalizedStart - previous.normalizedEnd;
                // Adjacent words (skippedUnits 0) may be at most 6 characters apart; skipping one
                // word allows 1 × 24 + 6 = 30, and skipping two allows 54.
                int maxGap = skippedUnits == 0 ? 0 : skippedUnits * (MAX_CONSECUTIVE_TARGET_GAP + 18);
                maxGap += MAX_CONSECUTIVE_TARGET_GAP;
                if (gap > maxGap) continue;
                // Extending adds this match's characters and one unit to the score; the cost grows
                // by the gap plus 3 per skipped word, so gap 2 with one skipped word adds 5.
                Quality combined = new Quality(previous.quality.matchedCharacters() + current.characterCount,
                        previous.quality.matchedUnits() + 1,
                        previous.quality.discontinuityCost() + gap + skippedUnits * 3L);
                // A strictly better extension replaces the stored predecessors, while an equal one
                // is added alongside them, which is what lets ambiguity surface later.
                int comparison = compare(combined, current.quality);
                if (comparison > 0) {
                    current.quality = combined;
                    current.predecessors.clear();
                    current.predecessors.add(previous.id);
                } else if (comparison == 0) {
                    current.predecessors.add(previous.id);
                }
            }
        }

        Quality best = null;
        for (Candidate candidate : candidates) {
            if (best == null || compare(candidate.quality, best) > 0) best = candidate.quality;
        }
        List<List<Integer>> paths = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (compare(candidate.quality, best) != 0) continue;
            // Each candidate that reaches the best quality ends at least one optimal chain, and
            // enumerate walks all of them back to their starts.
            enumerate(candidate, candidates, new ArrayList<>(), paths);
            if (paths.size() > MAX_OPTIMAL_PATHS) return Collections.emptyList();
        }
        if (paths.isEmpty()) return Collections.emptyList();
        // Only candidates shared by every optimal path are unambiguous.
        Set<Integer> unique = new HashSet<>(paths.get(0));
        // Intersecting keeps only candidates that lie on every optimal chain, so a word that two
        // equally good chains place differently is dropped.
        for (int index = 1; index < paths.size(); index++) unique.retainAll(paths.get(index));
        List<CaptionDocument.CaptionWord> aligned = new ArrayList<>();
        // Iterating candidates rather than the set emits matches in word order.
        for (Candidate candidate : candidates) {
            if (!unique.contains(candidate.id)) continue;
            aligned.add(new CaptionDocument.CaptionWord(candidate.unit.startMs(), candidate.unit.endMs(),
                    candidate.targetStart, candidate.targetEnd, candidate.unit.pronunciationGroupId()));
        }
        return List.copyOf(aligned);
    }

    /**
     * More matched characters wins, then more matched units, then the lower discontinuity cost;
     * the operands are swapped in the last comparison so that a lower cost ranks higher.
     */
    private static int compare(Quality left, Quality right) {
        int result = Integer.compare(left.matchedCharacters(), right.matchedCharacters());
        if (result != 0) return result;
        result = Integer.compare(left.matchedUnits(), right.matchedUnits());
        if (result != 0) return result;
        return Long.compare(right.discontinuityCost(), left.discontinuityCost());
    }

    /**
     * Depth-first walk back through predecessors, using suffix as a shared stack pushed on entry
     * and popped on exit. Each candidate without predecessors completes one path, recorded in
     * reverse, which does no harm because paths are only intersected. The walk stops once the
     * limit is exceeded so the caller can give up.
     */
    private static void enumerate(Candidate current, List<Candidate> candidates,
                                  List<Integer> suffix, List<List<Integer>> paths) {
        if (paths.size() > MAX_OPTIMAL_PATHS) return;
        suffix.add(current.id);
        if (current.predecessors.isEmpty()) paths.add(new ArrayList<>(suffix));
        else for (int predecessor : current.predecessors) {
            enumerate(candidates.get(predecessor), candidates, suffix, paths);
            if (paths.size() > MAX_OPTIMAL_PATHS) break;
        }
        suffix.remove(suffix.size() - 1);
    }

    /**
     * Maps an original [start, end) range of the cue text to comparable indexes. It spans from the
     * first to the last comparable character whose source span lies fully inside the range, then
     * trims spaces. It returns null when nothing remains, e.g. for a word made only of
     * punctuation.
     */
    private static Range sourceRange(TextView source, int start, int end) {
        int mappedStart = -1, mappedEnd = -1;
        for (int index = 0; index < source.comparable.length(); index++) {
            if (source.originalStarts.get(index) < start || source.originalEnds.get(index) > end) continue;
            if (mappedStart < 0) mappedStart = index;
            mappedEnd = index + 1;
        }
        if (mappedStart < 0) return null;
        while (mappedStart < mappedEnd && source.comparable.charAt(mappedStart) == ' ') mappedStart++;
        while (mappedEnd > mappedStart && source.comparable.charAt(mappedEnd - 1) == ' ') mappedEnd--;
        return mappedEnd > mappedStart ? new Range(mappedStart, mappedEnd) : null;
    }

    /**
     * At each edge the match is rejected only when both the unit's edge character and the
     * neighbouring target character are boundary-sensitive, so CJK text, written without spaces,
     * can match anywhere.
     */
    private static boolean validLexicalBoundaries(String text, String sourceUnit, int start, int end) {
        if (start > 0 && boundarySensitive(sourceUnit.codePointAt(0)) &&
                boundarySensitive(text.codePointBefore(start))) return false;
        return end >= text.length() ||
                !boundarySensitive(sourceUnit.codePointBefore(sourceUnit.length())) ||
                !boundarySensitive(text.codePointAt(end));
    }

    private static boolean boundarySensitive(int point) {
        Character.UnicodeScript script = Character.UnicodeScript.of(point);
        return script == Character.UnicodeScript.LATIN ||
                script == Character.UnicodeScript.GREEK ||
                script == Character.UnicodeScript.CYRILLIC ||
                Character.isDigit(point) || point == '_';
    }

    // Whitespace and punctuation collapse to single spaces; each output char maps back to its source code point.
    private static TextView normalize(String text) {
        // Example: "Hello, World!" becomes "hello world". The comma emits a space, the following
        // space is dropped as a repeat, and the space from "!" is removed at the end.
        StringBuilder builder = new StringBuilder();
        List<Integer> starts = new ArrayList<>(), ends = new ArrayList<>();
        // Markers become spaces of the same length, so the offsets recorded below still index the
        // original text.
        String source = neutralizeMarkers(text);
        for (int index = 0; index < source.length(); ) {
            int point = source.codePointAt(index);
            int next = index + Character.charCount(point);
            // NFKC can expand one code point into several characters, and all of them share that
            // code point's original span.
            String normalized = Normalizer.normalize(new String(Character.toChars(point)), Normalizer.Form.NFKC)
                    .toLowerCase(Locale.ROOT);
            for (int offset = 0; offset < normalized.length(); ) {
                int inner = normalized.codePointAt(offset);
                offset += Character.charCount(inner);
                int type = Character.getType(inner);
                boolean separator = Character.isWhitespace(inner) || Character.isSpaceChar(inner) ||
                        type == Character.DASH_PUNCTUATION || type == Character.START_PUNCTUATION ||
                        type == Character.END_PUNCTUATION || type == Character.CONNECTOR_PUNCTUATION ||
                        type == Character.OTHER_PUNCTUATION || type == Character.INITIAL_QUOTE_PUNCTUATION ||
                        type == Character.FINAL_QUOTE_PUNCTUATION;
                String emitted = separator ? " " : new String(Character.toChars(inner));
                // Leading separators and runs of separators emit nothing, so the comparable text
                // never starts with a space or holds two in a row.
                if (separator && (builder.length() == 0 || builder.charAt(builder.length() - 1) == ' ')) continue;
                builder.append(emitted);
                // One entry per UTF-16 char keeps both offset lists as long as the builder,
                // surrogate pairs included.
                for (int ignored = 0; ignored < emitted.length(); ignored++) {
                    starts.add(index);
                    ends.add(next);
                }
            }
            index = next;
        }
        // At most one trailing space can exist; removing it together with its offsets keeps all
        // three in step.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ' ') {
            builder.deleteCharAt(builder.length() - 1);
            starts.remove(starts.size() - 1);
            ends.remove(ends.size() - 1);
        }
        return new TextView(builder.toString(), starts, ends);
    }

    private static String neutralizeMarkers(String text) {
        Matcher matcher = Pattern.compile(
                "@\\d+@|<br\\s*/?>|\\|\\|", Pattern.CASE_INSENSITIVE).matcher(text);
        StringBuilder result = new StringBuilder(text.length());
        int offset = 0;
        while (matcher.find()) {
            result.append(text, offset, matcher.start());
            for (int index = matcher.start(); index < matcher.end(); index++) result.append(' ');
            offset = matcher.end();
        }
        return result.append(text, offset, text.length()).toString();
    }

    private record Quality(int matchedCharacters, int matchedUnits, long discontinuityCost) {}
    private record Range(int start, int end) {}
    /**
     * One occurrence of a word in the target; normalizedStart and normalizedEnd index the
     * comparable target, while targetStart and targetEnd index the original target text.
     */
    private static final class Candidate {
        final int id, unitOrder, normalizedStart, normalizedEnd, targetStart, targetEnd, characterCount;
        final CaptionDocument.CaptionWord unit;
        Quality quality;
        /**
         * Ids of earlier candidates whose chains tie for best when extended by this one; empty
         * when the best chain starts here.
         */
        List<Integer> predecessors = new ArrayList<>();
        Candidate(int id, int unitOrder, int normalizedStart, int normalizedEnd, int targetStart,
                  int targetEnd, int characterCount, CaptionDocument.CaptionWord unit) {
            this.id = id; this.unitOrder = unitOrder;
            this.normalizedStart = normalizedStart; this.normalizedEnd = normalizedEnd;
            this.targetStart = targetStart; this.targetEnd = targetEnd;
            this.characterCount = characterCount; this.unit = unit;
            this.quality = new Quality(characterCount, 1, 0);
        }
    }
    private record TextView(String comparable, List<Integer> originalStarts, List<Integer> originalEnds) {}
}
