/*
 * Keeps a sentence model for the current caption document and sends server requests that refine
 * its sentence presentation as playback moves. Main-thread calls update flags and hand work to two
 * workers. A single model thread loads the model, restores cached facts and applies server
 * replies. A single network thread uploads the source and asks the server for observations. A
 * generation counter is bumped on each change of source, scope, language, server setting or on
 * stop; each queued task captures it and drops its result if it has moved. Results reach the
 * consumer through main-thread posts, and no model is prepared until start has set running.
 */
package com.melvenix.android.punctuation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionTimingDiagnostics;
import com.melvenix.android.player.VideoPlaybackSnapshot;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class AndroidGlobalPunctuationCoordinator {
    private static final String TAG = "Y2GlobalNaturalSentence";

    /**
     * Results from both workers are posted here before they touch the flags or the consumer.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so model loading, timing upgrades, snapshot reads and reply application run in
     * submission order and never overlap on the model. Daemon, so it does not keep the process
     * alive.
     */
    private final ExecutorService modelWorker =
        Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "Y2GlobalSentenceModel");
                thread.setDaemon(true);
                return thread;
            }
        );
    /**
     * Separate from the model thread so a blocking upload or observe call does not delay timing
     * upgrades. Being single-threaded, it runs one network task at a time.
     */
    private final ExecutorService networkWorker =
        Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "Y2GlobalSentenceNetwork");
                thread.setDaemon(true);
                return thread;
            }
        );
    private final AndroidNaturalSentenceClient client =
        new AndroidNaturalSentenceClient();
    private final AndroidNaturalSentenceCache cache;
    private final Consumer<CaptionDocument> onPresentation;
    private final boolean debugAcousticLogging;

    /**
     * With these defaults the token is null, so requests fail with "AI bearer missing" until a
     * supplier is set, and quota events do nothing until a listener is set.
     */
    private Supplier<String> credentialSupplier = () -> null;
    private Runnable quotaExhaustedListener = () -> {};
    private String accountScope = "anonymous";
    private volatile String targetLanguage = "zh-CN";
    /**
     * Volatile because worker threads compare their captured value against it. It is only ever
     * incremented, so a task holding an older value cannot match again.
     */
    private volatile long generation;
    private volatile boolean serverProcessingEnabled = true;

    /**
     * These fields are read and written on the main thread, except model and cacheKey, which the
     * model thread assigns, and latestPlayback, which the model thread reads.
     */
    private CaptionDocument latestSource;
    private AndroidGlobalNaturalSentenceModel model;
    private String cacheKey;
    private boolean running;
    private boolean modelReady;
    private boolean evaluating;
    private boolean inFlight;
    private boolean endpointDisabled;
    private boolean auxiliaryAsrSelected;
    /**
     * Uptime in milliseconds before which onPlayback starts no evaluation. It is set 15 s ahead
     * after a request that produced no reply.
     */
    private long retryNotBefore;
    private volatile VideoPlaybackSnapshot latestPlayback;
    private Future<?> networkRequest;

    public AndroidGlobalPunctuationCoordinator(
        Context context,
        Consumer<CaptionDocument> onPresentation
    ) {
        this.cache = new AndroidNaturalSentenceCache(context);
        this.onPresentation = Objects.requireNonNull(onPresentation);
        debugAcousticLogging =
            (context.getApplicationInfo().flags &
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A null or blank scope maps to anonymous. A real change invalidates the model and cache key,
     * because the cache key includes the scope, then rebuilds from the last source if running.
     */
    public void setAccountScope(String scope) {
        String next = scope == null || scope.isBlank() ? "anonymous" : scope;
        if (next.equals(accountScope)) return;
        accountScope = next;
        generation++;
        cancelRequest();
        evaluating = false;
        inFlight = false;
        modelReady = false;
        cacheKey = null;
        if (running && latestSource != null) prepareSource(latestSource);
    }

    public void setCredentialSupplier(Supplier<String> supplier) {
        credentialSupplier = Objects.requireNonNull(supplier);
    }

    public void setOnQuotaExhausted(Runnable listener) {
        quotaExhaustedListener = Objects.requireNonNull(listener);
    }

    /**
     * Turning this off stops onPlayback from starting requests. On rebuild, cached facts are not
     * restored, so the presentation falls back to the model's own projection.
     */
    public void setServerProcessingEnabled(boolean enabled) {
        if (serverProcessingEnabled == enabled) return;
        serverProcessingEnabled = enabled;
        generation++;
        cancelRequest();
        evaluating = false;
        inFlight = false;
        modelReady = false;
        if (running && latestSource != null) prepareSource(latestSource);
    }

    /**
     * Null, blank and repeated values are ignored. Otherwise the model is rebuilt, since the
     * target language feeds both the model and the cache key.
     */
    public void setTargetLanguage(String languageCode) {
        if (languageCode == null || languageCode.isBlank()
            || languageCode.equals(targetLanguage)) return;
        targetLanguage = languageCode;
        generation++;
        cancelRequest();
        inFlight = false;
        evaluating = false;
        modelReady = false;
        if (running && latestSource != null) prepareSource(latestSource);
    }

    public void onDocument(CaptionDocument document) {
        onDocument(document, false);
    }

    /**
     * Unlike the setters, this also clears endpointDisabled and the retry delay, so a new document
     * gets a fresh chance at the server.
     */
    public void onDocument(
        CaptionDocument document,
        boolean auxiliaryAsrSelected
    ) {
        this.auxiliaryAsrSelected = auxiliaryAsrSelected;
        generation++;
        latestPlayback = null;
        latestSource = document;
        cacheKey = null;
        modelReady = false;
        evaluating = false;
        inFlight = false;
        endpointDisabled = false;
        retryNotBefore = 0;
        cancelRequest();
        // The presentation stays empty until the new source is prepared.
        onPresentation.accept(null);
        if (running && document != null) prepareSource(document);
    }

    /**
     * Captures generation and the auxiliary flag on the calling thread, so the worker builds the
     * model for the state at call time.
     */
    private void prepareSource(CaptionDocument source) {
        long requestGeneration = generation;
        boolean selectedAuxiliaryAsr = auxiliaryAsrSelected;
        modelWorker.execute(() -> {
            // Checked first to skip a load that is already superseded, and again after the load,
            // which may be slow.
            if (requestGeneration != generation) return;
            AndroidGlobalNaturalSentenceModel next =
                new AndroidGlobalNaturalSentenceModel();
            next.setTargetLanguage(targetLanguage);
            next.selectAuxiliaryAsr(selectedAuxiliaryAsr);
            CaptionDocument projected = next.load(source);
            String key = AndroidNaturalSentenceCache.key(
                accountScope,
                source,
                next.timeline(),
                targetLanguage
            );
            // The cached snapshot is looked up with the timeline's end token cursor. Restored
            // facts replace the plain projection only when server processing is on and restore
            // accepts them with the cached subtitle id.
            AndroidNaturalSentenceCache.Snapshot cached =
                cache.readByKey(key, next.timeline().endTokenCursor());
            if (serverProcessingEnabled
                && cached != null
                && next.restore(cached.facts(), cached.subtitleId())) {
                projected = next.presentation();
            }
            if (requestGeneration != generation) return;
            cacheKey = key;
            model = next;
            CaptionDocument presentation = projected;
            // Checked again on the main thread because stop may have run after the worker
            // finished. Replaying latestPlayback starts the first evaluation without waiting for
            // the next playback update.
            main.post(() -> {
                if (requestGeneration != generation || !running) return;
                modelReady = true;
                onPresentation.accept(presentation);
                if (latestPlayback != null) onPlayback(latestPlayback);
            });
        });
    }

    public void onTimingUpgrade(CaptionDocument document) {
        updateTiming(document, false);
    }

    public void onAcousticTiming(CaptionDocument document) {
        updateTiming(document, true);
    }

    /**
     * Timing for another video or language is dropped, so a late result for an earlier document
     * cannot change the current model.
     */
    private void updateTiming(CaptionDocument document, boolean acoustic) {
        if (!running || document == null) return;
        CaptionDocument currentSource = latestSource;
        if (currentSource == null
            || !currentSource.videoId().equals(document.videoId())
            || !currentSource.languageCode().equals(document.languageCode())) {
            return;
        }
        long requestGeneration = generation;
        modelWorker.execute(() -> {
            if (requestGeneration != generation || model == null) return;
            CaptionDocument projected =
                acoustic ? model.upgradeAcousticTiming(document)
                    : model.upgradeTiming(document);
            // Debug builds only: counts words in the incoming and projected documents for the log.
            // A null projection means the model ignored the timing.
            if (acoustic && debugAcousticLogging) {
                int incomingWords = 0;
                for (CaptionDocument.CaptionCue cue : document.cues()) {
                    incomingWords += cue.words().size();
                }
                int projectedWords = 0;
                if (projected != null) {
                    for (CaptionDocument.CaptionCue cue : projected.cues()) {
                        projectedWords += cue.words().size();
                    }
                }
                Log.i(
                    "Y2LocalASR",
                    "ASR sentence projection " +
                        (projected == null ? "ignored" : "applied") +
                        "; video=" + document.videoId() +
                        "; incomingWords=" + incomingWords +
                        (projected == null ? ""
                            : "; displayWords=" + projectedWords)
                );
            }
            if (projected == null) return;
            main.post(() -> {
                if (requestGeneration == generation && running) {
                    onPresentation.accept(projected);
                }
            });
        });
    }

    /**
     * Prepares only when no model is ready, so a repeated start does not reload.
     */
    public void start() {
        running = true;
        if (latestSource != null && !modelReady) prepareSource(latestSource);
    }

    /**
     * Bumping generation invalidates every queued task. The model object is kept, but with
     * modelReady false onPlayback does nothing until start rebuilds it.
     */
    public void stop() {
        running = false;
        generation++;
        latestPlayback = null;
        modelReady = false;
        evaluating = false;
        inFlight = false;
        cancelRequest();
    }

    /**
     * shutdownNow interrupts running work, and the executors cannot be restarted, so the
     * coordinator cannot be started again afterwards.
     */
    public void dispose() {
        stop();
        modelWorker.shutdownNow();
        networkWorker.shutdownNow();
    }

    private void cancelRequest() {
        if (networkRequest != null) {
            // Interrupts a running network task. Each caller bumps generation first, so whatever
            // that task still produces is dropped by its generation checks.
            networkRequest.cancel(true);
            networkRequest = null;
        }
    }

    public void onPlayback(VideoPlaybackSnapshot playback) {
        latestPlayback = playback;
        // Allows one evaluation or request at a time. It allows none while backing off, after the
        // route was found missing, before a model is ready, or for an unusable snapshot.
        // latestPlayback is stored first so a blocked call can be replayed once the blocking state
        // clears.
        if (!running || !serverProcessingEnabled || !modelReady || evaluating
            || inFlight || endpointDisabled
            || SystemClock.uptimeMillis() < retryNotBefore
            || playback == null || !playback.isUsable()) return;
        evaluating = true;
        long requestGeneration = generation;
        modelWorker.execute(() -> {
            if (requestGeneration != generation || model == null) return;
            // Reads latestPlayback rather than the argument, so the worker uses the newest
            // position if more snapshots arrived while this task was queued. A null request means
            // nothing needs asking now.
            AndroidGlobalNaturalSentenceModel.Request request =
                model.next(latestPlayback);
            if (requestGeneration != generation) return;
            main.post(() -> {
                if (requestGeneration != generation || !running) return;
                evaluating = false;
                if (request != null) requestObservation(request, requestGeneration);
            });
        });
    }

    private void requestObservation(
        AndroidGlobalNaturalSentenceModel.Request request,
        long requestGeneration
    ) {
        // inFlight is cleared only in the final main-thread post, which returns early on a
        // generation change. Every path that bumps generation also clears inFlight itself.
        inFlight = true;
        networkRequest = networkWorker.submit(() -> {
            JSONObject observed = null;
            boolean quotaExhausted = false;
            boolean disabled = false;
            String failure = null;
            try {
                // The model is only touched on the model thread, so the network thread asks for a
                // snapshot there and blocks on get. A null snapshot means the generation moved,
                // and no call is made.
                CompletableFuture<SourceSnapshot> snapshotFuture =
                    new CompletableFuture<>();
                modelWorker.execute(() -> {
                    if (requestGeneration != generation || model == null) {
                        snapshotFuture.complete(null);
                        return;
                    }
                    snapshotFuture.complete(new SourceSnapshot(
                        model.source(),
                        model.timeline(),
                        model.subtitleId()
                    ));
                });
                SourceSnapshot snapshot = snapshotFuture.get();
                if (snapshot != null && requestGeneration == generation) {
                    String token = credentialSupplier.get();
                    if (token == null || token.isBlank()) {
                        throw new IllegalStateException("AI bearer missing");
                    }
                    String subtitleId = snapshot.subtitleId;
                    // With no subtitle id yet, the source is uploaded first. The new id is stored
                    // back into the model on the model thread so later requests reuse it.
                    if (subtitleId == null) {
                        subtitleId = client.upload(
                            snapshot.document,
                            snapshot.timeline,
                            token
                        );
                        String uploaded = subtitleId;
                        modelWorker.execute(() -> {
                            if (requestGeneration == generation && model != null) {
                                model.setSubtitleId(uploaded);
                            }
                        });
                    }
                    try {
                        observed = client.observe(request, subtitleId, token);
                    } catch (AndroidNaturalSentenceClient.EndpointDisabledException expired) {
                        String uploaded = client.upload(
                            snapshot.document,
                            snapshot.timeline,
                            token
                        );
                        modelWorker.execute(() -> {
                            if (requestGeneration == generation && model != null) {
                                model.setSubtitleId(uploaded);
                            }
                        });
                        observed = client.observe(request, uploaded, token);
                    }
                }
            } catch (AndroidNaturalSentenceClient.QuotaExhaustedException quota) {
                quotaExhausted = true;
            } catch (AndroidNaturalSentenceClient.EndpointDisabledException missing) {
                disabled = true;
            } catch (Exception error) {
                failure = error.getClass().getSimpleName();
                Log.w(TAG, "global observation unavailable: " + failure);
            }
            // Results for an old generation are dropped before they reach the model.
            if (requestGeneration != generation) return;
            JSONObject response = observed;
            boolean finalQuota = quotaExhausted;
            boolean endpointDisabled = disabled;
            String finalFailure = failure;
            modelWorker.execute(() -> {
                long currentGeneration = generation;
                CaptionDocument projected = null;
                boolean accepted = false;
                // A reply is applied only if the generation still matches. When it is accepted,
                // the new facts and subtitle id are written to the cache under the key set by
                // prepareSource.
                if (requestGeneration == currentGeneration && model != null
                    && response != null) {
                    try {
                        accepted = model.accept(request, response);
                        if (accepted) {
                            projected = model.presentation();
                            String key = cacheKey;
                            if (key != null) {
                                cache.writeByKey(key, model.subtitleId(), model.facts());
                            }
                        }
                    } catch (Exception invalid) {
                        // An invalid patch is logged and ignored; the current
                        // presentation stays as it is.
                        Log.w(TAG, "invalid authoritative sentence patch", invalid);
                    }
                }
                boolean patched = accepted;
                CaptionDocument finalDocument = projected;
                main.post(() -> {
                    if (requestGeneration != generation || !running) return;
                    inFlight = false;
                    // Quota exhaustion ends here with no retry delay and no replay of playback,
                    // and the listener decides what follows.
                    if (finalQuota) {
                        quotaExhaustedListener.run();
                        return;
                    }
                    // The route being missing latches endpointDisabled, which blocks onPlayback
                    // until the next onDocument clears it.
                    if (endpointDisabled) {
                        this.endpointDisabled = true;
                        Log.w(TAG, "Android v2 global natural sentence route not deployed");
                        return;
                    }
                    // && binds tighter than ||, so the 15 s delay applies whenever no reply
                    // arrived, or when a failure was recorded and nothing was patched. For
                    // example, a timeout leaves response null, so onPlayback starts nothing for
                    // the next 15,000 ms of uptime.
                    if (response == null || !patched && finalFailure != null) {
                        retryNotBefore = SystemClock.uptimeMillis() + 15_000L;
                    }
                    if (finalDocument != null) {
                        CaptionTimingDiagnostics.document(
                            "global_sentences_projected",
                            finalDocument
                        );
                        onPresentation.accept(finalDocument);
                    }
                    // Replays the newest playback so the next request can start at once if the
                    // model has more to ask.
                    if (latestPlayback != null) onPlayback(latestPlayback);
                });
            });
        });
    }

    /**
     * Carries the model's source, timeline and subtitle id, read on the model thread, over to the
     * network thread for upload and observe.
     */
    private record SourceSnapshot(
        CaptionDocument document,
        SourceTokenTimeline timeline,
        String subtitleId
    ) {}
}
