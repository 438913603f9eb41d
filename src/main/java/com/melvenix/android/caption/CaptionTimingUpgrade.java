/*
 * Upgrades the word timings of a selected caption document using a generated caption track for the
 * same video and language. applyAcoustic needs both documents to match cue for cue in timing and
 * text; it keeps a cue's acoustic words only if they form one ordered, non-overlapping sequence,
 * and fills remaining gaps with the cue's existing words. apply instead matches provider cues by
 * time overlap, joins their text and words into a synthetic cue, and hands that to the aligner to
 * map onto the selected cue's text, adding aligned words only where no existing word overlaps.
 * Both return null on rejected input or when nothing changed, so a null result means keep the
 * original.
 */
package com.melvenix.android.caption;

import com.melvenix.android.caption.CaptionDocument.CaptionCue;
import com.melvenix.android.caption.CaptionDocument.CaptionWord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Merges timed words from a generated caption track into the cues of a selected caption document. */
public final class CaptionTimingUpgrade {
    /**
     * Used only by apply; applyAcoustic copies word offsets directly because its cue texts are
     * identical.
     */
    private final ProviderWordTimingAligner aligner = new ProviderWordTimingAligner();

    public CaptionDocument applyAcoustic(CaptionDocument selected,
            CaptionDocument acoustic) {
        // Any structural mismatch returns null, which callers cannot tell apart from the
        // no-improvement result.
        if (selected == null || acoustic == null
                || !selected.videoId().equals(acoustic.videoId())
                || !selected.languageCode().equals(acoustic.languageCode())
                || !acoustic.generated()
                || selected.cues().size() != acoustic.cues().size()) return null;
        List<CaptionCue> cues = new ArrayList<>();
        boolean improved = false;
        for (int cueIndex = 0; cueIndex < selected.cues().size(); cueIndex++) {
            CaptionCue cue = selected.cues().get(cueIndex);
            CaptionCue timed = acoustic.cues().get(cueIndex);
            // Identical text is what lets acoustic word offsets index into the selected cue's text
            // unchanged; one mismatched cue rejects the whole document.
            if (timed.startMs() != cue.startMs() || timed.endMs() != cue.endMs()
                    || !timed.text().equals(cue.text())) return null;
            List<CaptionWord> words = new ArrayList<>();
            for (CaptionWord word : timed.words()) {
                // Drops words with no duration or an empty or out-of-range text span, e.g. a span
                // of 3..3 or one ending past the text length.
                if (word.startMs() >= 0 && word.endMs() > word.startMs()
                        && word.textStart() >= 0 && word.textEnd() <= cue.text().length()
                        && word.textStart() < word.textEnd()) {
                    words.add(word);
                }
            }
            words.sort(Comparator
                    .comparingInt(CaptionWord::textStart)
                    .thenComparingLong(CaptionWord::startMs));
            for (int candidateIndex = 1; candidateIndex < words.size();
                    candidateIndex++) {
                CaptionWord previous = words.get(candidateIndex - 1);
                CaptionWord next = words.get(candidateIndex);
                // One violation, such as a word at 0..5 starting at 100 ms followed by 4..8 at 90
                // ms, discards every acoustic word of this cue, not just the offending pair.
                if (next.textStart() < previous.textEnd()
                        || next.startMs() < previous.startMs()) {
                    words.clear();
                    break;
                }
            }
            List<CaptionWord> merged = new ArrayList<>(words);
            // Acoustic words win on overlap; an existing word survives only if no accepted word
            // shares part of its half-open span, so 0..5 and 5..9 do not clash.
            for (CaptionWord existing : cue.words()) {
                if (words.stream().noneMatch(accepted ->
                        existing.textStart() < accepted.textEnd()
                                && accepted.textStart() < existing.textEnd())) {
                    merged.add(existing);
                }
            }
            merged.sort(Comparator.comparingInt(CaptionWord::textStart));
            // Any difference from the cue's own word list, including reordering, counts as an
            // improvement.
            if (!merged.equals(cue.words())) improved = true;
            cues.add(new CaptionCue(cue.startMs(), cue.endMs(),
                    cue.text(), merged));
        }
        return improved
                ? new CaptionDocument(selected.videoId(),
                selected.languageCode(), selected.generated(),
                selected.format(), cues) : null;
    }

    public CaptionDocument apply(CaptionDocument selected, CaptionDocument provider) {
        if (selected == null || provider == null || !provider.generated()
                || !selected.videoId().equals(provider.videoId())
                || !selected.languageCode().equals(provider.languageCode())) return null;
        List<CaptionCue> upgraded = new ArrayList<>();
        boolean improved = false;
        for (CaptionCue cue : selected.cues()) {
            StringBuilder text = new StringBuilder();
            List<CaptionWord> transferred = new ArrayList<>();
            for (CaptionCue provided : provider.cues()) {
                // Half-open overlap test: a provider cue at 1000..2000 ms does not touch a
                // selected cue starting at 2000 ms.
                if (provided.endMs() <= cue.startMs() || provided.startMs() >= cue.endMs()) continue;
                if (text.length() > 0) text.append(' ');
                // Joined provider texts are separated by one space, so word spans are shifted by
                // where their text lands; after "hello there" (11 chars) the next text starts at
                // offset 12.
                int offset = text.length();
                text.append(provided.text());
                for (CaptionWord word : provided.words()) {
                    // Words are kept by start time within the selected cue, while the provider
                    // cue's whole text is still appended, so the synthetic text can contain
                    // untimed words.
                    if (word.startMs() >= cue.startMs() && word.startMs() < cue.endMs()) {
                        transferred.add(new CaptionWord(
                                word.startMs(), word.endMs(),
                                offset + word.textStart(), offset + word.textEnd(),
                                word.pronunciationGroupId()));
                    }
                }
            }
            CaptionCue aligned = new CaptionCue(cue.startMs(), cue.endMs(), text.toString(), transferred);
            List<CaptionWord> acoustic = aligner.align(aligned, cue.text());
            // Here existing words take precedence and aligned words only fill gaps, the reverse of
            // applyAcoustic.
            List<CaptionWord> merged = new ArrayList<>(cue.words());
            for (CaptionWord word : acoustic) {
                if (merged.stream().noneMatch(existing -> existing.textStart() < word.textEnd()
                        && word.textStart() < existing.textEnd())) merged.add(word);
            }
            merged.sort(Comparator.comparingInt(CaptionWord::textStart));
            // Only added words count as an improvement, since existing words are never replaced.
            if (merged.size() > cue.words().size()) improved = true;
            upgraded.add(new CaptionCue(cue.startMs(), cue.endMs(), cue.text(), merged));
        }
        return improved ? new CaptionDocument(selected.videoId(), selected.languageCode(),
                selected.generated(), selected.format(), upgraded) : null;
    }
}
