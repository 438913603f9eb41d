/*
 * Runs two translation pipelines for the current caption document, the sentence engine and the
 * context chunk client, each with its own single-thread executor, result map, attempted and
 * pending key sets, generation counter and retry deadline. Playback snapshots drive queueGoogle
 * and queueContext, which take a batch from the article window policy, mark its keys, and run the
 * request on a worker thread. Results are posted back to the main looper, where they are dropped
 * if the coordinator stopped or the generation moved on; otherwise they update the maps and
 * trigger another onPlayback to queue the next batch. Document, target, source and article changes
 * reset or rekey state and call publish, which merges both maps for the selected source and
 * projects them through the presentation gate to a consumer.
 */
package com.melvenix.android.translation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.player.VideoPlaybackSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Coalesces overlapping automatic translation requests and owns worker lifecycle. */
public final class AndroidTranslationCoordinator {
    private static final String TAG = "Y2GoogleTranslation";
    /**
     * Receives only the translations map, and only when no presentation consumer has been set.
     */
    private final Consumer<Map<TranslationSentenceKey, String>> consumer;
    private BiConsumer<CaptionDocument, Map<TranslationSentenceKey, String>> presentationConsumer;
    /**
     * Worker results are posted through this handler, so the maps and sets below are changed by
     * those results on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon worker thread, so sentence-engine requests run one after another and do not keep
     * the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Y2GoogleTranslation");
        thread.setDaemon(true);
        return thread;
    });
    private final TranslationWindowPlanner planner = new TranslationWindowPlanner();
    private final SentenceTranslationEngine client;
    private final AndroidContextChunkTranslationClient contextClient = new AndroidContextChunkTranslationClient();
    private final ExecutorService contextExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Y2ContextTranslation");
        thread.setDaemon(true);
        return thread;
    });
    private final TranslationPresentationGate presentationGate = new TranslationPresentationGate();
    /**
     * Finished translations keyed by sentence, from the sentence engine here and from the context
     * client in contextReady.
     */
    private final Map<TranslationSentenceKey, String> ready = new HashMap<>();
    private final Map<TranslationSentenceKey, String> contextReady = new HashMap<>();
    /**
     * attempted holds keys that were sent or translated and are excluded from planning; pending
     * holds only the keys of the batch now in flight. Failed keys are removed from attempted so
     * the planner can pick them again.
     */
    private final Set<TranslationSentenceKey> attempted = new HashSet<>();
    private final Set<TranslationSentenceKey> pending = new HashSet<>();
    private final Set<TranslationSentenceKey> contextAttempted = new HashSet<>();
    private final Set<TranslationSentenceKey> contextPending = new HashSet<>();
    /**
     * Until a supplier is set, the token is null, so every context request fails in translate and
     * falls into the 30-second retry.
     */
    private Supplier<String> contextBearer = () -> null;
    private Runnable onContextQuotaExhausted = () -> {};
    private AndroidTranslationSource translationSource = AndroidTranslationSource.GOOGLE;
    private String targetLanguage = "zh-CN";

    private CaptionDocument document;
    private VideoPlaybackSnapshot playback;
    private Future<?> work;
    private Future<?> contextWork;
    private boolean running;
    private boolean inFlight;
    /**
     * Bumped whenever in-flight work is abandoned; a posted result whose captured generation
     * differs is discarded.
     */
    private long generation;
    /**
     * Retry deadlines are in SystemClock.elapsedRealtime milliseconds; zero means no wait.
     */
    private long contextRetryAt;
    private boolean contextInFlight;
    private long contextGeneration;
    private long retryAt;
    private boolean articleMode;
    /**
     * -1 means there is no reading anchor.
     */
    private long articleReadingAnchorMs = -1L;

    public AndroidTranslationCoordinator(
            Context context,
            Consumer<Map<TranslationSentenceKey, String>> consumer
    ) {
        this.consumer = consumer;
        this.client = new SentenceTranslationEngine(context);
    }

    /**
     * Once set, publish sends the projected document together with its translations instead of
     * calling the plain consumer.
     */
    public void setPresentationConsumer(BiConsumer<CaptionDocument, Map<TranslationSentenceKey, String>> consumer) {
        presentationConsumer = Objects.requireNonNull(consumer);
    }

    /**
     * Compares by reference, so only a different document instance is reconciled. An in-flight
     * batch survives only if every one of its pending keys still exists in the new document.
     * Otherwise the batch is cancelled, the generation is bumped so a late result is dropped, and
     * its keys are released for replanning.
     */
    public void onPresentation(CaptionDocument next) {
        if (next == document) return;
        int googleReady = ready.size();
        int contextReadyCount = contextReady.size();
        if (TranslationDiagnostics.enabled()) {
            TranslationDiagnostics.event("presentation_begin", "old=" + TranslationDiagnostics.document(document)
                    + " next=" + TranslationDiagnostics.document(next) + " generation=" + generation
                    + " ready=" + googleReady + " pending=" + pending.size());
        }
        boolean preservePendingGoogle = inFlight && retainsPending(next, pending);
        if (!preservePendingGoogle) {
            cancelWork();
            generation++;
            inFlight = false;
            attempted.removeAll(pending);
            pending.clear();
        }
        boolean preservePendingContext = contextInFlight && retainsPending(next, contextPending);
        if (!preservePendingContext) {
            cancelContextWork();
            contextGeneration++;
            contextInFlight = false;
            contextAttempted.removeAll(contextPending);
            contextPending.clear();
        }
        CaptionDocument previous = document;
        // Any transition to or from null, or a change of video id, clears the article reading
        // anchor.
        boolean videoChanged = previous == null || next == null || !previous.videoId().equals(next.videoId());
        document = next;
        if (videoChanged) articleReadingAnchorMs = -1L;
        // With no document, both pipelines forget all results and all attempts.
        if (next == null) {
            ready.clear();
            attempted.clear();
            contextReady.clear();
            contextAttempted.clear();
        } else {
            // Existing translations are rekeyed onto the new document, and attempted keys are
            // trimmed to sentences that still exist, so removed sentences are not blocked forever.
            Set<TranslationSentenceKey> available = new HashSet<>();
            for (CaptionDocument.CaptionCue cue : next.cues()) available.add(TranslationSentenceKey.of(next, cue));
            TranslationPresentationGate.rekey(next, ready, false);
            attempted.retainAll(available);
            TranslationPresentationGate.rekey(next, contextReady, true);
            contextAttempted.retainAll(available);
        }
        if (TranslationDiagnostics.enabled()) {
            TranslationDiagnostics.event("presentation_reconciled",
                    "generation=" + generation + " keepPending=" + preservePendingGoogle
                            + " keepContextPending=" + preservePendingContext
                            + " removedGoogle=" + (googleReady - ready.size())
                            + " removedContext=" + (contextReadyCount - contextReady.size()));
        }
        // Publishes first, then replays the last snapshot so the new document starts queuing work
        // at once.
        publish("presentation");
        if (playback != null) onPlayback(playback);
    }

    /**
     * Null, blank or unchanged targets are ignored. A real change discards every result, attempt
     * and retry deadline in both pipelines, because all of them were for the old language.
     */
    public void setTargetLanguage(String nextTarget) {
        if (nextTarget == null || nextTarget.isBlank() || nextTarget.equals(targetLanguage)) return;
        if (TranslationDiagnostics.enabled()) {
            TranslationDiagnostics.event("target_changed", "old=" + targetLanguage
                    + " next=" + nextTarget + " clearing=" + ready.size());
        }
        targetLanguage = nextTarget;
        presentationGate.reset();
        cancelWork();
        generation++;
        inFlight = false;
        ready.clear();
        attempted.clear();
        pending.clear();
        cancelContextWork();
        contextGeneration++;
        contextInFlight = false;
        contextReady.clear();
        contextAttempted.clear();
        contextPending.clear();
        contextRetryAt = 0L;
        retryAt = 0L;
        publish("target_changed");
        if (playback != null) onPlayback(playback);
    }

    /**
     * Returns false for a null document or an empty pending set, so an idle pipeline is never
     * preserved. Example: pending {A, B} with new cues A, B, C gives true; new cues A and C give
     * false.
     */
    static boolean retainsPending(CaptionDocument next, Set<TranslationSentenceKey> pendingKeys) {
        if (next == null || pendingKeys.isEmpty()) return false;
        Set<TranslationSentenceKey> available = new HashSet<>();
        for (CaptionDocument.CaptionCue cue : next.cues()) {
            available.add(TranslationSentenceKey.of(next, cue));
        }
        return available.containsAll(pendingKeys);
    }

    /**
     * Interrupts the worker and cancels the engine. A result that still gets posted is rejected by
     * the generation bump that every caller makes right after this.
     */
    private void cancelWork() {
        if (work != null) {
            work.cancel(true);
            work = null;
        }
        client.cancel();
    }

    /**
     * Only the future is cancelled here; there is no client-level cancel for the context pipeline.
     */
    private void cancelContextWork() {
        if (contextWork != null) {
            contextWork.cancel(true);
            contextWork = null;
        }
    }

    /**
     * Both setters reject null through requireNonNull.
     */
    public void setContextBearerSupplier(Supplier<String> supplier) { contextBearer = Objects.requireNonNull(supplier); }
    public void setOnContextQuotaExhausted(Runnable runnable) { onContextQuotaExhausted = Objects.requireNonNull(runnable); }

    /**
     * Changes only which map publish shows, without clearing either; switching to CONTEXT lets the
     * next onPlayback start context requests.
     */
    public void setTranslationSource(AndroidTranslationSource source) {
        if (source == translationSource) return;
        translationSource = source;
        publish("source_changed");
        if (playback != null) onPlayback(playback);
    }

    /**
     * Sets the flag only; no work is queued until the next onPlayback.
     */
    public void start() { running = true; }

    /**
     * Abandons in-flight batches and releases their keys but keeps finished translations. Clearing
     * playback stops later setters from replaying an old snapshot.
     */
    public void stop() {
        running = false;
        cancelWork();
        generation++;
        inFlight = false;
        attempted.removeAll(pending);
        pending.clear();
        cancelContextWork();
        contextGeneration++;
        contextInFlight = false;
        contextAttempted.removeAll(contextPending);
        contextPending.clear();
        playback = null;
    }

    /**
     * shutdownNow interrupts both workers; the executors accept no new tasks after this.
     */
    public void dispose() {
        stop();
        executor.shutdownNow();
        contextExecutor.shutdownNow();
    }

    /**
     * Disabling drops the anchor; enabling replays playback so the window policy re-plans in
     * article mode.
     */
    public void setArticleMode(boolean enabled) {
        articleMode = enabled;
        if (!enabled) articleReadingAnchorMs = -1L;
        if (enabled && playback != null) onPlayback(playback);
    }

    /**
     * Ignored outside article mode, for negative anchors, and when the anchor is unchanged.
     */
    public void setArticleFocus(long readingAnchorMs) {
        long next = readingAnchorMs;
        if (!articleMode || next < 0L || articleReadingAnchorMs == next) return;
        articleReadingAnchorMs = next;
        if (playback != null) onPlayback(playback);
    }

    /**
     * The snapshot is stored even when the checks below return early, so later replays use the
     * latest state. Work is queued only while running, for a usable snapshot of the current
     * document's video, and when the caption language differs from the target.
     */
    public void onPlayback(VideoPlaybackSnapshot state) {
        playback = state;
        if (!running || document == null || state == null || !state.isUsable()
                || !document.videoId().equals(state.videoId())
                || TranslationWindowPlanner.sameLanguage(document.languageCode(), targetLanguage)) return;
        // The sentence-engine pipeline runs whichever source is selected; the context pipeline
        // runs only for CONTEXT.
        queueGoogle(state);
        if (translationSource == AndroidTranslationSource.CONTEXT) queueContext(state);
    }

    private void queueGoogle(VideoPlaybackSnapshot state) {
        // Only one batch is in flight at a time, and nothing is queued before the retry deadline.
        if (inFlight || SystemClock.elapsedRealtime() < retryAt) return;
        // The cast truncates: 12.3456 seconds becomes 12345.6 and then 12345 ms.
        List<TranslationWindowPlanner.Candidate> primary = ArticleTranslationWindowPolicy.next(
                planner, document, (long) (state.currentSeconds() * 1000d), articleReadingAnchorMs,
                articleMode, ready, attempted);
        // When the window has nothing left, the gate's pending replacements are translated
        // instead.
        List<TranslationWindowPlanner.Candidate> batch = primary.isEmpty()
                ? presentationGate.pendingReplacements(document, ready, attempted)
                : primary;
        if (batch.isEmpty()) return;
        // Generation, languages and batch are captured now, so the worker and its callback use the
        // values from queue time.
        long expected = generation;
        int expectedCount = batch.size();
        String sourceLanguage = document.languageCode();
        String target = targetLanguage;
        inFlight = true;
        // Keys are marked before submitting, so an onPlayback during the request does not plan
        // them again.
        for (TranslationWindowPlanner.Candidate candidate : batch) {
            attempted.add(candidate.key());
            pending.add(candidate.key());
        }
        Log.i(TAG, "batch queued generation=" + expected + " count=" + expectedCount);
        work = executor.submit(() -> {
            List<String> translations = null;
            String failureReason = null;
            try {
                translations = client.translate(
                        batch.stream().map(TranslationWindowPlanner.Candidate::text)
                                .collect(Collectors.toList()), sourceLanguage, target);
            } catch (Exception error) {
                // The exception is reduced to a reason string and translations stay null, which
                // the callback treats as a failed batch.
                failureReason = GoogleBatchTranslationClient.diagnosticReason(error);
            }
            List<String> finalTranslations = translations;
            String finalFailureReason = failureReason;
            main.post(() -> {
                // A discarded result leaves inFlight and pending untouched because whoever bumped
                // the generation already reset them.
                if (!running || generation != expected) {
                    Log.i(TAG, "batch discarded generation=" + expected + " current=" + generation);
                    return;
                }
                inFlight = false;
                for (TranslationWindowPlanner.Candidate candidate : batch) {
                    pending.remove(candidate.key());
                }
                // A missing list or wrong count fails the whole batch: every key is released and
                // the next attempt waits 45 seconds.
                if (finalTranslations == null || finalTranslations.size() != expectedCount) {
                    Log.w(TAG, "Google translation unavailable: " + finalFailureReason);
                    retryAt = SystemClock.elapsedRealtime() + 45_000;
                    for (TranslationWindowPlanner.Candidate candidate : batch) {
                        attempted.remove(candidate.key());
                    }
                    return;
                }
                // Only non-blank results are stored. Example: 5 results with 1 blank store 4,
                // release the blank key, and delay the next batch by 45 seconds.
                for (int i = 0; i < finalTranslations.size(); i++) {
                    String translated = finalTranslations.get(i);
                    if (!translated.isBlank()) {
                        ready.put(batch.get(i).key(), translated);
                    } else {
                        attempted.remove(batch.get(i).key());
                    }
                }
                Log.d(TAG, "Translated sentences=" + finalTranslations.size());
                if (finalTranslations.stream().anyMatch(String::isBlank)) {
                    retryAt = SystemClock.elapsedRealtime() + 45_000;
                }
                publish("google_result");
                // Replays playback to queue the next window right away.
                if (playback != null) onPlayback(playback);
            });
        });
    }

    /**
     * Mirrors queueGoogle with the context maps and a 30-second retry, but has no
     * presentation-gate fallback when the window is empty.
     */
    private void queueContext(VideoPlaybackSnapshot state) {
        if (contextInFlight || SystemClock.elapsedRealtime() < contextRetryAt) return;
        List<TranslationWindowPlanner.Candidate> batch = ArticleTranslationWindowPolicy.next(
                planner, document, (long) (state.currentSeconds() * 1000d), articleReadingAnchorMs,
                articleMode, contextReady, contextAttempted);
        if (batch.isEmpty()) return;
        long expected = contextGeneration;
        String videoId = document.videoId();
        String sourceLanguage = document.languageCode();
        String target = targetLanguage;
        contextInFlight = true;
        for (TranslationWindowPlanner.Candidate candidate : batch) {
            contextAttempted.add(candidate.key());
            contextPending.add(candidate.key());
        }
        Log.i(TAG, "context chunk queued count=" + batch.size());
        contextWork = contextExecutor.submit(() -> {
            List<String> translations = null;
            boolean quotaExhausted = false;
            try {
                // The bearer supplier is called on the worker thread at request time.
                translations = contextClient.translate(batch, videoId, sourceLanguage, target, contextBearer.get());
            } catch (AndroidContextChunkTranslationClient.QuotaExhaustedException error) {
                quotaExhausted = true;
            } catch (Exception error) {
                Log.w(TAG, "context translation unavailable: " + error.getClass().getSimpleName());
            }
            List<String> finalTranslations = translations;
            boolean finalQuotaExhausted = quotaExhausted;
            main.post(() -> {
                if (!running || contextGeneration != expected) return;
                contextInFlight = false;
                for (TranslationWindowPlanner.Candidate candidate : batch) contextPending.remove(candidate.key());
                // On failure the keys are released and the quota callback runs after the 30-second
                // deadline is set; nothing is published on this path.
                if (finalTranslations == null || finalTranslations.size() != batch.size()) {
                    contextRetryAt = SystemClock.elapsedRealtime() + 30_000;
                    for (TranslationWindowPlanner.Candidate candidate : batch) contextAttempted.remove(candidate.key());
                    if (finalQuotaExhausted) onContextQuotaExhausted.run();
                } else {
                    for (int i = 0; i < finalTranslations.size(); i++) {
                        String translated = finalTranslations.get(i);
                        // Null and blank entries are both released for retry.
                        if (translated != null && !translated.isBlank()) contextReady.put(batch.get(i).key(), translated);
                        else contextAttempted.remove(batch.get(i).key());
                    }
                    if (finalTranslations.stream().anyMatch(value -> value == null || value.isBlank()))
                        contextRetryAt = SystemClock.elapsedRealtime() + 30_000;
                    publish("context_result");
                }
                if (playback != null) onPlayback(playback);
            });
        });
    }

    /**
     * Merges the two maps for the selected source. The gate then decides which document and
     * translations become visible, and the result goes to the presentation consumer when set, or
     * else to the map consumer.
     */
    private void publish(String reason) {
        Map<TranslationSentenceKey, String> source = TranslationSourceProjection.merge(
                ready, contextReady, translationSource);
        if (TranslationDiagnostics.enabled()) {
            TranslationDiagnostics.event("publish", "reason=" + reason
                    + " document=" + TranslationDiagnostics.document(document) + " generation=" + generation
                    + " google=" + ready.size() + " context=" + contextReady.size()
                    + " published=" + source.size() + " source=" + translationSource);
        }
        TranslationPresentationGate.Snapshot snapshot = presentationGate.project(document, source);
        if (TranslationDiagnostics.enabled()) {
            TranslationDiagnostics.event("presentation_commit", "desired="
                    + TranslationDiagnostics.document(document) + " visible="
                    + TranslationDiagnostics.document(snapshot.document())
                    + " translations=" + snapshot.translations().size()
                    + " waitingReplacements=" + presentationGate.pendingReplacementCount());
        }
        if (presentationConsumer != null) {
            presentationConsumer.accept(snapshot.document(), snapshot.translations());
        } else {
            consumer.accept(snapshot.translations());
        }
    }
}
