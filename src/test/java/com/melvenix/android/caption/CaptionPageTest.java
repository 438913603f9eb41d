package com.melvenix.android.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.android.caption.ui.HighlightedWordTextView;
import com.melvenix.android.caption.ui.StableCurrentWordSpan;
import com.melvenix.stubs.YouTubePageShadow;

import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionPageTest {
    static final Path SAMPLE = Path.of("stubs/captions/sample.json3");
    static final Path UNPUNCTUATED = Path.of("stubs/captions/unpunctuated.json3");
    private App app;

    @Before
    public void page() {
        YouTubePageShadow.reset();
    }

    @After
    public void close() {
        if (app != null) app.close();
    }

    /** The caption card's original line. */
    static TextView card(App app) {
        return app.all(HighlightedWordTextView.class).stream()
                .filter(view -> view.isShown() && !view.getText().toString().equals("Enjoy your journey."))
                .findFirst().orElse(null);
    }

    static String cardText(App app) {
        TextView card = card(app);
        return card == null ? null : card.getText().toString();
    }

    static Spinner sourceSpinner(App app) {
        return app.all(Spinner.class).stream()
                .filter(spinner -> spinner.getCount() == 3 && "English (auto)".equals(spinner.getItemAtPosition(2)))
                .findFirst().orElse(null);
    }

    static String currentWord(App app) {
        CharSequence text = card(app).getText();
        if (!(text instanceof Spanned spanned)) return null;
        StableCurrentWordSpan[] spans = spanned.getSpans(0, spanned.length(), StableCurrentWordSpan.class);
        return spans.length == 0 ? null : text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void theCardShowsTheCurrentCueAndWordAsTheVideoPlays() throws Exception {
        YouTubePageShadow.captions("capture0001", YouTubePageShadow.Track.file(".en", "en", false, SAMPLE));
        app = App.start("https://m.youtube.com/watch?v=capture0001");
        Await.until(() -> "Hello and welcome to my video.".equals(cardText(app)));
        Await.until(() -> YouTubePageShadow.seconds() >= 2.1);
        assertTrue(currentWord(app), currentWord(app).startsWith("video"));
        Await.until(() -> "Today we travel together.".equals(cardText(app)));
        assertTrue(YouTubePageShadow.seconds() >= 2.6);
    }

    @Test
    public void choosingATrackInSettingsLoadsIt() throws Exception {
        YouTubePageShadow.captions("capture0002",
                new YouTubePageShadow.Track(".en", "en", "English", false, "json3", Files.readString(SAMPLE), null),
                new YouTubePageShadow.Track("a.en", "en", "English", true, "json3", Files.readString(UNPUNCTUATED), null));
        app = App.start("https://m.youtube.com/watch?v=capture0002");
        Await.until(() -> "Hello and welcome to my video.".equals(cardText(app)));
        Await.until(() -> sourceSpinner(app) != null);
        Spinner source = sourceSpinner(app);
        assertEquals("English", source.getItemAtPosition(1));
        source.setSelection(2);
        Await.until(() -> cardText(app) != null && cardText(app).startsWith("Hello and welcome to my video today"));
    }
}
