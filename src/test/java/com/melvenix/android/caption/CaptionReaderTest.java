/*
 * Tests PageCaptionReader, which reads caption documents from a WebView when given playback
 * snapshots and delivers each to a listener, with improved word timing delivered later to a second
 * listener. reader() collects both deliveries in lists, binds the page and starts the reader; the
 * tests then call onPlayback repeatedly inside Await.until and inspect what was delivered or how
 * many reads the page saw. Null deliveries occur and are filtered out wherever the first real
 * document is wanted.
 */
package com.melvenix.android.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.android.player.VideoPlaybackSnapshot;
import com.melvenix.stubs.YouTubePageShadow;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptionReaderTest {
    /**
     * Copy-on-write lists, so the test can read them while the reader is still appending from its
     * callbacks.
     */
    private final List<CaptionDocument> documents = new CopyOnWriteArrayList<>();
    private final List<CaptionDocument> upgrades = new CopyOnWriteArrayList<>();

    @Before
    public void page() {
        YouTubePageShadow.reset();
    }

    private PageCaptionReader reader(WebView page) {
        PageCaptionReader reader = new PageCaptionReader(documents::add);
        reader.setOnTimingUpgrade(upgrades::add);
        // The page is bound before start() so the reader has a page to read when it begins.
        reader.bind(page);
        reader.start();
        return reader;
    }

    private static VideoPlaybackSnapshot playing(String videoId, boolean ad) {
        // Only the video id and the final ad flag vary between snapshots; the other values stay
        // fixed.
        return new VideoPlaybackSnapshot(videoId, 1.0, false, false, true, true, 0.5f, ad);
    }

    @Test
    public void aGeneratedTrackGetsTheWordTimingThePlayerLoadsLater() throws Exception {
        String timed = Files.readString(App.UNPUNCTUATED);
        // Removing every tOffsetMs gives a body with no word timing, while the timed body is the
        // version the player loads later.
        String untimed = timed.replaceAll(", \"tOffsetMs\": \\d+", "");
        YouTubePageShadow.captions("timing00001",
                new YouTubePageShadow.Track("a.en", "en", "English", true, "json3", untimed, timed));
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        page.loadUrl("https://m.youtube.com/watch?v=timing00001");
        PageCaptionReader reader = reader(page);
        Await.until(() -> {
            // Each poll reports playback again so the reader keeps reading until a document
            // arrives.
            reader.onPlayback(playing("timing00001", false));
            return documents.stream().anyMatch(d -> d != null);
        });
        CaptionDocument first = documents.stream().filter(d -> d != null).findFirst().get();
        // The first delivered document comes from the untimed body, so its first cue has no words.
        assertTrue(first.cues().get(0).words().isEmpty());
        Await.until(() -> !upgrades.isEmpty());
        // The upgrade carries five timed words in the first cue while keeping the same text.
        assertEquals(5, upgrades.get(0).cues().get(0).words().size());
        assertEquals(first.cues().get(0).text(), upgrades.get(0).cues().get(0).text());
        reader.dispose();
    }

    /** A page that answers every read as ready, for whichever video it names, and counts the reads. */
    private static final class ScriptedPage extends WebView {
        /**
         * Every script containing "capture.read(" is recorded, so tests can count reads.
         */
        final List<String> reads = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test changes it while the reader may be reading it.
         */
        volatile String answeredVideo;

        ScriptedPage() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            String answer = null;
            if (script.contains("capture.read(")) {
                reads.add(script);
                try {
                    // The reply object is quoted as a JSON string, matching how evaluateJavascript
                    // passes a script's result to its callback as JSON.
                    answer = JSONObject.quote(new JSONObject().put("status", "ready").put("videoId", answeredVideo)
                            .put("body", Files.readString(App.SAMPLE)).put("languageCode", "en")
                            .put("format", "json3").put("generated", false).put("vssId", ".en").toString());
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                }
            }
            // Any other script is answered with the JSON text null.
            if (callback != null) callback.onReceiveValue(answer == null ? "null" : answer);
        }
    }

    @Test
    public void repliesForAnotherVideoAreDroppedAndAdsPauseReading() throws Exception {
        ScriptedPage page = new ScriptedPage();
        // The page answers for a different video than the one being played.
        page.answeredVideo = "othervideo1";
        PageCaptionReader reader = reader(page);
        Await.until(() -> {
            reader.onPlayback(playing("readvideo01", false));
            // Two or more reads mean replies came back and were dropped, so no document should
            // have been delivered.
            return page.reads.size() >= 2;
        });
        assertTrue(documents.stream().allMatch(d -> d == null));

        // An ad snapshot pauses reading; the count taken here must not grow, even once the page
        // answers for the right video.
        reader.onPlayback(playing("readvideo01", true));
        int during = page.reads.size();
        page.answeredVideo = "readvideo01";
        for (int tick = 0; tick < 10; tick++) {
            reader.onPlayback(playing("readvideo01", true));
            Await.until(() -> true);
        }
        assertEquals(during, page.reads.size());
        // With the ad over, reading resumes and the first real document is for the video being
        // played.
        Await.until(() -> {
            reader.onPlayback(playing("readvideo01", false));
            return documents.stream().anyMatch(d -> d != null);
        });
        assertEquals("readvideo01", documents.stream().filter(d -> d != null).findFirst().get().videoId());
        reader.dispose();
    }
}
