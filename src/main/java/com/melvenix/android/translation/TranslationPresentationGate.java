/*
 * Builds the subtitle snapshot to show after a caption document is revised. project merges the
 * previous snapshot with the incoming document one overlapping time group at a time. In each group
 * it shows either the old cues with their old translations or the new cues with theirs. The keys
 * of new cues held back that way are recorded, and pendingReplacements turns them into a bounded
 * translation batch. reset drops that shared state. The static rekey moves translations onto a
 * document's current keys, matching exact keys first and otherwise the nearest same-text key.
 */
package com.melvenix.android.translation;

import com.melvenix.android.caption.CaptionDocument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keeps previously visible subtitles where a revised caption document has no usable translation yet. */
public final class TranslationPresentationGate {
    public record Snapshot(CaptionDocument document, Map<TranslationSentenceKey, String> translations) {}

    /**
     * Last snapshot returned by project; its null document makes the next project call pass the
     * incoming document through unchanged.
     */
    private Snapshot visible = new Snapshot(null, Map.of());
    /**
     * Keys of incoming cues whose missing translation caused old cues to be kept; rebuilt on every
     * project call, so it only reflects the latest projection.
     */
    private final Set<TranslationSentenceKey> replacements = new HashSet<>();

    public void reset() {
        visible = new Snapshot(null, Map.of());
        replacements.clear();
    }

    public Snapshot project(CaptionDocument incoming, Map<TranslationSentenceKey, String> incomingTranslations) {
        replacements.clear();
        CaptionDocument old = visible.document();
        // With no previous document, a null incoming one, or a change of video or language, there
        // is nothing to merge and the incoming document is shown with its own translations.
        if (incoming == null || old == null || !old.videoId().equals(incoming.videoId()) || !old.languageCode().equals(incoming.languageCode()))
            return visible = new Snapshot(incoming, Map.copyOf(incomingTranslations));

        List<Entry> rows = new ArrayList<>();
        old.cues().forEach(cue -> rows.add(new Entry(cue, true)));
        incoming.cues().forEach(cue -> rows.add(new Entry(cue, false)));
        // List.sort is stable, so at equal start times old rows stay ahead of new rows.
        rows.sort(Comparator.comparingLong(row -> row.cue().startMs()));
        List<CaptionDocument.CaptionCue> cues = new ArrayList<>();
        Map<TranslationSentenceKey, String> projected = new HashMap<>();
        for (int index = 0; index < rows.size();) {
            // Group cues whose time ranges overlap into one component.
            int end = index + 1;
            long componentEnd = rows.get(index).cue().endMs();
            // A row joins the group only if it starts strictly before the group's furthest end;
            // for old 0–2000, new 1500–3000 and new 3000–4000, the first two form one group ending
            // at 3000 and the third starts a new one.
            while (end < rows.size() && rows.get(end).cue().startMs() < componentEnd) {
                componentEnd = Math.max(componentEnd, rows.get(end).cue().endMs());
                end++;
            }
            List<Entry> component = rows.subList(index, end);
            boolean hasNew = component.stream().anyMatch(row -> !row.previous());
            boolean hasOld = component.stream().filter(Entry::previous).anyMatch(row ->
                    usable(visible.translations().get(TranslationSentenceKey.of(old, row.cue()))));
            boolean hasMiss = component.stream().filter(row -> !row.previous()).anyMatch(row ->
                    !usable(incomingTranslations.get(TranslationSentenceKey.of(incoming, row.cue()))));
            // All three must hold: the group has new cues, some old cue had a usable translation,
            // and some new cue lacks one. A group holding only old cues has no new cues, so its
            // old cues are dropped.
            boolean keepOld = hasNew && hasOld && hasMiss;
            // Only new cues that still lack a usable translation become replacement keys.
            if (keepOld) component.stream().filter(row -> !row.previous()).forEach(row -> {
                TranslationSentenceKey key = TranslationSentenceKey.of(incoming, row.cue());
                if (!usable(incomingTranslations.get(key))) replacements.add(key);
            });
            for (Entry row : component) {
                // Each group contributes either all of its old rows or all of its new rows, never
                // a mix.
                if (row.previous() != keepOld) continue;
                cues.add(row.cue());
                // Keys are built against the document the cue came from, matching how each
                // translation map was keyed.
                TranslationSentenceKey key = TranslationSentenceKey.of(keepOld ? old : incoming, row.cue());
                Map<TranslationSentenceKey, String> source = keepOld ? visible.translations() : incomingTranslations;
                String value = source.get(key);
                if (usable(value)) projected.put(key, value);
            }
            index = end;
        }
        // Reuses the incoming instance when no old cue was kept, and reuses the old one when the
        // result is equal to it, so an unchanged projection returns the same document object.
        CaptionDocument document = cues.equals(incoming.cues()) ? incoming :
                new CaptionDocument(incoming.videoId(), incoming.languageCode(), incoming.generated(), incoming.format(), cues);
        if (document.equals(old)) document = old;
        return visible = new Snapshot(document, Map.copyOf(projected));
    }

    /**
     * Walks the document's cues in order and picks recorded replacement keys that are neither
     * cached nor in flight, skipping blank cues and cues over 900 characters. It stops at 12 cues
     * or 3000 characters, the same limits TranslationWindowPlanner uses. The stop is a break, so a
     * later, shorter cue is never tried.
     */
    public List<TranslationWindowPlanner.Candidate> pendingReplacements(CaptionDocument document,
                                                                        Map<TranslationSentenceKey, String> cached,
                                                                        Set<TranslationSentenceKey> inflight) {
        List<TranslationWindowPlanner.Candidate> candidates = new ArrayList<>();
        if (document == null) return candidates;
        int characters = 0;
        for (CaptionDocument.CaptionCue cue : document.cues()) {
            TranslationSentenceKey key = TranslationSentenceKey.of(document, cue);
            if (replacements.contains(key) && !cached.containsKey(key) && !inflight.contains(key)
                    && !cue.text().isBlank() && cue.text().length() <= 900) {
                if (candidates.size() >= 12 || characters + cue.text().length() > 3000) break;
                candidates.add(new TranslationWindowPlanner.Candidate(key, cue.text()));
                characters += cue.text().length();
            }
        }
        return candidates;
    }

    /**
     * Counts keys from the last projection, including any translated since.
     */
    public int pendingReplacementCount() { return replacements.size(); }
    private static boolean usable(String value) { return value != null && !value.isBlank(); }
    private record Entry(CaptionDocument.CaptionCue cue, boolean previous) {}

    /**
     * Empties translations and refills it with one entry per cue of document. A cue takes the
     * translation under its exact key, or else the old key with the same video, language and text
     * whose start is closest. With overlapOnly, that old key's time range must also strictly
     * overlap the cue's. For an old key 1000–2000 "hi" and a cue 1200–2100 "hi", the delta is 200.
     * Ties go to whichever entry the HashMap yields first, and blank values are dropped.
     */
    static void rekey(CaptionDocument document, Map<TranslationSentenceKey, String> translations,
                      boolean overlapOnly) {
        // Copied before clearing, because the same map is both source and destination.
        Map<TranslationSentenceKey, String> old = new HashMap<>(translations);
        translations.clear();
        if (document == null) return;
        for (CaptionDocument.CaptionCue cue : document.cues()) {
            TranslationSentenceKey key = TranslationSentenceKey.of(document, cue);
            String value = old.get(key);
            if (value == null) {
                long bestDelta = Long.MAX_VALUE;
                for (Map.Entry<TranslationSentenceKey, String> candidate : old.entrySet()) {
                    TranslationSentenceKey previous = candidate.getKey();
                    if (!previous.videoId().equals(key.videoId()) || !previous.language().equals(key.language())
                            || !previous.sourceText().equals(key.sourceText())) continue;
                    if (overlapOnly && !(previous.endMs() > key.startMs() && key.endMs() > previous.startMs()))
                        continue;
                    long delta = Math.abs(previous.startMs() - key.startMs());
                    if (delta < bestDelta) { bestDelta = delta; value = candidate.getValue(); }
                }
            }
            if (value != null && !value.isBlank()) translations.put(key, value);
        }
    }
}
