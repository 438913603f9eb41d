// The app's start with Robolectric as its host (no job logic of its own): starts the stand-in
// servers, creates MainActivity through Robolectric's activity controller with an ACTION_VIEW
// intent for the given YouTube link, has the YouTube page's stand-in play the given caption file,
// runs the main looper and the clock for the given seconds of video, prints each caption and
// translation line that the caption card shows as they change, and saves a screenshot of the
// activity's window. Run it with the command in README.md; it is not part of `mvn test`. Optional
// start.target sets the translation language, as the settings panel would.
package com.melvenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvenix.android.MainActivity;
import com.melvenix.android.appearance.CaptionPresetSample;
import com.melvenix.android.caption.ui.HighlightedWordTextView;
import com.melvenix.android.shared.AndroidLanguageOptions;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url", "https://www.youtube.com/watch?v=sampleVideo");
        Path captions = Path.of(System.getProperty("start.captions", "stubs/captions/sample.json3"));
        double seconds = Double.parseDouble(System.getProperty("start.seconds", "12"));
        String screenshot = System.getProperty("start.screenshot", "target/start.png");
        String target = System.getProperty("start.target");

        StubServer.start();
        // The translation language a person would have picked in settings.
        if (target != null) new AndroidLanguageOptions(RuntimeEnvironment.getApplication()).setTargetLanguage(target);
        YouTubePageShadow.reset();
        String videoId = Objects.requireNonNullElse(Uri.parse(url).getQueryParameter("v"), Uri.parse(url).getLastPathSegment());
        YouTubePageShadow.captions(videoId, YouTubePageShadow.Track.file(".en", "en", false, captions));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        View window = controller.get().getWindow().getDecorView();

        String caption = null, translation = null;
        long deadline = System.currentTimeMillis() + (long) (seconds * 4_000) + 30_000;
        while (YouTubePageShadow.seconds() < seconds && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            TextView card = card(window);
            String nextCaption = card == null ? null : card.getText().toString();
            String nextTranslation = card == null ? null : translation(card);
            if (!Objects.equals(nextCaption, caption)) {
                System.out.printf(Locale.ROOT, "[%6.2f s] caption: %s%n", YouTubePageShadow.seconds(), nextCaption);
                caption = nextCaption;
            }
            if (!Objects.equals(nextTranslation, translation)) {
                System.out.printf(Locale.ROOT, "[%6.2f s] translation: %s%n", YouTubePageShadow.seconds(), nextTranslation);
                translation = nextTranslation;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screenshot);
        controller.pause().stop().destroy();
    }

    /** The caption card's original line: the shown HighlightedWordTextView that is not the appearance sample. */
    private static TextView card(View view) {
        if (view instanceof HighlightedWordTextView text && view.isShown()
                && !CaptionPresetSample.ORIGINAL.equals(text.getText().toString())) {
            return text;
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = card(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The translation line: the text view after the original line on the card, when shown. */
    private static String translation(TextView card) {
        ViewGroup line = (ViewGroup) card.getParent();
        int index = line.indexOfChild(card);
        View next = index + 1 < line.getChildCount() ? line.getChildAt(index + 1) : null;
        return next instanceof TextView text && next.isShown() ? text.getText().toString() : null;
    }
}
