/*
 * Shows the user's saved words as a full-screen overlay of cards on top of a root layout. Pages
 * come from a wordbook client on one background thread, and the results are applied on the main
 * thread. open resets the session state, builds the header, scroller and status line, and then
 * requests the first page. Scrolling near the bottom, or a page too short to scroll, pulls the
 * next page by cursor. render rebuilds every card from the favorites list: one card is active,
 * with speaker buttons, a translation and a collapsible rendered explanation, while manage mode
 * replaces it with checkboxes and a confirmed bulk delete. A generation counter, bumped on open,
 * close and dispose, makes late background results drop.
 */
package com.melvenix.android.word;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvenix.android.R;
import com.melvenix.android.appearance.ReaderSurfaceTheme;
import com.melvenix.android.appearance.ReaderThemeStore;
import com.melvenix.android.shared.AndroidLanguageOptions;
import com.melvenix.android.shared.TapFeedback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Full-screen native wordbook with context, rendered explanations, and playback.
 */
public final class AndroidWordbookView {
    private final Activity activity;
    private final FrameLayout root;
    /**
     * Read on the worker thread at each load and delete; a load treats null or blank as signed
     * out, while a delete skips the network only on null.
     */
    private final Supplier<String> accountBearer;
    private final Runnable onExit;
    private final SpeechPlayback speech;
    private final AndroidWordbookClient client = new AndroidWordbookClient();
    /**
     * One thread, so loads and deletes run one at a time in submit order; the daemon flag keeps it
     * from holding the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "Y2Wordbook");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Background results are posted here, so the list, flags and views are only touched on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pages appended in arrival order, de-duplicated by id; mutated only from main-thread
     * callbacks.
     */
    private final List<AndroidWordbookClient.Favorite> favorites = new ArrayList<>();
    /**
     * Insertion order is kept, and deletes are sent in the order the words were checked.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();

    private FrameLayout overlay;
    private TextView title;
    private TextView manageButton;
    private ImageView deleteButton;
    private LinearLayout cards;
    private ScrollView scroller;
    private TextView state;
    private ProgressBar spinner;
    private ReaderSurfaceTheme theme;
    private String locale;
    /**
     * Next-page token; blank before the first page and after the last, so the scroll listener only
     * pages once a non-blank cursor has arrived.
     */
    private String cursor = "";
    private String activeId = "";
    private boolean loading;
    /**
     * Set after a failed page so scrolling stops retrying on its own; only a tap on the status
     * line clears it.
     */
    private boolean pageLoadFailed;
    private boolean detailCollapsed = true;
    private boolean manageMode;
    private boolean deleting;
    /**
     * Each background job captures this value, and a mismatch on return means the overlay was
     * closed or reopened since.
     */
    private int generation;
    /**
     * Kept so render can show the same failure text again after a rebuild.
     */
    private WordbookStrings.Key lastLoadError = WordbookStrings.Key.ERROR;

    public AndroidWordbookView(
            Activity activity,
            FrameLayout root,
            Supplier<String> accountBearer,
            Runnable onExit,
            SpeechPlayback speech) {
        this.activity = activity;
        this.root = root;
        this.accountBearer = accountBearer;
        this.onExit = onExit;
        this.speech = Objects.requireNonNull(speech);
    }

    public boolean isOpen() {
        // A non-null overlay is the only open flag, and most methods bail out on it.
        return overlay != null;
    }

    public void open() {
        if (isOpen()) {
            return;
        }
        locale = new AndroidLanguageOptions(activity).uiLanguage();
        theme = new ReaderThemeStore(activity).read();
        // Invalidates any job still running from an earlier session before the lists are reset.
        generation += 1;
        favorites.clear();
        cursor = "";
        activeId = "";
        detailCollapsed = true;
        pageLoadFailed = false;
        lastLoadError = WordbookStrings.Key.ERROR;
        manageMode = false;
        deleting = false;
        selectedIds.clear();

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(theme.background());
        // A clickable, focusable overlay takes the touches so views under it in root don't receive
        // them.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        overlay.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(16), dp(8), dp(8), dp(8));
        title = text(WordbookStrings.get(locale, WordbookStrings.Key.WORDS), 19, theme.foreground(), true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1f));
        deleteButton = icon(
                R.drawable.ic_wordbook_trash,
                theme.accent(),
                WordbookStrings.Key.DELETE);
        // Hidden until updateHeader sees manage mode with at least one selection.
        deleteButton.setVisibility(View.GONE);
        TapFeedback.onClick(deleteButton, v -> confirmBulkDelete());
        bar.addView(deleteButton, new LinearLayout.LayoutParams(dp(42), dp(46)));
        manageButton = text(
                WordbookStrings.get(locale, WordbookStrings.Key.MANAGE),
                13,
                theme.accent(),
                true);
        manageButton.setGravity(Gravity.CENTER);
        manageButton.setClickable(true);
        manageButton.setFocusable(true);
        TapFeedback.onClick(manageButton, v -> setManageMode(!manageMode));
        bar.addView(manageButton, new LinearLayout.LayoutParams(dp(70), dp(46)));
        ImageView close = icon(R.drawable.ic_settings_back, theme.foreground(), WordbookStrings.Key.CLOSE);
        TapFeedback.onClick(close, v -> onExit.run());
        bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        page.addView(bar, new LinearLayout.LayoutParams(-1, dp(68)));
        View separator = new View(activity);
        separator.setBackgroundColor(theme.border());
        page.addView(separator, new LinearLayout.LayoutParams(-1, dp(1)));

        scroller = new ScrollView(activity);
        scroller.setFillViewport(true);
        scroller.setVerticalScrollBarEnabled(false);
        cards = new LinearLayout(activity);
        cards.setOrientation(LinearLayout.VERTICAL);
        cards.setPadding(dp(15), dp(14), dp(15), dp(24));
        scroller.addView(cards, new FrameLayout.LayoutParams(-1, -2));
        // Remaining distance = content height − scroll y − viewport height; with cards 3000px,
        // viewport 1200px and y 1600, 200px is left, under dp(300) (600px at density 2), so the
        // next page loads.
        scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            if (!cursor.isBlank()
                    && !loading
                    && !pageLoadFailed
                    && cards.getHeight() - y - scroller.getHeight() < dp(300)) {
                loadMore();
            }
        });
        // Zero height with weight 1 lets the list fill the space between the header and the status
        // line and spinner.
        page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));

        spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(theme.accent()));
        state = text("", 13, theme.muted(), false);
        state.setGravity(Gravity.CENTER);
        state.setPadding(dp(12), dp(12), dp(12), dp(12));
        page.addView(state, new LinearLayout.LayoutParams(-1, -2));
        page.addView(spinner, new LinearLayout.LayoutParams(-1, dp(28)));

        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // Raised above root's other children so the wordbook covers them.
        overlay.bringToFront();
        updateHeader();
        // The cursor is blank here, so the first page is requested.
        loadMore();
    }

    public void close() {
        if (!isOpen()) {
            return;
        }
        // Stops speech and bumps generation so a pending load or delete lands on nothing; cursor
        // and activeId are reset by the next open.
        speech.stop();
        generation += 1;
        root.removeView(overlay);
        overlay = null;
        loading = false;
        pageLoadFailed = false;
        deleting = false;
        selectedIds.clear();
        manageMode = false;
        favorites.clear();
    }

    public void dispose() {
        speech.stop();
        if (isOpen()) {
            generation += 1;
            root.removeView(overlay);
            overlay = null;
        }
        // shutdownNow interrupts running jobs and refuses new ones, so a later loadMore or delete
        // submission on this instance would be rejected.
        worker.shutdownNow();
    }

    private void loadMore() {
        if (!isOpen() || loading) {
            return;
        }
        // Cursor and generation are snapshotted so the result can be matched to this request.
        String requestedCursor = cursor;
        int requestedGeneration = generation;
        loading = true;
        pageLoadFailed = false;
        spinner.setVisibility(View.VISIBLE);
        // The loading text appears only while the list is empty; later pages show just the
        // spinner.
        state.setText(favorites.isEmpty()
                ? WordbookStrings.get(locale, WordbookStrings.Key.LOADING)
                : "");
        worker.execute(() -> {
            AndroidWordbookClient.Page result = null;
            WordbookStrings.Key errorKey = WordbookStrings.Key.ERROR;
            try {
                String bearer = accountBearer.get();
                // No credential means a sign-in prompt, without any network call.
                if (bearer == null || bearer.isBlank()) {
                    errorKey = WordbookStrings.Key.SIGN_IN;
                } else {
                    result = client.list(bearer, requestedCursor);
                }
            } catch (AndroidWordbookClient.ApiException error) {
                // 401 and 403 map to the sign-in prompt; other statuses and any other exception
                // keep the generic ERROR key.
                if (error.status == 401 || error.status == 403) {
                    errorKey = WordbookStrings.Key.SIGN_IN;
                }
            } catch (Exception ignored) {
                // Network/auth failures collapse to one retryable wordbook error.
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            AndroidWordbookClient.Page loaded = result;
            WordbookStrings.Key loadFailure = errorKey;
            main.post(() -> {
                if (requestedGeneration != generation || !isOpen()) {
                    return;
                }
                loading = false;
                spinner.setVisibility(View.GONE);
                // On failure, an empty list shows the specific error and a non-empty one shows the
                // load-more error; the status line becomes a tap-to-retry button.
                if (loaded == null) {
                    pageLoadFailed = true;
                    lastLoadError = loadFailure;
                    state.setText(WordbookStrings.get(
                            locale,
                            favorites.isEmpty()
                                    ? lastLoadError
                                    : WordbookStrings.Key.LOAD_MORE_ERROR));
                    state.setOnClickListener(view -> {
                        pageLoadFailed = false;
                        loadMore();
                    });
                    state.setClickable(true);
                    return;
                }
                state.setClickable(false);
                // Skips ids already held, so a page that overlaps an earlier one adds nothing
                // twice; each check is a linear scan of favorites.
                for (AndroidWordbookClient.Favorite favorite : loaded.items()) {
                    if (favorites.stream().noneMatch(existing -> existing.id().equals(favorite.id()))) {
                        favorites.add(favorite);
                    }
                }
                cursor = loaded.nextCursor();
                // The first word becomes the open card only when none is chosen yet.
                if (activeId.isBlank() && !favorites.isEmpty()) {
                    activeId = favorites.get(0).id();
                }
                render();
                // A page too short to scroll never fires the scroll listener, so the next page is
                // chained after layout until the list overflows or the cursor runs out.
                if (!cursor.isBlank() && !scroller.canScrollVertically(1)) {
                    scroller.post(this::loadMore);
                }
            });
        });
    }

    private void render() {
        // Rebuilding children changes the content height, so the scroll position is saved and
        // restored after layout.
        int previousScroll = scroller.getScrollY();
        cards.removeAllViews();
        // Failure text wins over the empty text; the status line is blank when words are shown
        // without error.
        state.setText(pageLoadFailed
                ? WordbookStrings.get(locale, favorites.isEmpty()
                        ? lastLoadError : WordbookStrings.Key.LOAD_MORE_ERROR)
                : favorites.isEmpty()
                        ? WordbookStrings.get(locale, WordbookStrings.Key.EMPTY)
                        : "");
        for (AndroidWordbookClient.Favorite item : favorites) {
            addCard(item);
        }
        updateHeader();
        // Posted so the new children are measured first; scrollTo then lands within the new
        // content.
        scroller.post(() -> {
            if (isOpen()) {
                scroller.scrollTo(0, previousScroll);
            }
        });
    }

    private void addCard(AndroidWordbookClient.Favorite item) {
        // The open card exists only outside manage mode, and selection shows only inside it, so
        // the accent border means one or the other.
        boolean active = !manageMode && item.id().equals(activeId);
        boolean selected = manageMode && selectedIds.contains(item.id());
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(active ? 18 : 14), dp(13), dp(active ? 18 : 14), dp(13));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(theme.field());
        shape.setCornerRadius(dp(active ? 18 : 12));
        shape.setStroke(
                dp(active || selected ? 2 : 1),
                active || selected ? theme.accent() : theme.border());
        card.setBackground(shape);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        cardLp.bottomMargin = dp(11);
        cards.addView(card, cardLp);

        LinearLayout wordRow = new LinearLayout(activity);
        wordRow.setGravity(Gravity.CENTER_VERTICAL);
        if (manageMode) {
            CheckBox check = new CheckBox(activity);
            check.setButtonTintList(ColorStateList.valueOf(theme.accent()));
            check.setChecked(selected);
            check.setContentDescription(item.word());
            // Each change toggles the id and rebuilds every card through toggleSelected.
            check.setOnCheckedChangeListener((view, checked) -> toggleSelected(item.id()));
            wordRow.addView(check, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        TextView word = text(item.word(), active ? 19 : 17, theme.foreground(), true);
        word.setMaxLines(2);
        if (active) {
            // Leaves room for the speaker and collapse icons, with dp(96) as a floor; a 1080px
            // screen at density 3 gives 1080 − 540 = 540px.
            word.setMaxWidth(Math.max(
                    dp(96),
                    activity.getResources().getDisplayMetrics().widthPixels - dp(180)));
            wordRow.addView(word, new LinearLayout.LayoutParams(-2, -2));
        } else {
            wordRow.addView(word, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        if (active) {
            ImageView sound = icon(
                    R.drawable.ic_wordbook_sound,
                    theme.accent(),
                    WordbookStrings.Key.SPEAK_WORD);
            TapFeedback.onClick(sound, v -> speech.speak(item.word(), item.sourceLanguage()));
            wordRow.addView(sound, new LinearLayout.LayoutParams(dp(42), dp(42)));
            View spacer = new View(activity);
            // A weighted spacer pushes the collapse icon to the right end of the row.
            wordRow.addView(spacer, new LinearLayout.LayoutParams(0, dp(1), 1f));
            ImageView collapse = icon(
                    detailCollapsed ? R.drawable.ic_wordbook_expand : R.drawable.ic_wordbook_collapse,
                    theme.accent(),
                    detailCollapsed ? WordbookStrings.Key.EXPAND : WordbookStrings.Key.COLLAPSE);
            TapFeedback.onClick(collapse, v -> {
                detailCollapsed = !detailCollapsed;
                render();
            });
            wordRow.addView(collapse, new LinearLayout.LayoutParams(dp(42), dp(42)));
        }
        card.addView(wordRow, new LinearLayout.LayoutParams(-1, -2));

        // Sentence capsule and its speaker share one top-aligned row.
        LinearLayout sentenceRow = new LinearLayout(activity);
        sentenceRow.setGravity(Gravity.TOP);
        TextView sentence = new WordSenseCapsuleTextView(activity);
        sentence.setTextSize(14);
        sentence.setTextColor(theme.foreground());
        sentence.setPadding(dp(4), dp(5), dp(4), dp(2));
        SpannableString sentenceText = new SpannableString(item.sentence());
        // Spans are applied only when the item reports its range as valid; setSpan throws on
        // offsets outside the text.
        if (item.hasValidSelectionRange()) {
            sentenceText.setSpan(
                    new WordSenseCapsuleSpan(WordSenseCapsuleStyle.forTheme(theme)),
                    item.startOffset(),
                    item.endOffset(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sentenceText.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    item.startOffset(),
                    item.endOffset(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        sentence.setText(sentenceText);
        // Closed cards clamp the sentence to two lines; the open card shows it in full.
        if (!active) {
            sentence.setMaxLines(2);
        }
        sentenceRow.addView(sentence, new LinearLayout.LayoutParams(0, -2, 1f));
        if (active) {
            // Only the open detail card exposes the sentence action.
            ImageView sound = icon(
                    R.drawable.ic_wordbook_sound,
                    theme.accent(),
                    WordbookStrings.Key.SPEAK_SENTENCE);
            TapFeedback.onClick(sound, v -> speech.speak(item.sentence(), item.sourceLanguage()));
            sentenceRow.addView(sound, new LinearLayout.LayoutParams(dp(36), dp(36)));
        }
        card.addView(sentenceRow);
        // Closed cards stop here with no translation or explanation; a tap toggles selection in
        // manage mode or opens this card otherwise.
        if (!active) {
            if (manageMode) {
                TapFeedback.onClick(card, v -> toggleSelected(item.id()));
            } else {
                TapFeedback.onClick(card, v -> {
                    activeId = item.id();
                    render();
                });
            }
            return;
        }
        if (!item.translation().isBlank()) {
            TextView translation = text(item.translation(), 13, theme.muted(), false);
            translation.setPadding(0, 0, 0, dp(4));
            card.addView(translation);
        }

        // The explanation shows only on the expanded open card, rendered from markdown with the
        // theme's capsule style.
        if (!detailCollapsed && !item.explanation().isBlank()) {
            View divider = new View(activity);
            divider.setBackgroundColor(theme.border());
            LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(-1, dp(1));
            dividerLp.topMargin = dp(12);
            dividerLp.bottomMargin = dp(12);
            card.addView(divider, dividerLp);
            TextView explanation = new WordSenseCapsuleTextView(activity);
            explanation.setTextSize(15);
            explanation.setTextColor(theme.foreground());
            explanation.setPadding(dp(4), dp(2), dp(4), dp(2));
            explanation.setText(AndroidWordSenseDialog.renderMarkdown(
                    item.explanation(), WordSenseCapsuleStyle.forTheme(theme)));
            explanation.setLineSpacing(dp(4), 1f);
            card.addView(explanation);
        }
    }

    private void setManageMode(boolean enabled) {
        // Ignored during a delete; both entering and leaving clear the selection, and speech
        // stops.
        if (deleting || !isOpen()) {
            return;
        }
        manageMode = enabled;
        selectedIds.clear();
        speech.stop();
        render();
    }

    private void toggleSelected(String id) {
        if (!manageMode || deleting) {
            return;
        }
        // add returns false for an id already present, which turns the call into a removal.
        if (!selectedIds.add(id)) {
            selectedIds.remove(id);
        }
        render();
    }

    private void updateHeader() {
        if (!isOpen()) {
            return;
        }
        // In manage mode the title appends the selection count, as WORDS · SELECTED 3, using the
        // localized strings.
        title.setText(manageMode
                ? WordbookStrings.get(locale, WordbookStrings.Key.WORDS)
                        + " · "
                        + WordbookStrings.get(locale, WordbookStrings.Key.SELECTED)
                        + " "
                        + selectedIds.size()
                : WordbookStrings.get(locale, WordbookStrings.Key.WORDS));
        manageButton.setText(WordbookStrings.get(
                locale,
                manageMode ? WordbookStrings.Key.DONE : WordbookStrings.Key.MANAGE));
        // Both header actions are dimmed and disabled while a delete is in flight.
        manageButton.setEnabled(!deleting);
        manageButton.setAlpha(deleting ? 0.5f : 1f);
        boolean visible = manageMode && !selectedIds.isEmpty();
        deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        deleteButton.setEnabled(!deleting);
        deleteButton.setAlpha(deleting ? 0.5f : 1f);
        deleteButton.setContentDescription(WordbookStrings.get(
                locale, WordbookStrings.Key.DELETE) + " (" + selectedIds.size() + ")");
    }

    private void confirmBulkDelete() {
        if (!manageMode || selectedIds.isEmpty() || deleting || !isOpen()) {
            return;
        }
        // Only the positive button calls deleteSelected, which checks its guards again because
        // state may change while the dialog is up.
        new AlertDialog.Builder(activity)
                .setTitle(WordbookStrings.get(locale, WordbookStrings.Key.DELETE_CONFIRM))
                .setMessage(WordbookStrings.get(locale, WordbookStrings.Key.SELECTED)
                        + " " + selectedIds.size())
                .setNegativeButton(WordbookStrings.get(locale, WordbookStrings.Key.CANCEL), null)
                .setPositiveButton(WordbookStrings.get(locale, WordbookStrings.Key.DELETE),
                        (dialog, which) -> deleteSelected())
                .show();
    }

    private void deleteSelected() {
        if (!manageMode || selectedIds.isEmpty() || deleting || !isOpen()) {
            return;
        }
        // The selection is snapshotted so the worker never reads the main-thread set.
        List<String> ids = List.copyOf(selectedIds);
        deleting = true;
        updateHeader();
        int requestedGeneration = generation;
        worker.execute(() -> {
            Set<String> deleted = new LinkedHashSet<>();
            try {
                String bearer = accountBearer.get();
                // A null bearer skips every request, leaving the set empty, which later shows
                // ERROR.
                if (bearer != null) {
                    // One request per id so partial failures can be reported.
                    for (String id : ids) {
                        try {
                            client.delete(bearer, id);
                            deleted.add(id);
                        } catch (Exception ignored) {
                            // Continue deleting others.
                        }
                    }
                }
            } catch (Exception ignored) {
                // Authentication failures are represented by the empty result.
            }
            main.post(() -> {
                if (requestedGeneration != generation || !isOpen()) {
                    return;
                }
                deleting = false;
                // Failed ids stay selected, so manage mode stays on and the user can retry them.
                selectedIds.removeAll(deleted);
                favorites.removeIf(item -> deleted.contains(item.id()));
                // If the open word was removed, the first remaining word becomes active,
                // collapsed, or none if the list is now empty.
                if (deleted.contains(activeId)) {
                    activeId = favorites.isEmpty() ? "" : favorites.get(0).id();
                    detailCollapsed = true;
                }
                if (selectedIds.isEmpty()) {
                    manageMode = false;
                }
                render();
                // All deleted gives REMOVED, none gives ERROR, and anything between gives
                // PARTIAL_DELETE; 2 of 3 gives the partial message.
                WordbookStrings.Key message = deleted.size() == ids.size()
                        ? WordbookStrings.Key.REMOVED
                        : deleted.isEmpty()
                                ? WordbookStrings.Key.ERROR
                                : WordbookStrings.Key.PARTIAL_DELETE;
                Toast.makeText(activity, WordbookStrings.get(locale, message),
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Builds a tinted, padded, focusable icon button with a localized content description.
     */
    private ImageView icon(int drawable, int color, WordbookStrings.Key description) {
        ImageView view = new ImageView(activity);
        view.setImageResource(drawable);
        view.setImageTintList(ColorStateList.valueOf(color));
        view.setPadding(dp(10), dp(10), dp(10), dp(10));
        view.setContentDescription(WordbookStrings.get(locale, description));
        view.setFocusable(true);
        view.setClickable(true);
        return view;
    }

    /**
     * setTextSize with one argument takes scaled sp units.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        if (bold) {
            view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        }
        return view;
    }

    private int dp(float value) {
        // Scales by screen density and rounds; dp(16) at density 2.75 gives 44px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
