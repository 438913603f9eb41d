/*
 * Robolectric tests for the caption card: it follows the cue and word at the video's current time,
 * a scrolled caption draws its word highlight in step with its text, and picking a track in
 * settings loads that track. Tests that start an app register their tracks through
 * YouTubePageShadow, which page() resets before each test, and close() shuts the app afterwards.
 */
package com.melvenix.android.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.stubs.YouTubePageShadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.melvenix.android.appearance.CaptionAppearancePalette;
import com.melvenix.android.appearance.CurrentWordEffectMode;
import com.melvenix.android.caption.ui.CurrentWordEffectSpan;
import com.melvenix.android.caption.ui.HighlightedWordTextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptionPageTest {
    private App app;

    @Before
    public void page() {
        YouTubePageShadow.reset();
    }

    @After
    public void close() {
        if (app != null) app.close();
    }

    /**
     * The source spinner is told apart from other spinners by having three entries with "English
     * (auto)" last; null until it exists.
     */
    static Spinner sourceSpinner(App app) {
        return app.all(Spinner.class).stream()
                .filter(spinner -> spinner.getCount() == 3 && "English (auto)".equals(spinner.getItemAtPosition(2)))
                .findFirst().orElse(null);
    }

    @Test
    public void theCardShowsTheCurrentCueAndWordAsTheVideoPlays() throws Exception {
        YouTubePageShadow.captions("capture0001", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
        app = App.start("https://m.youtube.com/watch?v=capture0001");
        // Pausing at 1.8 s should show the first cue with "my" as the current word.
        app.pauseAt(1.8);
        Await.until(() -> "Hello and welcome to my video.".equals(app.cardText()) && "my".equals(app.currentWord()));
        app.pauseAt(2.3);
        // startsWith allows the trailing period of "video." in the cue text.
        Await.until(() -> app.currentWord() != null && app.currentWord().startsWith("video"));
        // The script toggles the page's video, so here it starts playing again from the paused
        // state.
        app.all(android.webkit.WebView.class).get(0).evaluateJavascript(
                "(function(){const v=document.querySelector('video');if(v.paused){v.play();}else{v.pause();}})()", null);
        Await.until(() -> "Today we travel together.".equals(app.cardText()));
        // Reaching the next cue is only accepted once the stubbed clock has passed 2.6 s.
        assertTrue(YouTubePageShadow.seconds() >= 2.6);
    }

    @Test
    public void aScrolledCaptionDrawsTheWordsHighlightWithItsText() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        HighlightedWordTextView view = new HighlightedWordTextView(context);
        view.setGravity(Gravity.CENTER);
        SpannableString text = new SpannableString("one two three");
        // Highlights characters 4 to 7, the word "two", with the scale-and-highlight effect at
        // full strength.
        CurrentWordEffectSpan.applyStable(text, 4, 7, CaptionAppearancePalette.pluginDefaults(),
                CurrentWordEffectMode.SCALE_AND_HIGHLIGHT, 1f);
        view.setText(text);
        parent.addView(view, new FrameLayout.LayoutParams(300, 200));
        // Exact 300 by 200 measure and layout are needed before drawing so both bitmaps cover the
        // same area.
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 300, 200);
        // The scrolled bitmap is a mutable copy of the still one, so both have the same size and
        // configuration.
        Bitmap still = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), scrolled = still.copy(Bitmap.Config.ARGB_8888, true);
        parent.draw(new Canvas(still));
        view.scrollTo(0, 20);
        parent.draw(new Canvas(scrolled));
        // After scrolling 20 px, row y of the scrolled image must equal row y + 20 of the still
        // one; only rows 0 to 179 have a counterpart, so the last 20 are not compared.
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 300; x++) assertEquals("at " + x + "," + y, still.getPixel(x, y + 20), scrolled.getPixel(x, y));
        }
    }

    @Test
    public void choosingATrackInSettingsLoadsIt() throws Exception {
        // Registers a manual English track with the punctuated sample and a generated one with the
        // unpunctuated text, so the card text shows which is loaded.
        YouTubePageShadow.captions("capture0002",
                new YouTubePageShadow.Track(".en", "en", "English", false, "json3", Files.readString(App.SAMPLE), null),
                new YouTubePageShadow.Track("a.en", "en", "English", true, "json3", Files.readString(App.UNPUNCTUATED), null));
        app = App.start("https://m.youtube.com/watch?v=capture0002");
        Await.until(() -> "Hello and welcome to my video.".equals(app.cardText()));
        Await.until(() -> sourceSpinner(app) != null);
        Spinner source = sourceSpinner(app);
        // Position 1 is the manual track and position 2 the generated "English (auto)".
        assertEquals("English", source.getItemAtPosition(1));
        source.setSelection(2);
        // Choosing the generated track changes the card to the unpunctuated text, recognised by
        // its opening words.
        Await.until(() -> app.cardText() != null && app.cardText().startsWith("Hello and welcome to my video today"));
    }
}
