/*
 * Robolectric tests that drive the subtitle-appearance page of a running App through its views and
 * check the colour persisted in CaptionAppearancePreferenceStore and, when signed in, the remote
 * library read through AndroidAppearanceSchemeClient. Each test gets a stubbed page with one
 * caption track in page(), opens the appearance page through start(), and then clicks views found
 * by text or content description, reading any dialogs from ShadowDialog. The app field and the
 * app's shared preferences are the state the steps share: preferences outlive a close() and
 * start() within one test, and the app is closed after every test. Every expected change is polled
 * with Await.until rather than checked on the next line.
 */
package com.melvenix.android.appearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.stubs.YouTubePageShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppearanceJobsTest {
    /**
     * The Robolectric application context, used to read the same shared preferences the app
     * writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the most recently started App so close() can shut it, including the second start
     * inside a test.
     */
    private App app;

    @Before
    public void page() throws Exception {
        // Clears pages stubbed by earlier tests before registering the one track that start()
        // opens by the video id lookvideo01.
        YouTubePageShadow.reset();
        YouTubePageShadow.captions("lookvideo01", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
    }

    @After
    public void close() {
        if (app != null) app.close();
    }

    private App start() throws Exception {
        // The started app is stored in the field before any click, so close() still shuts it if
        // one of the waits below fails.
        App started = App.start("https://m.youtube.com/watch?v=lookvideo01");
        app = started;
        app.openSettings();
        // The appearance entry may be a text view with a trailing arrow or a view with only a
        // content description, so the wait accepts either.
        Await.until(() -> app.described("Change subtitle appearance") != null || app.text("Change subtitle appearance  ›") != null);
        (app.text("Change subtitle appearance  ›") != null ? app.text("Change subtitle appearance  ›") : app.described("Change subtitle appearance")).performClick();
        // The "Save current style" button appearing is the sign that the appearance page is
        // showing.
        Await.until(() -> app.described("Save current style") != null);
        return started;
    }

    private static AlertDialog dialog() throws Exception {
        // The pattern match must succeed before isShowing() is called, so the wait also skips
        // non-alert dialogs.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog alert && alert.isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search through the view tree that returns the first EditText found, or null when
     * the tree has none.
     */
    private static EditText editText(android.view.View view) {
        if (view instanceof EditText edit) return edit;
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private int pending() {
        // Reads a new store on every call, so the value compared is the persisted colour rather
        // than whatever a view shows.
        return new CaptionAppearancePreferenceStore(context).read().pendingText();
    }

    private void preset(String name) {
        // The "Preset styles" group is opened only when the named preset is not already visible,
        // so a second call does not click the group again.
        if (app.described(name) == null) app.described("Preset styles").performClick();
        app.described(name).performClick();
    }

    @Test
    public void savedStylesAreAddedRenamedSwitchedAndDeletedAndSurviveARestart() throws Exception {
        start();
        // The colour before anything is saved; selecting "Default" later must bring it back.
        int original = pending();
        app.described("Save current style").performClick();
        Await.until(() -> app.text("Style 1") != null);
        preset("Vintage Rose");
        // Index 2 of CaptionPresetStyles.ALL must be the preset labelled "Vintage Rose" for the
        // colour comparisons below to hold.
        int rose = CaptionPresetStyles.ALL.get(2).pending();
        Await.until(() -> pending() == rose);

        // A long click opens the style's action list; item 0 is the one that opens the rename
        // dialog.
        app.text("Style 1").performLongClick();
        AlertDialog actions = dialog();
        ListView items = actions.getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        AlertDialog rename = dialog();
        // The rename field is reached by walking the dialog's decor view, since the dialog exposes
        // no direct reference to it.
        editText(rename.getWindow().getDecorView()).setText("Evening");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> app.text("Evening") != null);

        // Switching to Default restores the original colour, and switching back to "Evening" gives
        // the rose colour, so the preset applied after saving became part of the selected saved
        // style.
        app.text("Default").performClick();
        Await.until(() -> pending() == original);
        app.text("Evening").performClick();
        Await.until(() -> pending() == rose);
        // Closing and starting again checks that the renamed style and its selection come back
        // from storage.
        app.close();

        start();
        Await.until(() -> app.text("Evening") != null);
        // "Evening" was the last style selected, so its colour is the one restored at start.
        assertEquals(rose, pending());
        app.text("Evening").performLongClick();
        AlertDialog again = dialog();
        // Item 1 of the action list asks to delete; the next dialog's positive button confirms it.
        again.getListView().performItemClick(again.getListView().getChildAt(1), 1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the selected style must remove its label and fall back to the original colour.
        Await.until(() -> app.text("Evening") == null && pending() == original);
    }

    @Test
    public void signedInTheLibrarySyncsToAnotherInstall() throws Exception {
        // Signing in before start() makes the app start with an account, so the saved style goes
        // to the remote library.
        App.signIn("styles@example.org");
        start();
        app.described("Save current style").performClick();
        Await.until(() -> app.text("Style 1") != null);
        // Two back presses leave the appearance page and then settings before the remote library
        // is checked.
        app.activity().onBackPressed();
        app.activity().onBackPressed();
        // The access token is read from the JSON kept under "token" in the account secrets
        // preferences.
        String token = new org.json.JSONObject(context.getSharedPreferences("y2_android_account_secrets", Context.MODE_PRIVATE)
                .getString("token", null)).getString("pluginAccessToken");
        Await.until(() -> {
            try {
                // Passes once the remote library holds exactly two items; a failing fetch only
                // means the sync has not landed yet.
                return new AndroidAppearanceSchemeClient().fetch(token).items().size() == 2;
            } catch (Exception notYet) {
                return false;
            }
        });
        app.close();

        // Another install: nothing kept on the device, then the same account signs in.
        for (String store : new String[]{"y2_appearance_schemes_v1", "y2_android_account_secrets"}) {
            // Clearing both stores with commit() writes synchronously, so the next start sees a
            // device with no local library and no account.
            context.getSharedPreferences(store, Context.MODE_PRIVATE).edit().clear().commit();
        }
        App.signIn("styles@example.org");
        start();
        // "Style 1" can only reappear here by being fetched from the account.
        Await.until(() -> app.text("Style 1") != null);
    }

    @Test
    public void anAnonymousLibraryMovesToTheAccountAtItsFirstSignIn() throws Exception {
        // No sign-in yet, so the style is saved into an anonymous local library.
        start();
        app.described("Save current style").performClick();
        Await.until(() -> app.text("Style 1") != null);
        app.activity().onBackPressed();
        app.activity().onBackPressed();
        // signIn returns the account JSON, so the token comes straight from it.
        String token = App.signIn("first@example.org").getString("pluginAccessToken");
        // Cycles the running activity through pause and resume after the sign-in made while it was
        // open.
        app.controller.pause().resume();
        Await.until(() -> {
            try {
                // Passes once any remote item is named "Style 1", whatever else the library holds.
                return new AndroidAppearanceSchemeClient().fetch(token).items().stream().anyMatch(item -> item.name().equals("Style 1"));
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    @Test
    public void aColourDraggedThroughWhiteKeepsItsHue() throws Exception {
        start();
        FullscreenColorSquare square = app.all(FullscreenColorSquare.class).get(0);
        // A zero width means the square has not been laid out, and touch coordinates based on it
        // would be meaningless.
        Await.until(() -> square.getWidth() > 0);
        float hue = CaptionColorMath.fromColor(pending()).hue();
        long down = android.os.SystemClock.uptimeMillis();
        // One gesture at y = 0 that goes down at the right edge, moves to x = 0, and lifts at the
        // right edge again; the test name calls the point passed through white.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {square.getWidth(), 0, square.getWidth()};
        for (int i = 0; i < 3; i++) square.dispatchTouchEvent(MotionEvent.obtain(down, down, actions[i], xs[i], 0, 0));
        // The hue after the drag must match the hue before it within a tolerance of 1.
        assertEquals(hue, CaptionColorMath.fromColor(pending()).hue(), 1f);
    }

    @Test
    public void theAppearancePageShowsALiveSampleInThePortraitToolbar() throws Exception {
        start();
        Await.until(() -> sample() != null);
        int before = sampleColor();
        preset("Vintage Rose");
        // The sample's colour must both change and equal the Vintage Rose preset's colour, so an
        // unrelated repaint does not pass.
        Await.until(() -> sampleColor() != before && sampleColor() == CaptionPresetStyles.ALL.get(2).pending());
        app.activity().onBackPressed();
        // Leaving the appearance page must remove the sample from the toolbar.
        Await.until(() -> sample() == null);
    }

    private android.widget.TextView sample() {
        // The sample is the first shown HighlightedWordTextView whose text equals
        // CaptionPresetSample.ORIGINAL; null when none is shown.
        return app.all(com.melvenix.android.caption.ui.HighlightedWordTextView.class).stream()
                .filter(view -> view.isShown() && view.getText().toString().equals(CaptionPresetSample.ORIGINAL)).findFirst().orElse(null);
    }

    /** The colour of the sample's last word, which is still to be read. */
    private int sampleColor() {
        android.text.Spanned text = (android.text.Spanned) sample().getText();
        // Asks only for spans covering the final character and uses the last one returned.
        android.text.style.ForegroundColorSpan[] spans = text.getSpans(text.length() - 1, text.length(), android.text.style.ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }
}
