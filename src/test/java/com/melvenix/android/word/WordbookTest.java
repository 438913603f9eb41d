/*
 * Tests the vocabulary list. Words are saved straight through the backend with the same two calls
 * the lookup dialog makes. The app is then started, and its wordbook screen is opened, expanded,
 * read aloud and edited. The last test drives AndroidWordbookClient's token check and paging
 * directly.
 */
package com.melvenix.android.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.stubs.WordStubs;
import com.melvenix.stubs.YouTubePageShadow;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class WordbookTest {
    /**
     * Offsets for every saved word are measured in this sentence.
     */
    private static final String SENTENCE = "Hello and welcome to my video.";
    private App app;

    @After
    public void close() {
        WordStubs.speechRefusing = false;
        if (app != null) app.close();
    }

    /** Saves the word as the dialog would: a word-sense lookup, then the favourite. */
    static void save(String token, String word) throws Exception {
        // Offsets are UTF-16 indices of the first occurrence, end exclusive: "welcome" gives 10
        // and 17.
        int start = SENTENCE.indexOf(word);
        JSONObject meaning = App.post("https://api.sample-vendor.example/api/android/ai/word-sense", token, new JSONObject()
                .put("videoId", "bookvideo01").put("segmentId", "bookvideo01:0").put("sourceLanguage", "en")
                .put("explainLanguage", "en").put("word", word).put("selectedText", word).put("sentence", SENTENCE)
                .put("startOffset", start).put("endOffset", start + word.length()).put("offsetEncoding", "utf16"));
        // The favourite carries the lookup's meaningRef and favoriteKey, which ties it to that
        // meaning.
        App.post("https://api.wordbook.example/api/android/contextual-meaning-favorites", token, new JSONObject()
                .put("meaningRef", meaning.getString("meaningRef")).put("favoriteKey", meaning.getString("favoriteKey"))
                .put("source", new JSONObject().put("videoId", "bookvideo01"))
                .put("selection", new JSONObject().put("sourceSentence", SENTENCE).put("translatedSentence", "")
                        .put("selectedText", word).put("startOffset", start).put("endOffset", start + word.length())
                        .put("offsetEncoding", "utf16")));
    }

    private List<String> listedWords() {
        // Only shown views whose whole text is one of the saved words count, and sorting makes the
        // result independent of list order.
        return app.all(TextView.class).stream().filter(View::isShown).map(view -> view.getText().toString())
                .filter(List.of("Hello", "welcome", "my", "video")::contains).sorted().collect(Collectors.toList());
    }

    private View described(String description) {
        // String.valueOf turns a missing description into "null", so a view without one does not
        // match a real label.
        return app.all(View.class).stream().filter(View::isShown)
                .filter(view -> description.contentEquals(String.valueOf(view.getContentDescription()))).findFirst().orElse(null);
    }

    @Test
    public void theWordbookListsExpandsSpeaksAndDeletesSavedWords() throws Exception {
        // Signs in and saves four words before the app starts, so the list has them on first load.
        String token = App.signIn("book@example.org").getString("pluginAccessToken");
        for (String word : List.of("Hello", "welcome", "my", "video")) save(token, word);
        YouTubePageShadow.reset();
        YouTubePageShadow.captions("bookvideo01", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
        app = App.start("https://m.youtube.com/watch?v=bookvideo01");
        // The switch is found through its row, whose first child is the "Vocabulary" label.
        Switch wordbook = app.all(Switch.class).stream()
                .filter(view -> view.getParent() instanceof android.view.ViewGroup row && row.getChildAt(0) instanceof TextView label
                        && label.getText().toString().equals("Vocabulary")).findFirst().get();
        wordbook.setChecked(true);
        Await.until(() -> described("Vocabulary") != null);
        described("Vocabulary").performClick();
        // Waits for all four saved words to be shown.
        Await.until(() -> listedWords().size() == 4);

        // The newest word opens first; another opens on a tap, and its details expand.
        TextView welcome = app.all(TextView.class).stream().filter(view -> view.isShown() && view.getText().toString().equals("welcome")).findFirst().get();
        ((View) welcome.getParent().getParent()).performClick();
        // A larger text size on "welcome" than on "video" shows it is now the opened entry.
        Await.until(() -> described("Expand") != null && app.text("welcome").getTextSize() > app.text("video").getTextSize());
        described("Expand").performClick();
        Await.until(() -> described("Collapse") != null);
        // With the stub refusing speech, reading aloud falls back to the system text-to-speech,
        // for which English is made available.
        WordStubs.speechRefusing = true;
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ENGLISH);
        described("Read word or phrase aloud").performClick();
        Await.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // The init callback is fired by hand, so the engine reports success and speaks the word.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        Await.until(() -> "welcome".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));

        // In manage mode each word's checkbox is found by its description; ticking two gives
        // "Remove (2)".
        app.text("Manage").performClick();
        for (String word : List.of("Hello", "my")) {
            Await.until(() -> described(word) instanceof CheckBox);
            ((CheckBox) described(word)).performClick();
        }
        Await.until(() -> described("Remove (2)") != null);
        described("Remove (2)").performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog alert && alert.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog deletes both at the stub, leaving two favourites and the two
        // unticked words on screen.
        Await.until(() -> WordStubs.favorites.get("book@example.org").size() == 2);
        Await.until(() -> listedWords().equals(List.of("video", "welcome")));
    }

    @Test
    public void theClientRefusesAnonymousTokensAndFollowsTheNextCursor() throws Exception {
        AndroidWordbookClient client = new AndroidWordbookClient();
        // A 64-character token that sign-in never issued is refused with status 401.
        AndroidWordbookClient.ApiException refused = assertThrows(AndroidWordbookClient.ApiException.class,
                () -> client.list("ab".repeat(32), null));
        assertEquals(401, refused.status);

        String token = App.signIn("pages@example.org").getString("pluginAccessToken");
        for (String word : List.of("Hello", "welcome", "my", "video")) save(token, word);
        AndroidWordbookClient.Page first = client.list(token, null);
        // Words come back newest first, three to a page here: the four saves give video, my and
        // welcome, then Hello.
        assertEquals(List.of("video", "my", "welcome"), first.items().stream().map(AndroidWordbookClient.Favorite::word).toList());
        AndroidWordbookClient.Page second = client.list(token, first.nextCursor());
        assertEquals(List.of("Hello"), second.items().stream().map(AndroidWordbookClient.Favorite::word).toList());
        // An empty cursor marks the last page.
        assertEquals("", second.nextCursor());
        assertTrue(second.items().get(0).hasValidSelectionRange());
    }
}
