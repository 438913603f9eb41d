/*
 * Tests looking up a word from the caption card: a long press on a word shows a popup button, and
 * a click on it opens the meaning dialog. lookUp starts the app once per test, paused at one
 * second so the card shows the first sentence, and later lookups reuse that app. The tests check
 * the meaning text and the error without an AI identity. They also check pronunciation through a
 * downloaded MP3 or the system voice, and saving and removing a word through the dialog's
 * bookmark.
 */
package com.melvenix.android.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.R;
import com.melvenix.android.app.App;
import com.melvenix.stubs.AccountStubs;
import com.melvenix.stubs.WordStubs;
import com.melvenix.stubs.YouTubePageShadow;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    private App app;

    @Before
    public void page() throws Exception {
        // Every test's page serves the same English caption track.
        YouTubePageShadow.reset();
        YouTubePageShadow.captions("wordvideo01", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
    }

    @After
    public void close() {
        // Flags are reset so one test's refusals do not carry into the next.
        AccountStubs.identityDown = false;
        WordStubs.speechRefusing = false;
        if (app != null) app.close();
    }

    /** Long-presses the word in the caption card and taps the dictionary button that shows. */
    private Dialog lookUp(String word) throws Exception {
        if (app == null) {
            app = App.start("https://m.youtube.com/watch?v=wordvideo01");
            app.pauseAt(1.0);
        }
        Await.until(() -> "Hello and welcome to my video.".equals(app.cardText()) && app.card().getLayout() != null);
        TextView card = app.card();
        Layout layout = card.getLayout();
        // The second character of the word is targeted so the touch lands inside it: "welcome"
        // starts at 10, giving offset 11.
        int offset = card.getText().toString().indexOf(word) + 1;
        // Layout positions become view coordinates by adding the padding; y is the middle of the
        // word's line.
        float x = layout.getPrimaryHorizontal(offset) + card.getTotalPaddingLeft();
        int line = layout.getLineForOffset(offset);
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + card.getTotalPaddingTop();
        long down = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling 100 ms past the long-press timeout lets the long press fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The showing popup with an image as content is the dictionary button.
        Await.until(() -> popup() != null);
        popup().getContentView().performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Other popups, or one no longer showing, count as none.
        return popup != null && popup.isShowing() && popup.getContentView() instanceof ImageView ? popup : null;
    }

    /**
     * Collects the view and all its descendants depth first, root included.
     */
    static List<View> views(View view) {
        List<View> found = new ArrayList<>();
        found.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i)));
        return found;
    }

    static boolean shows(Dialog dialog, String text) {
        // Matches any text view that contains the text, not only an exact match.
        return views(dialog.getWindow().getDecorView()).stream()
                .anyMatch(view -> view instanceof TextView t && t.getText().toString().contains(text));
    }

    static View described(Dialog dialog, String description) {
        return views(dialog.getWindow().getDecorView()).stream()
                .filter(view -> description.contentEquals(String.valueOf(view.getContentDescription()))).findFirst().orElse(null);
    }

    @Test
    public void aSelectionLooksUpTheWordsMeaning() throws Exception {
        Dialog dialog = lookUp("welcome");
        Await.until(() -> shows(dialog, "is used as written"));
        // The meaning quotes the sentence and the word.
        assertTrue(shows(dialog, "In \"Hello and welcome to my video.\", welcome is used as written."));

        // Another word looked up while this dialog is open gets its own meaning.
        Dialog next = lookUp("video");
        // The second dialog shows its own meaning, for "video".
        Await.until(() -> shows(next, "video is used as written"));
    }

    @Test
    public void withoutAnAiIdentityTheLookupShowsItsError() throws Exception {
        // Without an identity the lookup fails and the dialog shows its error.
        AccountStubs.identityDown = true;
        Dialog dialog = lookUp("welcome");
        Await.until(() -> shows(dialog, "Couldn't look up the meaning."));
    }

    @Test
    public void theSpeakerPlaysTheStandInsMp3OrTheSystemVoice() throws Exception {
        // The player reads this cache file; the media info gives it a duration of 500 ms so the
        // shadow media player accepts that path.
        File playback = new File(RuntimeEnvironment.getApplication().getCacheDir(), "y2-word-pronunciation.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playback.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        Dialog dialog = lookUp("welcome");
        described(dialog, "Read word or phrase aloud").performClick();
        // Waits until more than 1000 bytes have been written.
        Await.until(() -> playback.isFile() && playback.length() > 1000);
        byte[] head = Files.readAllBytes(playback.toPath());
        // An MP3 begins either with an ID3 tag or with a frame whose first byte is 0xFF.
        assertTrue((head[0] == 'I' && head[1] == 'D' && head[2] == '3') || (head[0] & 0xFF) == 0xFF);

        // With speech refused, the second lookup falls back to the system voice in English.
        WordStubs.speechRefusing = true;
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ENGLISH);
        // The first dialog is closed before the next lookup.
        described(dialog, "Close").performClick();
        dialog = lookUp("video");
        described(dialog, "Read word or phrase aloud").performClick();
        Await.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Await.until(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null);
        // The spoken text begins with the word.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("video"));
    }

    @Test
    public void signedInTheBookmarkSavesThenRemovesTheWord() throws Exception {
        App.signIn("words@example.org");
        Dialog dialog = lookUp("welcome");
        Await.until(() -> shows(dialog, "is used as written"));
        ImageView bookmark = (ImageView) described(dialog, "Vocabulary");
        // The bookmark is tapped only at full opacity, here and again before the second tap.
        Await.until(() -> bookmark.getAlpha() == 1f);
        bookmark.performClick();
        Await.until(() -> "Saved to vocabulary".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After saving, the icon is the checked bookmark.
        assertEquals(R.drawable.ic_wordbook_bookmark_check, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        // The stub records the word as the selection's targetText.
        assertEquals("welcome", WordStubs.favorites.get("words@example.org").get(0).getJSONObject("selection").getString("targetText"));
        Await.until(() -> bookmark.getAlpha() == 1f);
        bookmark.performClick();
        Await.until(() -> "Removed from vocabulary".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The second tap removes it, leaving this account's favourites empty.
        assertTrue(WordStubs.favorites.get("words@example.org").isEmpty());
    }

    @Test
    public void signedOutTheBookmarkAsksToConnectTheAccount() throws Exception {
        Dialog dialog = lookUp("welcome");
        Await.until(() -> shows(dialog, "is used as written"));
        View bookmark = described(dialog, "Vocabulary");
        Await.until(() -> bookmark.getAlpha() == 1f);
        bookmark.performClick();
        // Signed out, the tap shows a connect message and saves nothing.
        Await.until(() -> "Connect your account to save words".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(WordStubs.favorites.get("words@example.org-none"));
    }
}
