/*
 * Keeps a caption document, its token timeline and a sorted list of sentence facts, and uses them
 * to build observation requests from the playback position, merge server reconciliations, and
 * render captions. The usual cycle is load, then next with a playback snapshot, then accept with
 * the request and the server response, then presentation. Ranges covered by facts become one cue
 * per fact; uncovered token ranges are split locally. All methods share the source, timeline,
 * facts, attempt counts, run id and last resolved cursor, and load or setTargetLanguage reset most
 * of that state.
 */
package com.melvenix.android.punctuation;

import com.melvenix.android.caption.AsrWordTimingProjector;
import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionTimingUpgrade;
import com.melvenix.android.caption.ProviderWordTimingAligner;
import com.melvenix.android.caption.WordTimingInterpolator;
import com.melvenix.android.player.VideoPlaybackSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidGlobalNaturalSentenceModel {
    private final NaturalSentenceCaptionProjector local = new NaturalSentenceCaptionProjector();
    private final ProviderWordTimingAligner aligner = new ProviderWordTimingAligner();
    private final AsrWordTimingProjector asrProjector = new AsrWordTimingProjector();
    private final WordTimingInterpolator interpolator = new WordTimingInterpolator();
    private CaptionDocument source;
    private SourceTokenTimeline timeline;
    private String subtitleId;
    /**
     * Sorted by startTokenIndex with no token overlap between neighbours, because restore and
     * accept both sort and check before installing.
     */
    private final List<Fact> facts = new ArrayList<>();
    /**
     * Counts per server anchorKey, each capped at 20, sent back to the server in every request.
     */
    private final Map<String, Integer> attempts = new HashMap<>();
    /**
     * A fresh runId on each load lets accept drop responses to requests made before that load;
     * lastResolvedCursor of -1 means no token is currently suppressed.
     */
    private String runId; private String targetLanguage = "zh-CN"; private int lastResolvedCursor = -1;
    private boolean auxiliaryAsrSelected;

    public void selectAuxiliaryAsr(boolean selected) { auxiliaryAsrSelected = selected; }

    public CaptionDocument load(CaptionDocument sourceCaptions) {
        // On the auxiliary ASR path each cue is rebuilt with its times and text but an empty word
        // list, so word timings arrive only through upgradeAcousticTiming.
        if (auxiliaryAsrSelected && sourceCaptions != null) {
            List<CaptionDocument.CaptionCue> unsplit = sourceCaptions.cues().stream()
                    .map(cue -> new CaptionDocument.CaptionCue(cue.startMs(), cue.endMs(), cue.text(), List.of()))
                    .toList();
            sourceCaptions = new CaptionDocument(sourceCaptions.videoId(), sourceCaptions.languageCode(),
                    sourceCaptions.generated(), sourceCaptions.format(), unsplit);
        }
        source = sourceCaptions; timeline = sourceCaptions == null ? null : new SourceTokenTimeline(sourceCaptions);
        // Facts, attempts and subtitleId belong to the previous document and are discarded.
        facts.clear(); attempts.clear(); subtitleId = null; runId = UUID.randomUUID().toString();
        lastResolvedCursor = -1; return presentation();
    }

    public CaptionDocument upgradeTiming(CaptionDocument replacement) {
        if (auxiliaryAsrSelected) return null;
        // The upgraded document still has to pass installTiming, which rejects any change to the
        // token layout.
        return installTiming(new CaptionTimingUpgrade().apply(source, replacement));
    }

    public CaptionDocument upgradeAcousticTiming(CaptionDocument replacement) {
        // Accepted only on the auxiliary path, and only when the replacement matches the current
        // source cue for cue in start, end and text, so only word data can differ.
        if (!auxiliaryAsrSelected || source == null || replacement == null ||
                !source.videoId().equals(replacement.videoId()) ||
                !source.languageCode().equals(replacement.languageCode()) ||
                source.cues().size() != replacement.cues().size()) return null;
        for (int i = 0; i < source.cues().size(); i++) {
            CaptionDocument.CaptionCue current = source.cues().get(i);
            CaptionDocument.CaptionCue next = replacement.cues().get(i);
            if (current.startMs() != next.startMs() ||
                    current.endMs() != next.endMs() ||
                    !current.text().equals(next.text())) return null;
        }
        // An identical document returns null so callers do not redraw for no change.
        if (source.equals(replacement)) return null;
        return installTiming(replacement);
    }

    private CaptionDocument installTiming(CaptionDocument replacement) {
        if (replacement == null) return null; var replacementTimeline = new SourceTokenTimeline(replacement);
        // Token counts must match before the per-token comparison can index both timelines.
        if (timeline == null || replacementTimeline.endTokenCursor() != timeline.endTokenCursor()) return null;
        // Only timing may change; the token layout has to stay identical.
        for (int i = 0; i < replacementTimeline.endTokenCursor(); i++) {
            var current = timeline.tokens().get(i); var updated = replacementTimeline.tokens().get(i);
            if (!current.text().equals(updated.text()) || current.captionIndex() != updated.captionIndex() ||
                    current.charStart() != updated.charStart() || current.charEnd() != updated.charEnd()) return null;
        }
        source = replacement; timeline = replacementTimeline; return presentation();
    }

    public CaptionDocument source() { return source; }
    public SourceTokenTimeline timeline() { return timeline; }
    public String subtitleId() { return subtitleId; }
    /**
     * Expects "sha256-" followed by exactly 64 lowercase hex digits; any other id, such as
     * uppercase hex, throws.
     */
    public void setSubtitleId(String id) { if (!id.matches("sha256-[0-9a-f]{64}")) throw new IllegalArgumentException("subtitleId"); subtitleId = id; }
    public List<Fact> facts() { return List.copyOf(facts); }
    public boolean restore(List<Fact> restored, String id) {
        // Restores at most 1024 facts, and only once a document has been loaded.
        if (source == null || timeline == null || id == null || !id.matches("sha256-[0-9a-f]{64}") || restored == null || restored.size() > 1024) return false;
        // Sorting first lets a single running cursor detect overlap: [0,5) then [5,9) passes, but
        // [0,5) then [4,9) fails because 4 is below the cursor 5. On any failure the current facts
        // stay untouched.
        List<Fact> ordered = new ArrayList<>(restored); ordered.sort(Comparator.comparingInt(Fact::startTokenIndex)); int cursor = 0;
        for (Fact fact : ordered) {
            if (fact.startTokenIndex() < cursor || fact.startTokenIndex() < 0 || fact.endTokenIndex() <= fact.startTokenIndex() || fact.endTokenIndex() > timeline.endTokenCursor() || fact.startMs() < 0 || fact.endMs() < fact.startMs() || !(fact.stability().equals("stable") || fact.stability().equals("unstable")) || fact.sourceCaptionStartIndex() < 0 || fact.sourceCaptionEndIndex() >= source.cues().size()) return false;
            cursor = fact.endTokenIndex();
        }
        facts.clear(); facts.addAll(ordered); subtitleId = id; lastResolvedCursor = -1; return true;
    }
    /**
     * A null, blank or unchanged language is ignored; a real change drops facts and attempts,
     * since they were produced for the old language.
     */
    public void setTargetLanguage(String next) { if (next != null && !next.isBlank() && !next.equals(targetLanguage)) { targetLanguage = next; facts.clear(); attempts.clear(); lastResolvedCursor = -1; } }

    public Request next(VideoPlaybackSnapshot playback) {
        if (timeline == null || timeline.endTokenCursor() == 0 || playback == null ||
                !playback.isUsable() || !source.videoId().equals(playback.videoId())) return null;
        // Seconds are truncated to whole milliseconds, so 12.3456 s becomes 12345 ms.
        long positionMs = (long) (playback.currentSeconds() * 1000.0);
        int playbackTarget = locatePlaybackToken(positionMs);
        // The same token is not requested twice in a row until accept or restore resets the cursor
        // to -1.
        if (playbackTarget < 0 || playbackTarget >= timeline.endTokenCursor() || playbackTarget == lastResolvedCursor) return null;
        // With no stable fact covering the token a "target" request asks about that token;
        // otherwise a "forward" request asks about what follows the stable block.
        Fact playbackOwner = facts.stream()
                .filter(f -> f.stability().equals("stable") && f.startTokenIndex() <= playbackTarget &&
                        playbackTarget < f.endTokenIndex()).findFirst().orElse(null);
        String kind = playbackOwner == null ? "target" : "forward";
        // Any JSON failure while building the body yields null, as if no request were due.
        try{ JSONObject requestData=new JSONObject();
            if(kind.equals("target"))requestData.put("kind","target").put("targetTokenIndex",playbackTarget);
            else { int s=playbackOwner.startTokenIndex(), e=playbackOwner.endTokenIndex();
                long ms=playbackOwner.startMs(), ee=playbackOwner.endMs();
                // Walking from the last fact back lets a chain extend in one pass: with stable
                // [0,4), [4,8), [8,12) and owner [8,12), s moves to 4 and then to 0.
                for(int i=facts.size()-1;i>=0;i--){ Fact f=facts.get(i); if(f.stability().equals("stable")&&f.endTokenIndex()==s){s=f.startTokenIndex();ms=f.startMs();} }
                for(Fact f:facts) if(f.stability().equals("stable")&&f.startTokenIndex()==e){e=f.endTokenIndex();ee=f.endMs();}
                // A forward request waits until playback passes two thirds of the stable block's
                // span: for a block from 0 to 9000 ms, positionMs must reach 6000. A block ending
                // at the stream end gets no forward request.
                if(e>=timeline.endTokenCursor()||positionMs<ms+(ee-ms)*2/3)return null;
                requestData.put("kind","forward").put("stableBlockEndTokenIndex",stableForwardEnd(playbackTarget)); }
                JSONArray sentenceArray=new JSONArray(); for(Fact f:facts)sentenceArray.put(f.toJson());
                JSONObject attemptObj=new JSONObject(); for(var e:attempts.entrySet())attemptObj.put(e.getKey(),e.getValue());
                JSONObject body=new JSONObject().put("videoId",source.videoId()).put("sourceLanguage",source.languageCode()).put("targetLanguage",targetLanguage).put("playbackTimeMs",positionMs).put("runId",runId).put("naturalSentenceObservationRequest",requestData).put("naturalSentencePlanningContext",new JSONObject().put("modelVersion",3).put("streamEndTokenCursor",timeline.endTokenCursor()).put("sentences",sentenceArray).put("attemptByAnchor",attemptObj));
                return new Request(body,kind,playbackTarget,targetLanguage);
        }catch(Exception e){return null;}
    }
    /**
     * Only called when a stable fact covers tokenIndex, so get() has a value; it then follows
     * adjacent stable facts forward to the block's last token.
     */
    private int stableForwardEnd(int tokenIndex){ Fact current=facts.stream().filter(f->f.stability().equals("stable")&&f.startTokenIndex()<=tokenIndex&&tokenIndex<f.endTokenIndex()).findFirst().get(); int end=current.endTokenIndex(); for(Fact f:facts) if(f.stability().equals("stable")&&f.startTokenIndex()==end){end=f.endTokenIndex();} return end; }
    /**
     * Callers mark a token resolved so next() skips it until the facts change.
     */
    public void markResolved(int cursor) { lastResolvedCursor = cursor; }

    public boolean accept(Request request, JSONObject response) throws Exception {
        // A response for a target language that has since changed, or for a run before the last
        // load, is ignored.
        if (!request.targetLanguage().equals(targetLanguage) || !runId.equals(request.body().optString("runId"))) return false;
        // The anchor count rises even when the rest of the response is later rejected; null and
        // blank keys are not counted.
        JSONObject plan = response.optJSONObject("observationPlan"); if (plan != null && plan.has("anchorKey") && !plan.isNull("anchorKey")) { String key = plan.getString("anchorKey"); if (!key.isBlank()) attempts.put(key, Math.min(20, attempts.getOrDefault(key, 0) + 1)); }
        JSONObject reconciliation = response.optJSONObject("sentenceReconciliation");
        // Without a version 3 reconciliation the requested token is marked resolved so next() does
        // not immediately ask about it again.
        if (reconciliation == null || reconciliation.optInt("modelVersion") != 3) { lastResolvedCursor = request.cursor(); return false; }
        int replaceStart = response.getInt("startTokenIndex"), replaceEnd = response.getInt("endTokenIndex");
        List<Fact> base = context(replaceStart, replaceEnd), server = readFacts(response.getJSONArray("reconciliationBase"));
        // The server must have reconciled against exactly the local facts it replaces, in the same
        // order; otherwise nothing changes.
        if (!sameFacts(base, server)) return false;
        List<Fact> authoritative = readFacts(reconciliation.getJSONArray("sentences"));
        // Only the replaced base facts are swapped out; facts outside the context keep their
        // place, and the result is re-sorted by start token.
        List<Fact> merged = new ArrayList<>(facts); merged.removeAll(base); merged.addAll(authoritative); merged.sort(Comparator.comparingInt(Fact::startTokenIndex));
        // Throwing here leaves facts unchanged, since they are only replaced after this check,
        // though attempts may already have been counted.
        for (int i = 1; i < merged.size(); i++) if (merged.get(i - 1).endTokenIndex() > merged.get(i).startTokenIndex()) throw new IllegalArgumentException("overlapping authoritative sentences");
        facts.clear(); facts.addAll(merged); lastResolvedCursor = -1; return true;
    }
    /**
     * Selects the fact ending exactly at start plus every fact overlapping [start, end): for start
     * 5 and end 9, [0,5) and [4,6) are chosen, [9,12) is not.
     */
    private List<Fact> context(int start, int end) { return facts.stream().filter(f -> f.endTokenIndex() == start || (f.startTokenIndex() < end && start < f.endTokenIndex())).collect(java.util.stream.Collectors.toList()); }
    /**
     * Each fact is checked against the current token count as it is read.
     */
    private List<Fact> readFacts(JSONArray values) throws Exception { List<Fact> result = new ArrayList<>(); for (int i = 0; i < values.length(); i++) result.add(Fact.fromJson(values.getJSONObject(i), timeline.endTokenCursor())); return result; }
    private static boolean sameFacts(List<Fact> local, List<Fact> server) {
        return local.equals(server);
    }

    /**
     * Picks the first cue containing the position, or else the first cue starting after it, so a
     * position in a gap maps to the next cue. Within that cue it returns the last token whose
     * start time is at or before the position, skipping untimed tokens and defaulting to the cue's
     * first token.
     */
    private int locatePlaybackToken(long positionMs) {
        if (source == null) return -1; int caption = -1;
        for (int i = 0; i < source.cues().size(); i++) {
            var cue = source.cues().get(i);
            if ((cue.startMs() <= positionMs && positionMs < cue.endMs()) || cue.startMs() >= positionMs) { caption = i; break; }
        }
        // Past the end of every cue, the last token of the stream is used.
        if (caption < 0) return timeline.endTokenCursor() - 1;
        int start = timeline.startOfCaption(caption), end = timeline.endOfCaption(caption);
        // A cue with no tokens maps to the token where it would start, clamped to the last token.
        if (start >= end) return Math.min(start, timeline.endTokenCursor() - 1);
        int selected = start;
        for (int i = start; i < end; i++) { Long ms = timeline.tokens().get(i).startMs(); if (ms != null && ms <= positionMs) selected = i; }
        return selected;
    }

    public CaptionDocument presentation() {
        if (source == null) return null;
        // With no tokens at all the whole source is projected locally.
        if (timeline.endTokenCursor() == 0) return local.project(source);
        List<CaptionDocument.CaptionCue> cues = new ArrayList<>(); int cursor = 0;
        for (Fact fact : facts) {
            // Token ranges that no fact covers are split by the local projector.
            if (fact.startTokenIndex() > cursor) cues.addAll(localGap(cursor, fact.startTokenIndex()));
            CaptionDocument.CaptionCue projected = projectFact(fact); if (projected != null) cues.add(projected);
            cursor = Math.max(cursor, fact.endTokenIndex());
        }
        if (cursor < timeline.endTokenCursor()) cues.addAll(localGap(cursor, timeline.endTokenCursor()));
        return new CaptionDocument(source.videoId(), source.languageCode(), source.generated(), source.format(), cues);
    }
    private List<CaptionDocument.CaptionCue> localGap(int start, int end) { List<CaptionDocument.CaptionCue> fragments = sourceFragments(start, end); if (fragments.isEmpty()) return List.of(); return local.project(new CaptionDocument(source.videoId(), source.languageCode(), source.generated(), source.format(), fragments)).cues(); }

    private CaptionDocument.CaptionCue projectFact(Fact fact) {
        List<CaptionDocument.CaptionCue> fragments = sourceFragments(fact.startTokenIndex(), fact.endTokenIndex()); StringBuilder text = new StringBuilder(); List<CaptionDocument.CaptionWord> provenance = new ArrayList<>();
        // Languages written without spaces between words, with or without a region suffix, join
        // fragments with no separator.
        boolean ideographic = source.languageCode().toLowerCase().matches("^(zh|ja|th|lo|km|my)(-.*)?$");
        // Word offsets are shifted into the joined text: after "hello" the next fragment starts at
        // base 6 because of the added space.
        for (CaptionDocument.CaptionCue fragment : fragments) { if (text.length() > 0 && !ideographic) text.append(' '); int base = text.length(); text.append(fragment.text()); for (CaptionDocument.CaptionWord w : fragment.words()) provenance.add(new CaptionDocument.CaptionWord(w.startMs(), w.endMs(), base + w.textStart(), base + w.textEnd(), w.pronunciationGroupId())); }
        // A fact with blank source text produces no cue, so its token range shows nothing.
        if (fact.sourceText().isBlank()) return null;
        var unprojected = new CaptionDocument.CaptionCue(fact.startMs(), fact.endMs(), text.toString(), provenance);
        // For generated captions the ASR projector is tried first; when it returns null the
        // provider aligner is used instead.
        var asrProjection = source.generated() ? asrProjector.project(unprojected, fact.sourceText()) : null;
        var wordAlignment = asrProjection != null ? asrProjection.words() : aligner.align(unprojected, fact.sourceText());
        var timedCue = new CaptionDocument.CaptionCue(fact.startMs(), fact.endMs(), fact.sourceText(), wordAlignment);
        // On the auxiliary path the aligned cue is returned without interpolation.
        if (auxiliaryAsrSelected) return timedCue;
        // The interpolator is told whether the word timing can be relied on: true when the ASR
        // projection succeeded or the aligner judges the texts equivalent.
        var accurateTiming = interpolator.interpolate(List.of(timedCue), List.of(asrProjection != null ||
                aligner.sourceEquivalent(unprojected, fact.sourceText(), source.languageCode())),
                source.languageCode()).cues().get(0);
        return accurateTiming;
    }
    /**
     * Groups consecutive tokens of one caption into a fragment and maps its character range to
     * time in proportion to text length. A cue from 1000 to 3000 ms with 20 characters and chars 5
     * to 15 gives 1500 to 2500 ms. Every fragment lasts at least 1 ms, and only words lying wholly
     * inside the range are kept, rebased to the fragment text.
     */
    private List<CaptionDocument.CaptionCue> sourceFragments(int start, int end) { List<CaptionDocument.CaptionCue> result = new ArrayList<>(); int cursor = start; while (cursor < end) { var first = timeline.tokens().get(cursor); int caption = first.captionIndex(); int token = cursor + 1; while (token < end && timeline.tokens().get(token).captionIndex() == caption) token++; var last = timeline.tokens().get(token - 1); var cue = source.cues().get(caption); int charStart = first.charStart(), charEnd = last.charEnd(); String fragment = cue.text().substring(charStart, charEnd); long duration = Math.max(1, cue.endMs() - cue.startMs()); long mappedStart = cue.startMs() + duration * charStart / Math.max(1, cue.text().length()); long mappedEnd = cue.startMs() + duration * charEnd / Math.max(1, cue.text().length()); List<CaptionDocument.CaptionWord> fragmentWords = new ArrayList<>(); for (var w : cue.words()) if (w.textStart() >= charStart && w.textEnd() <= charEnd) fragmentWords.add(new CaptionDocument.CaptionWord(w.startMs(), w.endMs(), w.textStart() - charStart, w.textEnd() - charStart, w.pronunciationGroupId())); result.add(new CaptionDocument.CaptionCue(mappedStart, Math.max(mappedStart + 1, mappedEnd), fragment, fragmentWords)); cursor = token; } return result; }

    /**
     * cursor is the playback token the request was built for, and targetLanguage is the language
     * at that moment, which accept compares against the current one.
     */
    public record Request(JSONObject body, String kind, int cursor, String targetLanguage) {}

    /**
     * Token indexes form a half-open range [startTokenIndex, endTokenIndex) on the timeline.
     */
    public record Fact(int startTokenIndex, int endTokenIndex, String sourceText, String translatedText,
                       long startMs, long endMs, int sourceCaptionStartIndex, int sourceCaptionEndIndex,
                       String stability) {
        /**
         * translationStatus is derived on output: "missing" for a blank translation, otherwise
         * "translated".
         */
        JSONObject toJson() throws Exception {
            return new JSONObject().put("startTokenIndex", startTokenIndex).put("endTokenIndex", endTokenIndex)
                    .put("sourceText", sourceText).put("translatedText", translatedText)
                    .put("translationStatus", translatedText.isBlank() ? "missing" : "translated").put("startMs", startMs)
                    .put("endMs", endMs).put("sourceCaptionStartIndex", sourceCaptionStartIndex)
                    .put("sourceCaptionEndIndex", sourceCaptionEndIndex).put("stability", stability);
        }
        static Fact fromJson(JSONObject object, int cursor) throws Exception {
            int start = object.getInt("startTokenIndex"), end = object.getInt("endTokenIndex");
            long begin = object.getLong("startMs"), finish = object.getLong("endMs");
            String stability = object.getString("stability");
            // Token ranges must lie within the stream and times must not run backwards; caption
            // indexes are not checked here, and a missing translatedText becomes an empty string.
            if (start < 0 || end <= start || end > cursor || begin < 0 || finish < begin ||
                    !(stability.equals("stable") || stability.equals("unstable"))) throw new IllegalArgumentException("invalid server natural sentence");
            return new Fact(start, end, object.getString("sourceText"), object.optString("translatedText"), begin, finish,
                    object.getInt("sourceCaptionStartIndex"), object.getInt("sourceCaptionEndIndex"), stability);
        }
    }
}
