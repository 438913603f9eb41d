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

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionPageTest {
    static final Path SAMPLE = Path.of("stubs/captions/sample.json3");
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
        assertEquals("video.", currentWord(app));
        Await.until(() -> "Today we travel together.".equals(cardText(app)));
        assertTrue(YouTubePageShadow.seconds() >= 2.6);
    }
}
