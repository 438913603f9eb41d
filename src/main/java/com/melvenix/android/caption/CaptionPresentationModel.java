/*
 * Holds one loaded CaptionDocument and turns a playback snapshot into a SubtitleFrame. currentCue
 * binary-searches the cues by start time, relying on the parser's sort. project validates and
 * orders the cue's words and gives each the identity "word:" plus its index. It asks the resolver
 * which identity is active, and passes the same lists to the incremental policy. Before load, or
 * when the snapshot belongs to another video, both methods return null.
 */
package com.melvenix.android.caption;

import com.melvenix.android.player.VideoPlaybackSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Maps playback time to one active cue and the highlighted words in that cue. */
public final class CaptionPresentationModel {
    private final PronunciationWordStateResolver wordStateResolver =
            new PronunciationWordStateResolver();
    private final IncrementalCaptionHighlightPolicy incrementalPolicy =
            new IncrementalCaptionHighlightPolicy();
    private CaptionDocument document;

    /** Replaces the document used by later playback calculations. */
    public void load(CaptionDocument document) {
        this.document = document;
    }

    /** Returns the currently loaded document. */
    public CaptionDocument document() {
        return document;
    }

    /** Chooses the last cue beginning at or before current time; falls back to the first cue when none has started. */
    public CaptionDocument.CaptionCue currentCue(VideoPlaybackSnapshot snapshot) {
        // A snapshot for a different video than the loaded document yields null, so a stale
        // document is never projected.
        if (snapshot == null || !snapshot.isUsable() || document == null
                || !snapshot.videoId().equals(document.videoId())) return null;
        // Seconds are truncated to whole milliseconds, so 12.3456 becomes 12345.
        long positionMs = (long) (snapshot.currentSeconds() * 1000);
        List<CaptionDocument.CaptionCue> cues = document.cues();
        if (cues.isEmpty()) return null;
        // End times are not consulted, so the last cue that has started stays current through
        // gaps. With starts 0, 2000 and 5000 and a position of 3000, the answer is index 1; with a
        // position below 0, answer stays -1 and the first cue is used.
        int low = 0, high = cues.size() - 1, answer = -1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (cues.get(middle).startMs() <= positionMs) { answer = middle; low = middle + 1; }
            else high = middle - 1;
        }
        return cues.get(Math.max(0, answer));
    }

    /**
     * Returns the active cue text with the ranges of the active word group and the incremental state ranges.
     * Ranges are sanitized-text character offsets.
     */
    public SubtitleFrame project(VideoPlaybackSnapshot snapshot) {
        CaptionDocument.CaptionCue cue = currentCue(snapshot);
        if (cue == null) return null;
        long positionMs = (long) (snapshot.currentSeconds() * 1000.0);
        List<CaptionDocument.CaptionWord> inputWords = new ArrayList<>();
        for (CaptionDocument.CaptionWord word : cue.words()) {
            // Words with ranges outside the cue text, empty ranges, negative starts or
            // non-positive durations are excluded before resolution.
            if (word.textStart() >= 0 && word.textEnd() <= cue.text().length()
                    && word.textEnd() > word.textStart() && word.startMs() >= 0
                    && word.endMs() > word.startMs()) {
                inputWords.add(word);
            }
        }
        // Text order fixes each word's index, so the "word:i" identity and the position in
        // inputWords refer to the same word.
        inputWords.sort(Comparator.comparingInt(CaptionDocument.CaptionWord::textStart)
                .thenComparingInt(CaptionDocument.CaptionWord::textEnd));
        List<PronunciationWordStateResolver.TimedWord> timed = new ArrayList<>(inputWords.size());
        for (int i = 0; i < inputWords.size(); i++) {
            CaptionDocument.CaptionWord word = inputWords.get(i);
            timed.add(new PronunciationWordStateResolver.TimedWord(
                    "word:" + i, word.pronunciationGroupId(),
                    word.startMs(), word.endMs()));
        }
        PronunciationWordStateResolver.Position state =
                wordStateResolver.resolvePosition(positionMs, timed);
        List<IncrementalCaptionHighlightPolicy.StateRange> incremental =
                incrementalPolicy.project(cue, document.languageCode(), positionMs, inputWords,
                        timed, state);
        List<HighlightRange> ranges = new ArrayList<>();
        if (state.activeIdentity() != null) {
            for (int i = 0; i < inputWords.size(); i++) {
                // Every word whose identity equals the resolver's active identity contributes a
                // highlight range.
                if (state.activeIdentity().equals(timed.get(i).identity())) {
                    CaptionDocument.CaptionWord word = inputWords.get(i);
                    ranges.add(new HighlightRange(word.textStart(), word.textEnd()));
                }
            }
        }
        if (ranges.isEmpty()) return new SubtitleFrame(cue.text(), -1, -1, List.of(), incremental);
        // The last collected range, which is the one furthest along in the text, becomes the
        // single highlight start and end.
        HighlightRange active = ranges.get(ranges.size() - 1);
        return new SubtitleFrame(cue.text(), active.start(), active.end(), ranges, incremental);
    }

    /** Character range within sanitized subtitle text. */
    public record HighlightRange(int start, int end) {}

    /** Rendered subtitle text and the currently reached word, if any. */
    public record SubtitleFrame(String text,
                                int highlightStart,
                                int highlightEnd,
                                List<HighlightRange> highlightRanges,
                                List<IncrementalCaptionHighlightPolicy.StateRange> incrementalRanges) {
        /**
         * The frame's lists are copied into unmodifiable lists, and List.copyOf throws on a null
         * list or a null element.
         */
        public SubtitleFrame {
            highlightRanges = List.copyOf(highlightRanges);
            incrementalRanges = List.copyOf(incrementalRanges);
        }

        /**
         * Builds a one-element range list only for a valid non-empty span; otherwise both lists
         * are empty.
         */
        public SubtitleFrame(String text, int highlightStart, int highlightEnd) {
            this(text, highlightStart, highlightEnd,
                    highlightStart >= 0 && highlightEnd > highlightStart
                            ? List.of(new HighlightRange(highlightStart, highlightEnd)) : List.of(),
                    List.of());
        }

        public SubtitleFrame(String text,
                             int highlightStart,
                             int highlightEnd,
                             List<HighlightRange> highlightRanges) {
            this(text, highlightStart, highlightEnd, highlightRanges, List.of());
        }
    }
}
