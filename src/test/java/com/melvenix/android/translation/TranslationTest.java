/*
 * Tests caption translation against the stub server. AndroidTranslationCoordinator receives a
 * punctuated document through onPresentation and playback snapshots through onPlayback. It
 * publishes maps from TranslationSentenceKey to translated text into the published list. The
 * Google batch client's endpoint fallback and cancellation, and the response parsers of both
 * clients, are also tested directly. Refusing hosts and the held latch are static stub state,
 * reset after each test.
 */
package com.melvenix.android.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvenix.android.Await;
import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.player.VideoPlaybackSnapshot;
import com.melvenix.stubs.StubServer;
import com.melvenix.stubs.TranslationStubs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is one published map; a copy-on-write list lets the coordinator add while the
     * test reads.
     */
    private final List<Map<TranslationSentenceKey, String>> published = new CopyOnWriteArrayList<>();
    private final String token = "tok-" + System.nanoTime();

    @Before
    public void start() throws Exception {
        StubServer.start();
    }

    @After
    public void reset() {
        // Without this, refusals set by one test would still make Google hosts refuse in the next.
        TranslationStubs.refusing.clear();
        // Counting down before clearing releases any request the stub is still holding, so it does
        // not stay blocked.
        if (TranslationStubs.held != null) TranslationStubs.held.countDown();
        TranslationStubs.held = null;
    }

    /**
     * Two cues, each already a complete punctuated sentence.
     */
    private static CaptionDocument document(String videoId) {
        return new CaptionDocument(videoId, "en", false, "json3", List.of(
                new CaptionDocument.CaptionCue(0, 2000, "Hello world.", List.of()),
                new CaptionDocument.CaptionCue(2000, 4000, "Thank you, my friend.", List.of())));
    }

    /**
     * Language and bearer supplier are set before start, and the document is given only after
     * start.
     */
    private AndroidTranslationCoordinator coordinator(String videoId) {
        AndroidTranslationCoordinator coordinator = new AndroidTranslationCoordinator(context, published::add);
        coordinator.setTargetLanguage("de");
        coordinator.setContextBearerSupplier(() -> token);
        coordinator.start();
        coordinator.onPresentation(document(videoId));
        return coordinator;
    }

    private void playUntilTranslated(AndroidTranslationCoordinator coordinator, String videoId) throws Exception {
        Await.until(() -> {
            coordinator.onPlayback(new VideoPlaybackSnapshot(videoId, 0.5, false, false, true, true, 0.5f));
            // Done when the latest map holds two entries, one per cue.
            return !published.isEmpty() && published.get(published.size() - 1).size() == 2;
        });
        Map<TranslationSentenceKey, String> last = published.get(published.size() - 1);
        assertTrue(last.values().toString(), last.containsValue("Hallo Welt."));
        assertTrue(last.values().toString(), last.containsValue("Danke du, mein Freund."));
    }

    /**
     * Sums request counts over every host, so any change shows whether a Google endpoint was
     * called at all.
     */
    private static int googleRequests() {
        return TranslationStubs.googleRequests.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    @Test
    public void eachCueGetsAGoogleTranslationThenTheCacheServesIt() throws Exception {
        AndroidTranslationCoordinator first = coordinator("translate01");
        int before = googleRequests();
        playUntilTranslated(first, "translate01");
        assertTrue(googleRequests() > before);
        first.dispose();

        published.clear();
        int cached = googleRequests();
        AndroidTranslationCoordinator second = coordinator("translate01");
        playUntilTranslated(second, "translate01");
        // The second coordinator reaches the same translations with the count unchanged, so they
        // were served from the cache.
        assertEquals(cached, googleRequests());
        second.dispose();
    }

    @Test
    public void withEveryGoogleHostRefusingTheDeviceTranslates() throws Exception {
        // All three hosts answer 429, yet both translations must still be published.
        for (String host : List.of("translate.googleapis.com", "clients5.google.com", "translate.google.com")) {
            TranslationStubs.refusing.put(host, 429);
        }
        AndroidTranslationCoordinator coordinator = coordinator("translate02");
        playUntilTranslated(coordinator, "translate02");
        coordinator.dispose();
    }

    @Test
    public void contextTranslationRunsForTheContextSourceAndReportsQuota() throws Exception {
        AndroidTranslationCoordinator coordinator = coordinator("translate03");
        coordinator.setTranslationSource(AndroidTranslationSource.CONTEXT);
        playUntilTranslated(coordinator, "translate03");
        // Waits until the stub records a context usage of 2 for this token.
        Await.until(() -> Integer.valueOf(2).equals(TranslationStubs.contextUsed.get(token)));
        coordinator.dispose();

        // Setting usage to the full allowance makes the next context request be denied, which must
        // run the listener.
        TranslationStubs.contextUsed.put(token, TranslationStubs.CONTEXT_ALLOWANCE);
        AtomicBoolean denied = new AtomicBoolean();
        AndroidTranslationCoordinator exhausted = coordinator("translate04");
        exhausted.setOnContextQuotaExhausted(() -> denied.set(true));
        exhausted.setTranslationSource(AndroidTranslationSource.CONTEXT);
        Await.until(() -> {
            exhausted.onPlayback(new VideoPlaybackSnapshot("translate04", 0.5, false, false, true, true, 0.5f));
            return denied.get();
        });
        exhausted.dispose();
    }

    @Test
    public void cancelStopsARunningBatchInsteadOfTryingTheNextEndpoint() throws Exception {
        // The latch keeps the stub from answering, so the request stays open until cancel.
        TranslationStubs.held = new CountDownLatch(1);
        GoogleBatchTranslationClient client = new GoogleBatchTranslationClient();
        int before = googleRequests();
        Future<List<String>> running = Executors.newSingleThreadExecutor()
                .submit(() -> client.translate(List.of("Hello world."), "en", "de"));
        // Cancelling only after the first request is counted makes sure a batch is already
        // running.
        Await.until(() -> googleRequests() == before + 1);
        client.cancel();
        // The task fails with an InterruptedException as cause instead of trying another host.
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> running.get(5, TimeUnit.SECONDS));
        assertTrue(String.valueOf(stopped.getCause()), stopped.getCause() instanceof InterruptedException);
        // The count stays at one more than before, so no second endpoint was called.
        assertEquals(before + 1, googleRequests());
    }

    @Test
    public void aRefusingEndpointPassesTheBatchToTheNextAndWrongCountsAreRejected() throws Exception {
        TranslationStubs.refusing.put("translate.googleapis.com", 429);
        // computeIfAbsent creates the counter if this host was never called, so there is one to
        // read below.
        int next = TranslationStubs.googleRequests.computeIfAbsent("clients5.google.com", h -> new AtomicInteger()).get();
        GoogleBatchTranslationClient client = new GoogleBatchTranslationClient();
        assertEquals(List.of("Hallo Welt."), client.translate(List.of("Hello world."), "en", "de"));
        assertEquals(next + 1, TranslationStubs.googleRequests.get("clients5.google.com").get());
        // One refusal before the success gives a streak of 1.
        assertEquals(1, client.refusalStreak());

        // A reply with one item where two are expected is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> GoogleBatchTranslationClient.parseBatchResponse("[\"a\"]", 2));
        // A successful context reply with no sentence for the one candidate is rejected.
        JSONObject reply = new JSONObject().put("success", true).put("data", new JSONObject()
                .put("videoId", "v").put("sourceLanguage", "en").put("targetLanguage", "de")
                .put("sentences", new JSONArray()));
        CaptionDocument document = document("v");
        TranslationWindowPlanner.Candidate candidate = new TranslationWindowPlanner.Candidate(
                TranslationSentenceKey.of(document, document.cues().get(0)), "Hello world.");
        assertThrows(IllegalStateException.class, () -> AndroidContextChunkTranslationClient.parseResponse(
                reply, List.of(candidate), "v", "en", "de"));
    }
}
