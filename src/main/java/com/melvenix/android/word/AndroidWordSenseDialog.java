/*
 * Shows a themed popup that explains a selected word in its sentence, running network work on a
 * small thread pool and posting results back to the main thread. show() replaces any earlier
 * popup. It builds the title row, the highlighted sentence, an optional translation and an
 * explanation area, then starts the lookup. An eligible result triggers a wordbook status check
 * and enables a bookmark toggle that saves or deletes a favorite. Every posted callback compares
 * its captured version and dialog with the shared fields before touching views, and dispose() ends
 * the whole lifecycle.
 */
package com.melvenix.android.word;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvenix.android.R;
import com.melvenix.android.appearance.ReaderSurfaceTheme;
import com.melvenix.android.appearance.ReaderThemeStore;
import com.melvenix.android.shared.AndroidLanguageOptions;
import com.melvenix.android.shared.TapFeedback;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class AndroidWordSenseDialog {
    private final Context context;
    /**
     * Token supplier for the meaning lookup; accountBearer is used only for wordbook calls, and
     * the two-argument constructor passes the same supplier for both.
     */
    private final Supplier<String> bearer;
    private final Supplier<String> accountBearer;
    private final AndroidWordSenseClient client = new AndroidWordSenseClient();
    private final AndroidWordbookClient wordbook = new AndroidWordbookClient();
    private final SpeechPlayback pronunciation;
    /**
     * True only when this object created the playback itself, so dispose() closes only playback it
     * owns.
     */
    private final boolean ownsPronunciation;
    /**
     * All UI updates from worker tasks are posted through this handler so views are touched only
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Up to two tasks run at once, such as a lookup alongside a wordbook call; daemon threads do
     * not keep the process alive.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, action -> {
        var thread = new Thread(action, "Y2WordSense");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The dialog currently on screen, or null; callbacks compare against it by identity to detect
     * that their dialog has been replaced or closed.
     */
    private Dialog dialog;
    private ImageView bookmarkAction;
    // Bumped on every show/dismiss so late background results are ignored.
    private int requestVersion;

    public AndroidWordSenseDialog(Context context, Supplier<String> bearer) {
        this(context, bearer, bearer);
    }

    public AndroidWordSenseDialog(
            Context context,
            Supplier<String> bearer,
            Supplier<String> accountBearer
    ) {
        // Creates its own SpeechPlayback and marks it owned, so dispose() will close it.
        this(context, bearer, accountBearer, new SpeechPlayback(context), true);
    }

    public AndroidWordSenseDialog(
            Context context,
            Supplier<String> bearer,
            Supplier<String> accountBearer,
            SpeechPlayback pronunciation
    ) {
        // A caller-supplied playback is shared, so it is marked not owned and dispose() leaves it
        // open.
        this(context, bearer, accountBearer, pronunciation, false);
    }

    private AndroidWordSenseDialog(
            Context context,
            Supplier<String> bearer,
            Supplier<String> accountBearer,
            SpeechPlayback pronunciation,
            boolean ownsPronunciation
    ) {
        this.context = context;
        this.bearer = bearer;
        this.accountBearer = accountBearer;
        // A null playback is rejected at construction rather than failing later on the first tap
        // or dismiss.
        this.pronunciation = Objects.requireNonNull(pronunciation);
        this.ownsPronunciation = ownsPronunciation;
    }

    public void show(AndroidWordSenseSelection.Request request) {
        // Closing any earlier dialog first keeps at most one on screen; dismiss() also bumps the
        // version, and the increment below then gives this request its own value.
        dismiss();
        var language = new AndroidLanguageOptions(context).uiLanguage();
        var theme = new ReaderThemeStore(context).read();
        var capsuleStyle = WordSenseCapsuleStyle.forTheme(theme);
        // Captured by every callback of this dialog; any later show or dismiss changes the field,
        // so stale results are dropped.
        int version = ++requestVersion;
        var dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        var root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(20));
        var rootBackground = new GradientDrawable();
        rootBackground.setColor(theme.background());
        rootBackground.setCornerRadius(dp(16));
        rootBackground.setStroke(dp(1), theme.border());
        root.setBackground(rootBackground);

        var titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(titleRow);
        var word = text(request.selectedText(), 22, theme.foreground(), true);
        // Caps the word's width so the icons still fit; at 1080px wide and density 2.625, dp(215)
        // is 564, giving 516px, while very narrow screens fall back to dp(84).
        word.setMaxWidth(Math.max(
                dp(84),
                context.getResources().getDisplayMetrics().widthPixels - dp(215)
        ));
        word.setMaxLines(2);
        titleRow.addView(word, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        var wordSpeechAction = new ImageView(context);
        wordSpeechAction.setImageResource(R.drawable.ic_wordbook_sound);
        wordSpeechAction.setImageTintList(ColorStateList.valueOf(theme.accent()));
        wordSpeechAction.setContentDescription(
                WordbookStrings.get(language, WordbookStrings.Key.SPEAK_WORD)
        );
        wordSpeechAction.setPadding(dp(9), dp(9), dp(9), dp(9));
        TapFeedback.onClick(wordSpeechAction, unused -> {
            // Taps reaching a dialog that is no longer current or visible are ignored, so nothing
            // is spoken after close.
            if (this.dialog == dialog && dialog.isShowing()) {
                pronunciation.speak(request.selectedText(), request.sourceLanguage());
            }
        });
        titleRow.addView(wordSpeechAction, new LinearLayout.LayoutParams(dp(40), dp(42)));
        // The weighted spacer takes the leftover width, pushing the bookmark and close buttons to
        // the right edge.
        var titleSpacer = new View(context);
        titleRow.addView(titleSpacer, new LinearLayout.LayoutParams(
                0,
                dp(1),
                1
        ));
        var bookmark = new ImageView(context);
        bookmarkAction = bookmark;
        bookmark.setImageResource(R.drawable.ic_wordbook_bookmark_add);
        bookmark.setImageTintList(ColorStateList.valueOf(theme.muted()));
        bookmark.setPadding(dp(12), dp(10), dp(12), dp(10));
        bookmark.setContentDescription(WordbookStrings.get(language, WordbookStrings.Key.WORDS));
        // Hidden until the lookup returns a meaning that can be saved.
        bookmark.setVisibility(View.GONE);
        bookmark.setClickable(true);
        bookmark.setFocusable(true);
        // Single-element arrays give the click and worker lambdas mutable per-dialog state: the
        // loaded meaning, the saved favorite id (empty means not saved) and a busy flag.
        var loadedMeaning = new AndroidWordSenseClient.Meaning[1];
        var savedFavoriteId = new String[]{""};
        var bookmarkBusy = new boolean[1];
        TapFeedback.onClick(bookmark, unused -> {
            // Taps are ignored before a meaning has loaded and while a save, delete or status
            // request is in flight, preventing duplicate requests.
            if (this.dialog != dialog || !dialog.isShowing()
                    || loadedMeaning[0] == null || bookmarkBusy[0]) {
                return;
            }
            bookmarkBusy[0] = true;
            bookmark.setAlpha(.45F);
            // The id is copied now so the worker decides between delete and save from the state at
            // tap time.
            var favoriteIdSnapshot = savedFavoriteId[0];
            worker.execute(() -> {
                AndroidWordbookClient.Favorite saved = null;
                String resultMessage;
                try {
                    var token = accountBearer.get();
                    // Without an account token no network call is made and only the sign-in
                    // message is shown.
                    if (token == null || token.isBlank()) {
                        resultMessage = WordbookStrings.get(language, WordbookStrings.Key.SIGN_IN);
                    } else if (!favoriteIdSnapshot.isBlank()) {
                        wordbook.delete(token, favoriteIdSnapshot);
                        resultMessage = WordbookStrings.get(
                                language,
                                WordbookStrings.Key.REMOVED
                        );
                    } else {
                        // Saving returns the created favorite, whose id later lets the next tap
                        // delete it.
                        saved = wordbook.save(token, request, loadedMeaning[0]);
                        resultMessage = WordbookStrings.get(language, WordbookStrings.Key.SAVED);
                    }
                } catch (Exception error) {
                    resultMessage = WordbookStrings.get(language, WordbookStrings.Key.ERROR);
                }
                var result = saved;
                var message = resultMessage;
                main.post(() -> {
                    // A stale result returns before clearing the busy flag; that dialog is already
                    // gone, so its bookmark is never used again.
                    if (version != requestVersion || this.dialog != dialog || !dialog.isShowing()) {
                        return;
                    }
                    bookmarkBusy[0] = false;
                    bookmark.setAlpha(1F);
                    // The outcome is recovered by comparing the message with the saved and removed
                    // strings; sign-in and error messages leave the id as it was.
                    if (message.equals(WordbookStrings.get(language, WordbookStrings.Key.SAVED))) {
                        savedFavoriteId[0] = result.id();
                    } else if (message.equals(WordbookStrings.get(
                            language,
                            WordbookStrings.Key.REMOVED
                    ))) {
                        savedFavoriteId[0] = "";
                    }
                    updateBookmarkIcon(
                            bookmark,
                            theme,
                            !savedFavoriteId[0].isBlank()
                    );
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                });
            });
        });
        titleRow.addView(bookmark, new LinearLayout.LayoutParams(dp(46), dp(45)));
        // The close glyph is a plain TextView rather than an icon resource.
        var close = text("×", 27, theme.muted(), false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(AndroidWordSenseStrings.get(
                language,
                5
        ));
        // Calls the dialog's own dismiss, so cleanup happens in the dismiss listener below.
        TapFeedback.onClick(close, unused -> dialog.dismiss());
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(35), dp(45)));

        // Starts empty because the text is set after the highlight spans are applied.
        var sentence = capsuleText(
                "",
                15,
                theme.foreground(),
                false
        );
        sentence.setPadding(dp(4), dp(10), dp(4), dp(4));
        var highlightedSentence = new SpannableString(request.sentence());
        // Highlights only a non-empty range inside the sentence: with length 20, offsets 4 to 9
        // mark characters 4 to 8, while an end of 25 or equal offsets show the sentence unmarked.
        if (request.startOffset() >= 0
                && request.endOffset() > request.startOffset()
                && request.endOffset() <= highlightedSentence.length()) {
            highlightedSentence.setSpan(
                    new WordSenseCapsuleSpan(capsuleStyle),
                    request.startOffset(),
                    request.endOffset(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            highlightedSentence.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    request.startOffset(),
                    request.endOffset(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        sentence.setText(highlightedSentence);
        var sentenceRow = new LinearLayout(context);
        sentenceRow.setGravity(Gravity.TOP);
        var speaker = new ImageView(context);
        speaker.setImageResource(R.drawable.ic_wordbook_sound);
        speaker.setImageTintList(ColorStateList.valueOf(theme.accent()));
        speaker.setPadding(dp(7), dp(7), dp(7), dp(7));
        speaker.setContentDescription(WordbookStrings.get(language, WordbookStrings.Key.SPEAK_SENTENCE));
        TapFeedback.onClick(speaker, unused -> {
            if (this.dialog == dialog && dialog.isShowing()) {
                pronunciation.speak(request.sentence(), request.sourceLanguage());
            }
        });
        sentenceRow.addView(sentence, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));
        sentenceRow.addView(speaker, new LinearLayout.LayoutParams(
                dp(36),
                dp(38)
        ));
        root.addView(sentenceRow);
        // The translation line is added only when a non-blank translation was supplied.
        if (request.sentenceTranslation() != null && !request.sentenceTranslation().isBlank()) {
            var translation = text(
                    request.sentenceTranslation(),
                    13,
                    theme.muted(),
                    false
            );
            translation.setPadding(0, 0, 0, dp(9));
            root.addView(translation);
        }

        var meaningLabel = text(
                AndroidWordSenseStrings.get(
                        language,
                        1
                ),
                14,
                theme.accent(),
                true
        );
        meaningLabel.setPadding(0, dp(12), 0, dp(8));
        root.addView(meaningLabel);
        // Holds placeholder text until the lookup posts either the rendered explanation or an
        // error message.
        var explanation = capsuleText(
                AndroidWordSenseStrings.get(
                        language,
                        2
                ),
                15,
                theme.foreground(),
                false
        );
        explanation.setPadding(dp(4), 0, dp(4), 0);
        explanation.setLineSpacing(dp(3), 1);
        root.addView(explanation);
        // Wrapping the whole layout in a ScrollView lets long explanations scroll inside the
        // dialog instead of overflowing the screen.
        var scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setPadding(0, 0, 0, 0);
        scroll.addView(root);
        dialog.setContentView(scroll);
        // The identity checks stop a late dismissal of an older dialog from clearing fields, the
        // version or the speech that now belong to a newer one. dismiss() nulls the field before
        // dismissing, so this path mostly applies to the close button and back/outside cancels.
        dialog.setOnDismissListener(ignored -> {
            // Cleared only if the field still points at this dialog's bookmark, so closing an old
            // dialog does not unset a newer one's view.
            if (bookmarkAction == bookmark) bookmarkAction = null;
            if (this.dialog != dialog) return;
            this.dialog = null;
            // Bumping the version here makes pending lookup, status and bookmark callbacks for
            // this dialog return early.
            requestVersion++;
            pronunciation.stop();
        });
        // Assigned before show() so identity checks in listeners and callbacks already see this
        // dialog as current.
        this.dialog = dialog;
        dialog.show();
        // Window sizing is applied after show(), and getWindow() may be null, so it is guarded.
        var window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the smaller of 440dp and the screen minus a 32dp margin; at 1080px and
            // density 2.625 that is min(1155, 996), so 996px.
            window.setLayout(
                    Math.min(dp(440), context.getResources().getDisplayMetrics().widthPixels - dp(32)),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(.45F);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // The lookup runs on the worker; its outcome is reduced to a meaning or an error string
        // before returning to the main thread.
        worker.execute(() -> {
            AndroidWordSenseClient.Meaning result = null;
            String error = null;
            try {
                result = client.lookup(request, bearer.get());
            } catch (AndroidWordSenseClient.LookupException lookupError) {
                // A 429 status whose code contains DAILY_QUOTA gets its own message; every other
                // lookup failure, including unexpected exceptions, gets the general one.
                error = lookupError.status == 429
                        && lookupError.code.contains("DAILY_QUOTA")
                        ? AndroidWordSenseStrings.get(
                        language,
                        4
                )
                        : AndroidWordSenseStrings.get(
                        language,
                        3
                );
            } catch (Exception lookupError) {
                error = AndroidWordSenseStrings.get(
                        language,
                        3
                );
            }
            var meaning = result;
            var errorText = error;
            main.post(() -> {
                if (version != requestVersion
                        || this.dialog != dialog
                        || !dialog.isShowing()) {
                    return;
                }
                // A successful result is rendered from its markdown; otherwise the error text
                // replaces the placeholder.
                explanation.setText(meaning != null
                        ? renderMarkdown(meaning.explanation(), capsuleStyle)
                        : errorText);
                // The bookmark appears only for a meaning flagged eligible with non-blank favorite
                // key and meaning reference, which the save and status calls rely on.
                if (meaning != null && meaning.favoriteEligible()
                        && !meaning.favoriteKey().isBlank()
                        && !meaning.meaningRef().isBlank()) {
                    loadedMeaning[0] = meaning;
                    bookmark.setVisibility(View.VISIBLE);
                    // Marked busy while the status loads so a tap cannot save something that may
                    // already be saved.
                    bookmarkBusy[0] = true;
                    bookmark.setAlpha(.45F);
                    worker.execute(() -> {
                        AndroidWordbookClient.Status status = null;
                        try {
                            var token = accountBearer.get();
                            // With no token, or if the call throws, status stays null and the
                            // bookmark shows as unsaved but usable.
                            if (token != null && !token.isBlank()) {
                                status = wordbook.status(
                                        token,
                                        meaning.favoriteKey()
                                );
                            }
                        } catch (Exception ignored) {
                        }
                        var loadedStatus = status;
                        main.post(() -> {
                            if (version != requestVersion
                                    || this.dialog != dialog
                                    || !dialog.isShowing()) {
                                return;
                            }
                            // Only a favorited status records an id; otherwise the empty id keeps
                            // the next tap on the save path.
                            if (loadedStatus != null && loadedStatus.favorited()) {
                                savedFavoriteId[0] = loadedStatus.favoriteId();
                            }
                            bookmarkBusy[0] = false;
                            bookmark.setAlpha(1F);
                            updateBookmarkIcon(
                                    bookmark,
                                    theme,
                                    !savedFavoriteId[0].isBlank()
                            );
                        });
                    });
                }
            });
        });
    }

    /**
     * Shows the check icon in the accent colour when saved, or the add icon in the muted colour
     * when not.
     */
    private void updateBookmarkIcon(
            ImageView bookmark,
            ReaderSurfaceTheme theme,
            boolean saved
    ) {
        bookmark.setImageResource(saved
                ? R.drawable.ic_wordbook_bookmark_check
                : R.drawable.ic_wordbook_bookmark_add);
        bookmark.setImageTintList(ColorStateList.valueOf(
                saved ? theme.accent() : theme.muted()
        ));
    }

    /**
     * Turns simple markdown into styled text: strips carriage returns, removes one to four leading
     * # plus spaces on each line (five # are kept), turns leading "- " or "* " into a bullet, then
     * makes each paired ** run bold and capsule-styled, so "**run** fast" becomes "run fast" with
     * spans on 0 to 3.
     */
    public static CharSequence renderMarkdown(
            String value,
            WordSenseCapsuleStyle capsuleStyle
    ) {
        var source = value.replace("\r", "")
                .replaceAll("(?m)^#{1,4} +", "")
                .replaceAll("(?m)^[-*] +", "• ");
        var output = new SpannableStringBuilder();
        int cursor = 0;
        while (cursor < source.length()) {
            int start = source.indexOf("**", cursor);
            // With no opening marker left, the rest is copied as is.
            if (start < 0) {
                output.append(source.substring(cursor));
                break;
            }
            int end = source.indexOf("**", start + 2);
            // An unmatched opening marker is kept literally, so "a **b" is output unchanged.
            if (end < 0) {
                output.append(source.substring(cursor));
                break;
            }
            output.append(source.substring(cursor, start));
            int spanStart = output.length();
            output.append(source.substring(start + 2, end));
            output.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    spanStart,
                    output.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            output.setSpan(
                    new WordSenseCapsuleSpan(capsuleStyle),
                    spanStart,
                    output.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // Moves past the closing marker so the next search starts after this pair.
            cursor = end + 2;
        }
        return output;
    }

    /**
     * Bumps the version even with no dialog so any in-flight callbacks are dropped; the field is
     * nulled before dismissing so the listener's identity check skips its own cleanup.
     */
    public void dismiss() {
        requestVersion++;
        var previous = dialog;
        if (previous != null) {
            dialog = null;
            previous.dismiss();
        }
        // Speech is stopped even when no dialog was open.
        pronunciation.stop();
    }

    /**
     * show() must not be called after this, because the shut-down pool rejects new tasks;
     * shutdownNow also interrupts running lookups.
     */
    public void dispose() {
        dismiss();
        if (ownsPronunciation) {
            pronunciation.close();
        }
        worker.shutdownNow();
    }

    private TextView text(CharSequence value, int sp, int color, boolean bold) {
        var view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Same setup as text() but on a WordSenseCapsuleTextView, used for the sentence and
     * explanation that carry WordSenseCapsuleSpan ranges.
     */
    private TextView capsuleText(
            CharSequence value,
            int sp,
            int color,
            boolean bold
    ) {
        TextView view = new WordSenseCapsuleTextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Converts density-independent units to rounded pixels; at density 2.625, dp(16) is 42.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
