/*
 * Computes a highlight state for every character of one cue at a playback time, then collapses
 * them into contiguous ranges. tokenize cuts the text with a locale-aware word BreakIterator,
 * splits the pieces again at provider word boundaries, skips pieces without letters or digits, and
 * links each unit to the first provider word covering it. project gives timed units a state from
 * the active identity, the reached word index and the word's end time, and untimed units a state
 * from the reached word's text end. Text between units inherits the preceding unit's state, except
 * after an ACTIVE unit, where it is PENDING.
 */
package com.melvenix.android.caption;

import com.melvenix.android.caption.CaptionDocument.CaptionCue;
import com.melvenix.android.caption.CaptionDocument.CaptionWord;
import com.melvenix.android.caption.PronunciationWordStateResolver.Position;
import com.melvenix.android.caption.PronunciationWordStateResolver.TimedWord;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Projects per-character highlight states over the lexical units of one cue. */
public final class IncrementalCaptionHighlightPolicy {
    /**
     * Expects timedWords to be indexed in parallel with providerWords, and
     * position.reachedWordIndex to be negative or a valid providerWords index.
     */
    public List<StateRange> project(CaptionCue cue,
                                    String languageCode,
                                    long playbackMs,
                                    List<CaptionWord> providerWords,
                                    List<TimedWord> timedWords,
                                    Position position) {
        if (cue.text().isEmpty()) return List.of();
        List<LexicalUnit> units = tokenize(
                cue.text(), languageCode, providerWords);
        State[] states = new State[cue.text().length()];
        Arrays.fill(states, State.PENDING);
        // Without provider words the cue is uniform: all READ once playback reaches the cue start,
        // otherwise all PENDING.
        if (providerWords.isEmpty()) {
            Arrays.fill(states, playbackMs >= cue.startMs()
                    ? State.READ : State.PENDING);
            return coalesce(states);
        }
        // A character offset rather than a time; -1 when nothing has been reached, so no untimed
        // unit can count as read.
        int reachedEnd = position.reachedWordIndex() >= 0
                ? providerWords.get(position.reachedWordIndex()).textEnd()
                : -1;
        State previousState = State.PENDING;
        int previousEnd = 0;
        for (LexicalUnit unit : units) {
            State current;
            if (unit.timedOrder() >= 0) {
                CaptionWord word = providerWords.get(unit.timedOrder());
                String identity =
                        timedWords.get(unit.timedOrder()).identity();
                // Matching is by identity, so several units sharing the active identity are all
                // highlighted ACTIVE.
                if (position.activeIdentity() != null
                        && position.activeIdentity().equals(identity)) {
                    current = State.ACTIVE;
                } else if (unit.timedOrder() < position.reachedWordIndex()
                        || playbackMs >= word.endMs()) {
                    current = State.READ;
                } else {
                    current = State.PENDING;
                }
            } else {
                // Untimed units, such as text the provider did not time, read only once they end
                // at or before the reached word's end.
                current = unit.end() <= reachedEnd
                        ? State.READ : State.PENDING;
            }
            // Units are never empty, so previousEnd is 0 only before the first unit; the leading
            // gap then takes the first unit's state, and a gap after an ACTIVE unit becomes
            // PENDING so the highlight does not spill into spaces or punctuation.
            if (previousEnd == 0) previousState = current;
            else if (previousState == State.ACTIVE) {
                previousState = State.PENDING;
            }
            Arrays.fill(states, previousEnd, unit.start(), previousState);
            Arrays.fill(states, unit.start(), unit.end(), current);
            previousEnd = unit.end();
            previousState = current;
        }
        // Trailing text after the last unit takes that unit's state, except that text after an
        // ACTIVE unit is PENDING as between units. With no units at all, the whole cue stays
        // PENDING.
        Arrays.fill(states, previousEnd, states.length,
                previousState == State.ACTIVE
                        ? State.PENDING : previousState);
        return coalesce(states);
    }

    private static List<LexicalUnit> tokenize(String text,
            String languageCode, List<CaptionWord> words) {
        BreakIterator iterator = BreakIterator.getWordInstance(
                Locale.forLanguageTag(languageCode == null ? "" : languageCode));
        iterator.setText(text);
        List<LexicalUnit> units = new ArrayList<>();
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE;
                start = end, end = iterator.next()) {
            if (text.substring(start, end).codePoints().noneMatch(
                    Character::isLetterOrDigit)) continue;
            // Split the break-iterator segment further at provider word boundaries inside it.
            List<Integer> boundaries = new ArrayList<>();
            boundaries.add(start);
            for (CaptionWord word : words) {
                // Only boundaries strictly inside the segment are added; duplicates yield
                // zero-length pieces that are skipped below, e.g. "cannot" at 0..6 with words 0..3
                // and 3..6 gives boundaries 0,3,3,6 and units 0..3 and 3..6.
                if (word.textStart() > start && word.textStart() < end) {
                    boundaries.add(word.textStart());
                }
                if (word.textEnd() > start && word.textEnd() < end) {
                    boundaries.add(word.textEnd());
                }
            }
            boundaries.add(end);
            boundaries.sort(Comparator.naturalOrder());
            for (int index = 0; index + 1 < boundaries.size(); index++) {
                int unitStart = boundaries.get(index);
                int unitEnd = boundaries.get(index + 1);
                if (unitStart >= unitEnd || text.substring(unitStart, unitEnd)
                        .codePoints().noneMatch(Character::isLetterOrDigit)) {
                    continue;
                }
                int timedOrder = -1;
                for (int wordIndex = 0; wordIndex < words.size();
                        wordIndex++) {
                    CaptionWord word = words.get(wordIndex);
                    // A unit covered only partly by every word stays untimed with -1.
                    if (word.textStart() <= unitStart
                            && word.textEnd() >= unitEnd) {
                        timedOrder = wordIndex;
                        break;
                    }
                }
                units.add(new LexicalUnit(
                        unitStart, unitEnd, timedOrder));
            }
        }
        return units;
    }

    private static List<StateRange> coalesce(State[] states) {
        if (states.length == 0) return List.of();
        List<StateRange> ranges = new ArrayList<>();
        int start = 0;
        // Runs to states.length inclusive to flush the last run; e.g. [P,P,R] yields (0,2,P) and
        // (2,3,R).
        for (int index = 1; index <= states.length; index++) {
            if (index < states.length && states[index] == states[start]) {
                continue;
            }
            ranges.add(new StateRange(
                    start, index, states[start]));
            start = index;
        }
        return List.copyOf(ranges);
    }

    /**
     * timedOrder is an index into the provider words, or -1 for an untimed unit.
     */
    private record LexicalUnit(int start,
                               int end,
                               int timedOrder) {}

    /**
     * Half-open character range [start, end) of the cue text.
     */
    public record StateRange(int start,
                             int end,
                             State state) {}

    public enum State { PENDING, READ, ACTIVE }

}
