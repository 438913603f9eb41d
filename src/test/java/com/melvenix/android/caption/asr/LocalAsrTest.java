/*
 * Robolectric tests for local speech timing: a settings entry described as "Speech timing" plus
 * its status opens a dialog to download, enable or disable a model, a download whose file fails
 * its digest check ends as Failed, and an enabled model turns engine words into word timing on the
 * caption card. With the model on, an engine WebView and the player WebView pass audio requests,
 * audio chunks and results through JavaScript interfaces, which the tests reach through
 * YouTubePageShadow and call by reflection. Forwarding is checked by looking for scripts the app
 * evaluates on each page, and AsrStubs.replaced is cleared after every test so altered files do
 * not carry over.
 */
package com.melvenix.android.caption.asr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.stubs.AsrStubs;
import com.melvenix.stubs.YouTubePageShadow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalAsrTest {
    private App app;

    @Before
    public void page() {
        YouTubePageShadow.reset();
    }

    @After
    public void close() {
        AsrStubs.replaced.clear();
        if (app != null) app.close();
    }

    private TextView asrAction(String status) {
        // Finds the entry by its full description, so the status in it shows which state the app
        // is in.
        return app.all(TextView.class).stream()
                .filter(view -> ("Speech timing " + status).contentEquals(String.valueOf(view.getContentDescription())))
                .findFirst().orElse(null);
    }

    /**
     * Opens the speech timing dialog and clicks the first radio button whose label starts with the
     * given choice.
     */
    private void choose(String status, String choice) throws Exception {
        Await.until(() -> asrAction(status) != null);
        asrAction(status).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), choice).performClick();
    }

    /**
     * Depth-first search returning the first RadioButton whose label starts with the prefix, or
     * null.
     */
    private static RadioButton find(android.view.View view, String prefix) {
        if (view instanceof RadioButton radio && radio.getText().toString().startsWith(prefix)) return radio;
        if (view instanceof android.view.ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                RadioButton found = find(group.getChildAt(index), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void download() throws Exception {
        choose("Disabled", "Standard model");
        // The second dialog confirms the download; its positive button can be null until the
        // dialog is showing, so the wait checks for it.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog alert && alert.isShowing()
                && alert.getButton(DialogInterface.BUTTON_POSITIVE) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void choosingAModelDownloadsAndChecksItThenOffTurnsItOff() throws Exception {
        app = App.start("https://m.youtube.com/");
        download();
        Await.until(() -> asrAction("Enabled") != null);
        AndroidAsrModelStore store = new AndroidAsrModelStore(RuntimeEnvironment.getApplication());
        // A finished download must leave the model both enabled and ready.
        assertTrue(store.enabled() && store.ready());
        choose("Enabled", "Disabled");
        Await.until(() -> asrAction("Disabled") != null);
        // A new store reads the persisted setting, so this checks what was saved rather than the
        // app's copy.
        assertFalse(new AndroidAsrModelStore(RuntimeEnvironment.getApplication()).enabled());
    }

    @Test
    public void aFileWithAnotherDigestFailsTheDownload() throws Exception {
        // Flipping the lowest bit of the first byte changes the file's digest while keeping its
        // size.
        byte[] wrong = Files.readAllBytes(Path.of("stubs/models/int8-stand-in-1/encoder.onnx"));
        wrong[0] ^= 1;
        AsrStubs.replaced.put("int8-stand-in-1/encoder.onnx", wrong);
        app = App.start("https://m.youtube.com/");
        download();
        // The digest mismatch ends as Failed and leaves speech timing off.
        Await.until(() -> asrAction("Failed") != null);
        assertFalse(new AndroidAsrModelStore(RuntimeEnvironment.getApplication()).enabled());
    }

    /** Local ASR already on, with its model files in place, over a playing generated track. */
    private WebView[] startWithAsr(String videoId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Copies the model files to where a download would put them and sets the enabled flag, so
        // the test starts with speech timing on without downloading.
        File models = new File(context.getFilesDir(), "asr/int8-stand-in-1");
        models.mkdirs();
        for (String name : new String[]{"encoder.onnx", "decoder_qk.onnx"}) {
            Files.copy(Path.of("stubs/models/int8-stand-in-1", name), new File(models, name).toPath());
        }
        context.getSharedPreferences("y2_asr", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        YouTubePageShadow.captions(videoId, new YouTubePageShadow.Track("a.en", "en", "English", true, "json3",
                Files.readString(App.UNPUNCTUATED), null));
        app = App.start("https://m.youtube.com/watch?v=" + videoId);
        // At 1.0 s no word of the generated track is timed until the engine's result arrives.
        app.pauseAt(1.0);
        Await.until(() -> engine() != null && player() != null);
        // Returned as engine first, player second.
        return new WebView[]{engine(), player()};
    }

    private WebView engine() {
        // The engine is the WebView loaded from the asr asset page; the player is the one on a
        // watch page.
        return app.all(WebView.class).stream().filter(view -> String.valueOf(view.getUrl()).endsWith("/assets/asr/index.html"))
                .findFirst().orElse(null);
    }

    private WebView player() {
        return app.all(WebView.class).stream().filter(view -> String.valueOf(view.getUrl()).contains("youtube.com/watch"))
                .findFirst().orElse(null);
    }

    private static Object bridge(WebView view, String name) {
        // Returns the object the app registered as a JavaScript interface under that name on the
        // stubbed WebView.
        return Shadow.<YouTubePageShadow>extract(view).getJavascriptInterface(name);
    }

    private static void call(Object bridge, String method, Object... arguments) throws Exception {
        // Invokes the first public method with the matching name whatever its parameters, so the
        // arguments must fit that method exactly; no match throws NoSuchMethodException.
        for (var candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                candidate.invoke(bridge, arguments);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static YouTubePageShadow page(WebView view) {
        return Shadow.extract(view);
    }

    private static String session(WebView engine) throws Exception {
        Await.until(() -> page(engine).scripts().stream().anyMatch(script -> script.contains("Y2AsrRuntime?.configure(")));
        // Takes the last configure script, so a reconfiguration wins, and its first quoted
        // argument is the session id.
        String configure = page(engine).scripts().stream().filter(script -> script.contains("Y2AsrRuntime?.configure(")).reduce((a, b) -> b).get();
        Matcher id = Pattern.compile("configure\\(\"([^\"]+)\"").matcher(configure);
        assertTrue(id.find());
        return id.group(1);
    }

    @Test
    public void theEnginesWordsReachTheCardAsAcousticTiming() throws Exception {
        WebView[] views = startWithAsr("asrvideo001");
        WebView engine = views[0], player = views[1];
        // Reporting the engine ready leads the app to configure it with a session.
        call(bridge(engine, "Y2AsrEngine"), "onReady");
        String session = session(engine);
        Await.until(() -> app.cardText() != null && app.cardText().startsWith("Hello and welcome"));
        // The engine asks for 0 to 10 s of audio under request id req-1, which the app must pass
        // on to the player as a request script.
        call(bridge(engine, "Y2AsrEngine"), "onAudioRequest", "req-1", "asrvideo001", 0.0, 10.0, false);
        Await.until(() -> page(player).scripts().stream().anyMatch(script -> script.contains("__y2AsrCapture?.request(\"req-1\"")));
        // A chunk for that request from the player must be forwarded to the engine as a chunk
        // script.
        call(bridge(player, "Y2AsrAudio"), "onChunk", "req-1", "asrvideo001", 0.0, 0, 1, "AAAA");
        Await.until(() -> page(engine).scripts().stream().anyMatch(script -> script.contains("Y2AsrRuntime?.chunk(\"req-1\"")));
        // "my" holds from 0.4 s to the end of the first caption; without this result no word is timed at 1 s.
        call(bridge(engine, "Y2AsrEngine"), "onResult", session, "{\"words\":[[0,0,5,0.0,0.1],[0,6,9,0.1,0.2],[0,10,17,0.2,0.3],[0,18,20,0.3,0.4],[0,21,23,0.4,2.6]]}");
        Await.until(() -> "my".equals(app.currentWord()));
    }

    @Test
    public void audioForARequestTheEngineDidNotMakeIsRefused() throws Exception {
        WebView[] views = startWithAsr("asrvideo002");
        WebView engine = views[0], player = views[1];
        call(bridge(engine, "Y2AsrEngine"), "onReady");
        session(engine);
        // Audio and availability for a request id the engine never made must never be forwarded to
        // it.
        call(bridge(player, "Y2AsrAudio"), "onChunk", "never-asked", "asrvideo002", 0.0, 0, 1, "AAAA");
        call(bridge(player, "Y2AsrAudio"), "onAvailable", "never-asked", "asrvideo002", 0.0, 5.0, 5.0);
        // Five passes give the app time to forward anything before checking that no engine script
        // names the request.
        for (int tick = 0; tick < 5; tick++) Await.until(() -> true);
        assertTrue(page(engine).scripts().stream().noneMatch(script -> script.contains("never-asked")));
    }
}
