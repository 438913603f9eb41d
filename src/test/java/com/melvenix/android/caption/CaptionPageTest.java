package com.melvenix.android.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.melvenix.android.Await;
import com.melvenix.android.app.App;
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
    private App app;

    @Before
    public void page() {
        YouTubePageShadow.reset();
    }

    @After
    public void close() {
        if (app != null) app.close();
    }

    static Spinner sourceSpinner(App app) {
        return app.all(Spinner.class).stream()
                .filter(spinner -> spinner.getCount() == 3 && "English (auto)".equals(spinner.getItemAtPosition(2)))
                .findFirst().orElse(null);
    }

    @Test
    public void theCardShowsTheCurrentCueAndWordAsTheVideoPlays() throws Exception {
        YouTubePageShadow.captions("capture0001", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
        app = App.start("https://m.youtube.com/watch?v=capture0001");
        app.pauseAt(1.8);
        Await.until(() -> "Hello and welcome to my video.".equals(app.cardText()) && "my".equals(app.currentWord()));
        app.pauseAt(2.3);
        Await.until(() -> app.currentWord() != null && app.currentWord().startsWith("video"));
        app.all(android.webkit.WebView.class).get(0).evaluateJavascript(
                "(function(){const v=document.querySelector('video');if(v.paused){v.play();}else{v.pause();}})()", null);
        Await.until(() -> "Today we travel together.".equals(app.cardText()));
        assertTrue(YouTubePageShadow.seconds() >= 2.6);
    }

    @Test
    public void choosingATrackInSettingsLoadsIt() throws Exception {
        YouTubePageShadow.captions("capture0002",
                new YouTubePageShadow.Track(".en", "en", "English", false, "json3", Files.readString(App.SAMPLE), null),
                new YouTubePageShadow.Track("a.en", "en", "English", true, "json3", Files.readString(App.UNPUNCTUATED), null));
        app = App.start("https://m.youtube.com/watch?v=capture0002");
        Await.until(() -> "Hello and welcome to my video.".equals(app.cardText()));
        Await.until(() -> sourceSpinner(app) != null);
        Spinner source = sourceSpinner(app);
        assertEquals("English", source.getItemAtPosition(1));
        source.setSelection(2);
        Await.until(() -> app.cardText() != null && app.cardText().startsWith("Hello and welcome to my video today"));
    }
}
