/*
 * Exercises punctuation restoration for captions that arrive without punctuation, against the stub
 * server started before each test. AndroidGlobalPunctuationCoordinator takes a document through
 * onDocument and playback snapshots through onPlayback. It publishes each resulting
 * CaptionDocument to the consumer given to its constructor, here the presentations list. Later
 * tests skip the coordinator and drive PunctuationModelProcessor, WordTimingInterpolator and
 * AndroidGlobalNaturalSentenceModel directly. The token comes from nanoTime and is distinct per
 * test instance, so stub usage counts keyed by it do not carry from one test to another.
 */
package com.melvenix.android.punctuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvenix.android.Await;
import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.WordTimingInterpolator;
import com.melvenix.android.player.VideoPlaybackSnapshot;
import com.melvenix.stubs.NaturalSentenceStubs;
import com.melvenix.stubs.StubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NaturalSentenceTest {
    /**
     * The first restored sentence holds the eight tokens from "hello" to "we", spanning the first
     * cue and most of the second, capitalised and closed with a period; the other five tokens
     * become "Travel together again and learn."
     */
    private static final String FIRST = "Hello world this is a new day we.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets the coordinator's callback add documents while the test streams
     * over them.
     */
    private final List<CaptionDocument> presentations = new CopyOnWriteArrayList<>();
    private final String token = "tok-" + System.nanoTime();

    @Before
    public void start() throws Exception {
        StubServer.start();
    }

    /**
     * Three two-second cues of lower-case text with no punctuation and no word timings, thirteen
     * tokens in all.
     */
    static CaptionDocument unpunctuated(String videoId) {
        return new CaptionDocument(videoId, "en", true, "json3", List.of(
                new CaptionDocument.CaptionCue(0, 2000, "hello world this is", List.of()),
                new CaptionDocument.CaptionCue(2000, 4000, "a new day we travel", List.of()),
                new CaptionDocument.CaptionCue(4000, 6000, "together again and learn", List.of())));
    }

    /**
     * Every call to the credential supplier is counted, so a test can show that a run never needed
     * a credential; supplier and language are set before start.
     */
    private AndroidGlobalPunctuationCoordinator coordinator(AtomicInteger bearerCalls) {
        AndroidGlobalPunctuationCoordinator coordinator = new AndroidGlobalPunctuationCoordinator(context, presentations::add);
        coordinator.setCredentialSupplier(() -> { bearerCalls.incrementAndGet(); return token; });
        coordinator.setTargetLanguage("de");
        coordinator.start();
        return coordinator;
    }

    /**
     * Matches on the first cue's text only and skips null documents.
     */
    private static boolean shows(List<CaptionDocument> presentations, String text) {
        return presentations.stream().anyMatch(d -> d != null && d.cues().get(0).text().equals(text));
    }

    /**
     * Each poll sends a fresh snapshot half a second into the video, so the coordinator keeps
     * being asked about the playhead until the expected first sentence is published.
     */
    private void play(AndroidGlobalPunctuationCoordinator coordinator, String videoId, String expected) throws Exception {
        Await.until(() -> {
            coordinator.onPlayback(new VideoPlaybackSnapshot(videoId, 0.5, false, false, true, true, 0.5f));
            return shows(presentations, expected);
        });
    }

    @Test
    public void unpunctuatedCaptionsBecomeSentencesThenComeFromTheCache() throws Exception {
        AtomicInteger bearerCalls = new AtomicInteger();
        AndroidGlobalPunctuationCoordinator first = coordinator(bearerCalls);
        first.onDocument(unpunctuated("natural001"));
        play(first, "natural001", FIRST);
        first.dispose();

        // Clearing the list means the wait below can only be met by the second coordinator.
        presentations.clear();
        AtomicInteger laterCalls = new AtomicInteger();
        AndroidGlobalPunctuationCoordinator second = coordinator(laterCalls);
        second.onDocument(unpunctuated("natural001"));
        // No playback is sent here: the sentences appear from onDocument alone, and since no
        // credential is asked for, they come from what the first run left behind.
        Await.until(() -> shows(presentations, FIRST));
        assertEquals(0, laterCalls.get());
        second.dispose();
    }

    @Test
    public void aSentenceWhoseLastWordCarriesItsPunctuationEndsAtTheLineEnd() throws Exception {
        // "city." is timed as one word, so the token "city" has no time of its own.
        CaptionDocument document = new CaptionDocument("natural006", "en", true, "json3", List.of(
                new CaptionDocument.CaptionCue(0, 3000, "we see the city.", List.of(new CaptionDocument.CaptionWord(0, 500, 0, 2),
                        new CaptionDocument.CaptionWord(500, 1000, 3, 6), new CaptionDocument.CaptionWord(1000, 1500, 7, 10),
                        new CaptionDocument.CaptionWord(1500, 3000, 11, 16))),
                new CaptionDocument.CaptionCue(3000, 6000, "it is big", List.of(new CaptionDocument.CaptionWord(3000, 4000, 0, 2)))));
        // In "we see the city." the word offsets are 0–2, 3–6, 7–10 and 11–16, so the last timed
        // span (1500–3000 ms) includes the period.
        AndroidGlobalPunctuationCoordinator coordinator = coordinator(new AtomicInteger());
        coordinator.onDocument(document);
        play(coordinator, "natural006", "We see the city.");
        CaptionDocument sentences = presentations.stream()
                .filter(d -> d != null && d.cues().get(0).text().equals("We see the city.")).findFirst().get();
        // The sentence ends at 3000 ms, the end of the first cue and of that last timed span.
        assertEquals(3000, sentences.cues().get(0).endMs());
        coordinator.dispose();
    }

    @Test
    public void quotaDenialRunsTheListener() throws Exception {
        // Marking the full allowance as used for this token makes the stub deny the first request,
        // which must run the listener.
        NaturalSentenceStubs.used.put(token, NaturalSentenceStubs.ALLOWANCE);
        AndroidGlobalPunctuationCoordinator coordinator = coordinator(new AtomicInteger());
        AtomicBoolean denied = new AtomicBoolean();
        coordinator.setOnQuotaExhausted(() -> denied.set(true));
        coordinator.onDocument(unpunctuated("natural002"));
        Await.until(() -> {
            coordinator.onPlayback(new VideoPlaybackSnapshot("natural002", 0.5, false, false, true, true, 0.5f));
            return denied.get();
        });
        coordinator.dispose();
    }

    @Test
    public void anExpiredSubtitleIdIsUploadedAgain() throws Exception {
        AndroidGlobalPunctuationCoordinator coordinator = coordinator(new AtomicInteger());
        coordinator.onDocument(unpunctuated("natural003"));
        play(coordinator, "natural003", FIRST);
        // Finds the id the stub stored for this video's uploaded captions, then removes it as if
        // it had expired.
        String id = NaturalSentenceStubs.sources.entrySet().stream()
                .filter(e -> e.getValue().optString("videoId").equals("natural003")).findFirst().get().getKey();
        NaturalSentenceStubs.sources.remove(id);
        // Playback in the third caption asks for the next sentence with the expired id.
        Await.until(() -> {
            // 4.5 s falls in the third cue, which runs from 4000 to 6000 ms.
            coordinator.onPlayback(new VideoPlaybackSnapshot("natural003", 4.5, false, false, true, true, 0.5f));
            // A two-cue presentation whose second cue is the second sentence shows that the
            // follow-up request succeeded although the stub had lost the id.
            return presentations.stream().anyMatch(d -> d != null && d.cues().size() == 2
                    && d.cues().get(1).text().equals("Travel together again and learn."));
        });
        // The stub holds the same id again once the captions are uploaded anew.
        assertTrue(NaturalSentenceStubs.sources.containsKey(id));
        coordinator.dispose();
    }

    @Test
    public void windowedPunctuationRestoresTheWindowsSentences() throws Exception {
        // Drives the windowed path without a coordinator: initialize, ask for the window at 0.5 s,
        // restore it through the client, then accept the reply, which yields both sentences at
        // once.
        PunctuationModelProcessor processor = new PunctuationModelProcessor();
        processor.initialize(unpunctuated("natural004"));
        PunctuationWindowModel.RequestWindow window =
                processor.nextWindow(new VideoPlaybackSnapshot("natural004", 0.5, false, false, true, true, 0.5f));
        CaptionDocument restored = processor.accept(window, new AndroidDevPunctuationClient().restore(window, token));
        assertNotNull(restored);
        assertEquals(FIRST, restored.cues().get(0).text());
        assertEquals("Travel together again and learn.", restored.cues().get(1).text());
    }

    @Test
    public void wordTimingIsPlacedInCuesOfAnUnknownLanguage() {
        // Only "one" (offsets 0–3) and "three" (8–13) carry timings; interpolation supplies "two",
        // giving three words even though the language argument is null.
        CaptionDocument.CaptionCue cue = new CaptionDocument.CaptionCue(0, 3000, "one two three", List.of(
                new CaptionDocument.CaptionWord(0, 1000, 0, 3), new CaptionDocument.CaptionWord(2000, 3000, 8, 13)));
        assertEquals(3, new WordTimingInterpolator().interpolate(List.of(cue), List.of(true), null).cues().get(0).words().size());
    }

    @Test
    public void aReplyWhoseBaseDiffersFromTheLocalFactsIsDropped() throws Exception {
        AndroidGlobalNaturalSentenceModel model = new AndroidGlobalNaturalSentenceModel();
        model.setTargetLanguage("de");
        model.load(unpunctuated("natural005"));
        AndroidGlobalNaturalSentenceModel.Request request =
                model.next(new VideoPlaybackSnapshot("natural005", 0.5, false, false, true, true, 0.5f));
        // A fact for tokens 0 to 8, end exclusive, which is FIRST; it covers captions 0 and 1 and
        // 0–4000 ms.
        JSONObject fact = new JSONObject().put("startTokenIndex", 0).put("endTokenIndex", 8)
                .put("sourceText", FIRST).put("translatedText", "").put("startMs", 0).put("endMs", 4000)
                .put("sourceCaptionStartIndex", 0).put("sourceCaptionEndIndex", 1).put("stability", "stable");
        // The reply's reconciliation base holds a fact ending at token 4, which the freshly loaded
        // model does not hold, so the reply is dropped.
        JSONObject reply = new JSONObject()
                .put("sentenceReconciliation", new JSONObject().put("modelVersion", 3).put("sentences", new JSONArray().put(fact)))
                .put("startTokenIndex", 0).put("endTokenIndex", 8)
                .put("reconciliationBase", new JSONArray().put(new JSONObject(fact.toString()).put("endTokenIndex", 4)));
        assertFalse(model.accept(request, reply));
        // An empty base matches the fresh model, so after reloading, the only reason left to
        // reject the old request is that it belongs to the run before.
        reply.put("reconciliationBase", new JSONArray());
        model.load(unpunctuated("natural005"));
        assertFalse("a reply to the run before the last load", model.accept(request, reply));
        // A request taken from the reloaded model is accepted, and its sentence becomes the
        // presentation's first cue.
        assertTrue(model.accept(model.next(new VideoPlaybackSnapshot("natural005", 0.5, false, false, true, true, 0.5f)), reply));
        assertEquals(FIRST, model.presentation().cues().get(0).text());
    }
}
