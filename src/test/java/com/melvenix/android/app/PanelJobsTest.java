/*
 * Drives the caption panel of MainActivity through App under Robolectric, as a user would, and
 * checks both what the views show and what the preference stores keep afterwards. Each test gets
 * one English caption track from App.SAMPLE, registered in captions(), opens the watch page
 * through start(), then works spinners, switches, sliders and raw touch events. The helpers find
 * controls by what they show (a spinner's first item and length, the label beside a switch,
 * content descriptions) rather than by id. The app applies changes asynchronously, so each step
 * waits with Await.until before the next one acts, and close() tears the activity down after every
 * test.
 */
package com.melvenix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.appearance.CaptionAppearancePalette;
import com.melvenix.android.appearance.CaptionAppearancePreferenceStore;
import com.melvenix.android.appearance.CaptionPresetStyles;
import com.melvenix.android.appearance.CaptionWidthPreferenceStore;
import com.melvenix.android.appearance.CurrentWordEffectMode;
import com.melvenix.android.appearance.PortraitCaptionPositionStore;
import com.melvenix.android.appearance.ReaderSurfaceTheme;
import com.melvenix.android.appearance.ReaderThemeStore;
import com.melvenix.android.appearance.WordBackgroundStyle;
import com.melvenix.android.shared.AndroidLanguageOptions;
import com.melvenix.android.shared.AndroidUiStrings;
import com.melvenix.stubs.YouTubePageShadow;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    /**
     * Application context shared with the activity, so a store built on it here reads what the
     * panel wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by start(); it stays null when a test fails before starting, which is why close()
     * checks it.
     */
    private App app;

    @Before
    public void captions() throws Exception {
        // The stub keeps its state between tests, so it is cleared before this test's track is
        // registered.
        YouTubePageShadow.reset();
        // Registered under the same video id that start() opens, so the card has lines to show.
        YouTubePageShadow.captions("panelvideo1", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
    }

    @After
    public void close() {
        // Pauses, stops and destroys the activity, then idles so posted work runs before the next
        // test.
        if (app != null) app.close();
    }

    private App start() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=panelvideo1");
        // Returns only once the card shows text, meaning the caption track has loaded.
        Await.until(() -> app.cardText() != null);
        return app;
    }

    private Spinner spinner(String first, int count) {
        // Two lists can share a first item, so the length tells them apart: in the first test 61
        // picks the target-language list and 10 the UI-language list. get() throws if no spinner
        // matches, so a list whose length changes fails here.
        return app.all(Spinner.class).stream().filter(s -> s.getCount() == count && first.equals(s.getItemAtPosition(0))).findFirst().get();
    }

    private static int position(Spinner spinner, String label) {
        // Throws an AssertionError carrying the missing label, so the failure names what was not
        // found.
        for (int i = 0; i < spinner.getCount(); i++) if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) return i;
        throw new AssertionError(label);
    }

    private Switch feature(String label) {
        // Assumes each switch sits in a row whose first child is its label TextView; any other
        // layout throws a ClassCastException here.
        return app.all(Switch.class).stream().filter(s -> ((TextView) ((ViewGroup) s.getParent()).getChildAt(0)).getText().toString().equals(label)).findFirst().get();
    }

    /** The translation line under the card's original line, when shown. */
    private String translationLine() {
        TextView card = app.card();
        if (card == null) return null;
        ViewGroup line = (ViewGroup) card.getParent();
        // The translation is taken to be the view just after the card in its parent; getChildAt
        // returns null past the last child, so a card with no sibling reads as no translation.
        View next = line.getChildAt(line.indexOfChild(card) + 1);
        return next != null && next.isShown() ? ((TextView) next).getText().toString() : null;
    }

    /** The colour of the card's last character, which is still to be read. */
    private int pendingColor() {
        Spanned text = (Spanned) app.card().getText();
        // Only spans covering the last character are fetched, and the last one returned is used;
        // with none, indexing throws.
        ForegroundColorSpan[] spans = text.getSpans(text.length() - 1, text.length(), ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    /** As a finger moves the slider. */
    private static void drag(SeekBar slider, int progress) {
        slider.setProgress(progress);
        // setProgress alone reports the change with fromUser false, so the listener is called
        // again with true, as a finger would.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
        // Ends the gesture as when the finger lifts.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    private int cardBackground() {
        // Assumes the card's container is drawn with a GradientDrawable; its single colour changes
        // when the background opacity changes.
        return ((GradientDrawable) ((View) app.card().getParent()).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void settingsChangeLanguagesThemeAndSizeAndKeepThem() throws Exception {
        start();
        app.openSettings();
        Spinner target = spinner("English", 61);
        target.setSelection(position(target, "Deutsch"));
        // Any of several German openings is accepted because which caption line is current depends
        // on timing.
        Await.until(() -> translationLine() != null && translationLine().matches("Hallo.*|Heute.*|Danke.*|Genießen.*"));
        float size = app.card().getTextSize();
        app.text("A+").performClick();
        // One click of A+ is expected to leave the scale at 110%; the label and the larger text
        // size are both awaited.
        Await.until(() -> app.text("110%") != null && app.card().getTextSize() > size);
        app.text("Light").performClick();
        Spinner ui = spinner("English", 10);
        ui.setSelection(position(ui, "Deutsch"));
        // Waiting for the German title shows the panel was rebuilt in the new UI language.
        Await.until(() -> app.text(AndroidUiStrings.get("de", "title")) != null);

        // Fresh store objects read what was persisted, so these checks prove the choices were
        // kept, not just shown.
        AndroidLanguageOptions languages = new AndroidLanguageOptions(context);
        assertEquals("de", languages.uiLanguage());
        assertEquals("de", languages.targetLanguage());
        assertEquals(ReaderSurfaceTheme.LIGHT, new ReaderThemeStore(context).read());
        assertEquals(110, new CaptionAppearancePreferenceStore(context).readFontScalePercent());
    }

    @Test
    public void appearanceControlsRestyleTheCardAtOnceAndKeepIt() throws Exception {
        start();
        app.openSettings();
        app.text("Change subtitle appearance  ›").performClick();
        Await.until(() -> app.described("Preset styles") != null);
        // The colour before any preset, which Reset colors must bring back.
        int original = pendingColor();
        app.described("Preset styles").performClick();
        app.described("Vintage Rose").performClick();
        // The third preset in the list is expected to be the one labelled Vintage Rose.
        Await.until(() -> pendingColor() == CaptionPresetStyles.ALL.get(2).pending());
        app.text("Reset colors").performClick();
        Await.until(() -> pendingColor() == original);

        Spinner background = spinner("Off", 5);
        // Position 0 of this five-entry list is Off, which the store check below expects.
        background.setSelection(0);
        Spinner effect = spinner("Highlight", 3);
        // The last of the three effects, so anything but Highlight.
        effect.setSelection(effect.getCount() - 1);
        SeekBar opacity = app.all(SeekBar.class).stream().filter(s -> "Subtitle background opacity".contentEquals(String.valueOf(s.getContentDescription()))).findFirst().get();
        // Read before the drag so that any change in colour can be detected.
        int before = cardBackground();
        drag(opacity, 80);
        Await.until(() -> cardBackground() != before);
        SeekBar shadow = app.all(SeekBar.class).stream().filter(s -> "Edge shadow".contentEquals(String.valueOf(s.getContentDescription()))).findFirst().get();
        drag(shadow, 60);
        Await.until(() -> ((View) app.card().getParent()).getElevation() > 0);

        CaptionAppearancePreferenceStore store = new CaptionAppearancePreferenceStore(context);
        // The store may be written after the view changes, so this value is awaited rather than
        // read at once.
        Await.until(() -> store.read().wordBackgroundStyle() == WordBackgroundStyle.OFF);
        assertNotEquals(CurrentWordEffectMode.HIGHLIGHT, store.readCurrentWordEffectMode());
        assertEquals(80, store.readSurfaceEffects().backgroundOpacityPercent());
        assertEquals(60, store.readSurfaceEffects().shadowOpacityPercent());
    }

    @Test
    public void featureSwitchesShowTheirControlsAndPlayPauseTogglesTheVideo() throws Exception {
        start();
        // The Vocabulary control must be absent until its switch is turned on.
        assertNull(app.described("Vocabulary"));
        feature("Vocabulary").setChecked(true);
        Await.until(() -> app.described("Vocabulary") != null);
        feature("Hideable translation").setChecked(true);
        Await.until(() -> app.text("文/A") != null);
        feature("Quick play/pause").setChecked(true);
        Await.until(() -> playButton() != null);
        // The state is recorded first, so the test passes whichever way the stub starts.
        boolean playing = YouTubePageShadow.playing();
        playButton().performClick();
        Await.until(() -> YouTubePageShadow.playing() != playing);
        feature("Vocabulary").setChecked(false);
        Await.until(() -> app.described("Vocabulary") == null);
    }

    private View playButton() {
        // Finds the shown image whose drawable came from either the pause or the play icon, since
        // which one shows depends on whether the video plays.
        return app.all(android.widget.ImageView.class).stream().filter(View::isShown)
                .filter(view -> shadowOf(view.getDrawable()).getCreatedFromResId() == com.melvenix.android.R.drawable.ic_portrait_pause
                        || shadowOf(view.getDrawable()).getCreatedFromResId() == com.melvenix.android.R.drawable.ic_portrait_play)
                .findFirst().orElse(null);
    }

    @Test
    public void theTranslationButtonHidesAndShowsTheTranslationLine() throws Exception {
        // Set before start so the card shows a German translation line from the start.
        new AndroidLanguageOptions(context).setTargetLanguage("de");
        start();
        feature("Hideable translation").setChecked(true);
        Await.until(() -> translationLine() != null && app.text("文/A") != null);
        app.text("文/A").performClick();
        Await.until(() -> translationLine() == null);
        app.text("文/A").performClick();
        Await.until(() -> translationLine() != null);

        // In fullscreen the settings' own 文/A does the same.
        org.robolectric.shadow.api.Shadow.<YouTubePageShadow>extract(app.all(android.webkit.WebView.class).get(0))
                .getWebChromeClient().onShowCustomView(new FrameLayout(app.activity()), () -> {});
        Await.until(() -> app.text("文/A") != null && translationLine() != null);
        app.text("文/A").performClick();
        Await.until(() -> translationLine() == null);
        app.text("文/A").performClick();
        Await.until(() -> translationLine() != null);
    }

    @Test
    public void thePortraitCardMovesByLongPressAndTheCloseButtonHidesThePanel() throws Exception {
        start();
        View card = (View) app.card().getParent();
        float startY = card.getY();
        long down = SystemClock.uptimeMillis();
        float x = card.getWidth() - 4, y = 4;
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, with 100 ms to spare, turns the press into a move
        // gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Moves the finger 120 px down from the touch point near the card's top-right corner.
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + 120, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 120, 0));
        app.idle();
        assertTrue(card.getY() > startY);
        // A stored position shows the move was saved, not just drawn.
        assertNotNull(new PortraitCaptionPositionStore(context).read());

        // A double tap, then a drag, sets the card's width.
        float width = new CaptionWidthPreferenceStore(context).read(false);
        // Two quick down/up pairs at one point make a double tap; the press and 80 px leftward
        // drag after it set the width.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - 80, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - 80, y, 0));
        app.idle();
        // The width must differ by more than 0.001 from the value before.
        assertNotEquals(width, new CaptionWidthPreferenceStore(context).read(false), 0.001f);

        app.described("Close the subtitle panel to view YouTube comments").performClick();
        Await.until(() -> app.cardText() == null);
        // The reopen control is looked up by its English UI string rather than literal text.
        String reopen = AndroidUiStrings.get("en", "portraitPanelReopen");
        Await.until(() -> app.described(reopen) != null);
        app.described(reopen).performClick();
        Await.until(() -> app.cardText() != null);

        // Turned to landscape outside fullscreen, the card is centred above the video again.
        RuntimeEnvironment.setQualifiers("+land");
        // Applies the landscape qualifier to the running activity as a rotation would.
        app.controller.configurationChange();
        View root = (View) card.getParent();
        // Centred means the card's centre lies within 2 px of its parent's centre.
        Await.until(() -> card.isShown() && Math.abs(card.getX() + card.getWidth() / 2f - root.getWidth() / 2f) < 2);
    }

    @Test
    public void theArticleReaderListsTranslatedSentencesAndATapSeeksThere() throws Exception {
        new AndroidLanguageOptions(context).setTargetLanguage("de");
        start();
        app.described("Article").performClick();
        // The reader lists each sentence with its German translation.
        Await.until(() -> app.text("Thank you for the music.") != null && app.text("Danke du für der Musik.") != null);
        app.text("Thank you for the music.").performClick();
        // A window rather than an exact time is checked, since the seek lands where the tapped
        // sentence starts.
        Await.until(() -> YouTubePageShadow.seconds() >= 7.8 && YouTubePageShadow.seconds() < 8.5);
    }
}
