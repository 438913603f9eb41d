/*
 * Shows a caption document as a scrolling list of sentence rows, each with the original text above
 * an optional translation, and keeps the row for the current playback position highlighted and in
 * view. Content arrives through setDocument, setTranslatedPresentation and setTranslations, and
 * playback time arrives through updateClock. updateClock finds the active cue, rebinds the old and
 * new rows, and asks followCurrentPage whether to turn the page. bindRow stores a key built from
 * every input it draws as the row tag and skips rebinding when the key is unchanged. Most
 * refreshes are skipped while the view is hidden or a word-sense selection is in progress; idle
 * scrolling reports a reading anchor, and tapping a row seeks to that cue.
 */
package com.melvenix.android.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvenix.android.appearance.CaptionAppearancePalette;
import com.melvenix.android.appearance.CaptionFontScale;
import com.melvenix.android.appearance.CurrentWordEffectMode;
import com.melvenix.android.appearance.ReaderPaperDrawable;
import com.melvenix.android.appearance.ReaderSurfaceTheme;
import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionPresentationModel;
import com.melvenix.android.caption.IncrementalCaptionHighlightPolicy;
import com.melvenix.android.caption.ui.CurrentWordEffectSpan;
import com.melvenix.android.caption.ui.HighlightedWordTextView;
import com.melvenix.android.player.VideoPlaybackSnapshot;
import com.melvenix.android.shared.AndroidLanguageOptions;
import com.melvenix.android.shared.AndroidUiStrings;
import com.melvenix.android.shared.TapFeedback;
import com.melvenix.android.translation.TranslationProgressPolicy;
import com.melvenix.android.translation.TranslationSentenceKey;
import com.melvenix.android.translation.TranslationWindowPlanner;
import com.melvenix.android.word.AndroidWordSenseSelection;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Android View renderer for Article Reader list, active sentence, clocking, and seek behavior. */
public final class NativeArticleReaderView extends FrameLayout {
    /**
     * Holds one header spacer, one row per cue and one footer spacer, so a cue index is the list
     * position minus getHeaderViewsCount().
     */
    private final ListView list;
    private final TextView emptyState;
    /**
     * Spacer heights come from ArticleReaderPageSpacing for the current viewport height and are
     * updated whenever the list height changes.
     */
    private final View headSpace;
    private final View tailSpace;
    private final SentenceAdapter adapter;
    private ReaderSurfaceTheme theme = ReaderSurfaceTheme.DARK;
    private CaptionDocument document;
    private VideoPlaybackSnapshot playback;
    /**
     * Frame from the last updateClock call; it is drawn only on the active row, and only when its
     * text equals that cue's text.
     */
    private CaptionPresentationModel.SubtitleFrame currentFrame;
    /**
     * Always replaced through Map.copyOf, so the stored map is an immutable copy and rejects null
     * keys or values.
     */
    private Map<TranslationSentenceKey, String> translations = Map.of();
    private CaptionAppearancePalette palette = CaptionAppearancePalette.pluginDefaults();
    private String targetLanguage = "en";
    private Consumer<Long> onSeek = ignored -> {};
    private Consumer<Long> onReadingAnchor = ignored -> {};
    private AndroidWordSenseSelection wordSenseSelection;
    /**
     * Cue index last sent to onReadingAnchor; -1 makes the next idle scroll report even if it
     * lands on the same cue, and it is reset on show and on every new document.
     */
    private int lastReadingAnchor = -1;
    private boolean visibleToUser;
    /**
     * -1 while no cue is active, for example before playback starts or when the snapshot belongs
     * to a different video.
     */
    private int currentIndex = -1;
    private int fontScalePercent = 100;
    private boolean translationsVisible = true;
    private boolean translationHighlightEnabled = true;
    private CurrentWordEffectMode currentWordEffectMode = CurrentWordEffectMode.HIGHLIGHT;
    /**
     * True while a page-follow runnable is posted, so several requests in one frame collapse into
     * a single page check.
     */
    private boolean pendingCenter;
    private static final boolean SCROLL_DIAGNOSTICS = true;

    /**
     * Logs only while visible; playbackMs is -1 when no snapshot has arrived yet.
     */
    private void traceScroll(String event, String detail) {
        if (!visibleToUser) return;
        Log.i("Y2ArticleScroll", "t=" + SystemClock.elapsedRealtime()
                + " event=" + event
                + " cue=" + currentIndex
                + " playbackMs=" + (playback == null ? -1L : Math.round(playback.currentSeconds() * 1000.0))
                + " first=" + list.getFirstVisiblePosition()
                + " viewport=" + list.getHeight()
                + " " + detail);
    }

    public NativeArticleReaderView(Context context) {
        super(context);
        setBackgroundColor(theme.background());
        list = new ListView(context);
        list.setBackgroundColor(Color.TRANSPARENT);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollBarEnabled(true);
        list.setClipToPadding(false);
        // Turning off clipToPadding lets rows scroll through the side and edge padding instead of
        // being clipped at it.
        list.setPadding(dp(8), dp(5), dp(8), dp(5));
        addView(list, new LayoutParams(-1, -1));
        // The empty-state label is added after the list, so it draws on top of it; setDocument
        // hides it once a document with at least one cue arrives.
        emptyState = new TextView(context);
        emptyState.setText(AndroidUiStrings.get(
                new AndroidLanguageOptions(context).uiLanguage(), "loadingCaptions"));
        emptyState.setTextColor(0xff94a3b8);
        emptyState.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        emptyState.setGravity(Gravity.CENTER);
        emptyState.setClickable(false);
        emptyState.setVisibility(VISIBLE);
        addView(emptyState, new LayoutParams(-1, -1));
        headSpace = new View(context);
        tailSpace = new View(context);
        // Both spacers are added as non-selectable with no data, and they shift every adapter
        // position by the header count.
        list.addHeaderView(headSpace, null, false);
        list.addFooterView(tailSpace, null, false);
        adapter = new SentenceAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                traceScroll("scroll_state", "state=" + state);
                // Reports only when scrolling settles, while visible, and when there are cues to
                // map to.
                if (state != SCROLL_STATE_IDLE || !visibleToUser || document == null || document.cues().isEmpty()) return;
                // Takes the middle realized child as the reading position; with first visible
                // position 5, six children and one header, 5 + 3 - 1 gives cue 7, which is then
                // clamped to the valid cue range.
                int rowCenter = list.getFirstVisiblePosition() + list.getChildCount() / 2
                        - list.getHeaderViewsCount();
                int index = Math.max(0, Math.min(document.cues().size() - 1, rowCenter));
                // The same cue is reported once, until lastReadingAnchor is reset.
                if (lastReadingAnchor == index) return;
                lastReadingAnchor = index;
                onReadingAnchor.accept(document.cues().get(index).startMs());
            }

            @Override public void onScroll(AbsListView view, int first, int visible, int total) { }
        });
        // Header and footer positions map outside the cue range and are ignored, so only sentence
        // rows seek.
        list.setOnItemClickListener((parent, view, position, id) -> {
            int cueIndex = position - list.getHeaderViewsCount();
            if (document != null && cueIndex >= 0 && cueIndex < document.cues().size()) {
                TapFeedback.tap(view);
                onSeek.accept(document.cues().get(cueIndex).startMs());
            }
        });
        list.addOnLayoutChangeListener((container, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = bottom - top;
            // Layout passes that keep the height (width changes or plain relayouts) do not
            // recompute spacers or move the page.
            if (height == oldBottom - oldTop) return;
            ArticleReaderPageSpacing.Spacers spacers =
                    ArticleReaderPageSpacing.forViewport(height);
            setSpacerHeight(headSpace, spacers.leading());
            setSpacerHeight(tailSpace, spacers.trailing());
            traceScroll("viewport_resize", "oldHeight=" + (oldBottom - oldTop)
                    + " newHeight=" + height);
            // A new height can push the active row out of bounds, so the page check runs again.
            if (visibleToUser && currentIndex >= 0) followCurrentPage("viewport_resize");
        });
    }

    public void setTheme(ReaderSurfaceTheme theme) {
        if (theme == this.theme) return;
        this.theme = theme;
        // The paper theme draws a texture sized by screen density; every other theme uses a flat
        // color.
        if (theme == ReaderSurfaceTheme.PAPER) {
            setBackground(new ReaderPaperDrawable(
                    getResources().getDisplayMetrics().density, 0.0f));
        } else {
            setBackgroundColor(theme.background());
        }
        emptyState.setTextColor(theme.muted());
        // The theme id is part of each row key, so notifyDataSetChanged restyles every realized
        // row; the follow is posted so it runs after the new layout.
        if (visibleToUser) {
            adapter.notifyDataSetChanged();
            list.post(() -> followCurrentPage("theme"));
        }
    }

    /**
     * Changes only the empty-state text; row content does not depend on the UI language.
     */
    public void setUiLanguage(String language) {
        emptyState.setText(AndroidUiStrings.get(language, "loadingCaptions"));
    }

    /**
     * Both callbacks start as no-ops, and requireNonNull keeps them from ever being null.
     */
    public void setOnSeek(Consumer<Long> onSeek) { this.onSeek = Objects.requireNonNull(onSeek); }
    public void setOnReadingAnchor(Consumer<Long> onReadingAnchor) {
        this.onReadingAnchor = Objects.requireNonNull(onReadingAnchor);
    }
    /**
     * makeRow installs word-sense handling only when a selection exists at the time the row is
     * created; this rebind does not install it on rows created earlier.
     */
    public void setWordSenseSelection(AndroidWordSenseSelection selection) {
        wordSenseSelection = selection;
        if (visibleToUser) adapter.notifyDataSetChanged();
    }

    public void refreshAfterWordSenseSelection() {
        if (!visibleToUser) return;
        // Skipped while any selection is still active, so a rebind cannot replace text the user is
        // selecting.
        if (wordSenseSelection != null && wordSenseSelection.anySelecting()) return;
        adapter.notifyDataSetChanged();
    }

    public void show(boolean visible) {
        if (visibleToUser == visible) return;
        visibleToUser = visible;
        // Clearing the anchor lets the first idle scroll after showing report its position.
        if (visible) lastReadingAnchor = -1;
        setVisibility(visible ? VISIBLE : GONE);
        // Posted so the page check runs after the view has been laid out with its new visibility.
        if (visible) list.post(() -> followCurrentPage("show"));
    }

    public void setDocument(CaptionDocument document) {
        // An equal document is a no-op, so the same cues arriving again do not reset scroll or
        // highlight.
        if (this.document == document || (this.document != null && this.document.equals(document))) return;
        String previous = this.document == null ? null : this.document.videoId();
        this.document = document;
        emptyState.setVisibility(document == null || document.cues().isEmpty() ? VISIBLE : GONE);
        lastReadingAnchor = -1;
        // An update for the same video keeps the active cue and frame, so the highlight does not
        // flicker; a different video, or a change from or to null, clears them.
        boolean sameVideo = previous != null && document != null && previous.equals(document.videoId());
        boolean selecting = wordSenseSelection != null && wordSenseSelection.anySelecting();
        if (!sameVideo) {
            currentIndex = -1;
            currentFrame = null;
        }
        // While a selection is active, rows are left untouched to avoid disturbing it.
        if (!selecting) adapter.notifyDataSetChanged();
        // This jumps to the top only when the video changes, so same-video updates keep the
        // reader's scroll position.
        if (previous == null || document == null || !previous.equals(document.videoId())) list.setSelection(0);
        if (visibleToUser && !selecting) {
            // Recomputes the active cue against the new cue list using the last playback snapshot,
            // with no frame until the next clock tick.
            updateClock(playback, null);
            list.post(() -> followCurrentPage("document"));
        }
    }

    public void setTranslatedPresentation(
            CaptionDocument document,
            Map<TranslationSentenceKey, String> translations) {
        // For the same document only the translations can differ, and setTranslations rebinds just
        // the visible rows.
        if (this.document == document || (this.document != null && this.document.equals(document))) {
            setTranslations(translations);
            return;
        }
        // Translations are stored before setDocument so its single notifyDataSetChanged binds rows
        // that already have them.
        this.translations = Map.copyOf(translations);
        setDocument(document);
    }

    public void setTranslations(Map<TranslationSentenceKey, String> translations) {
        if (this.translations.equals(translations)) return;
        this.translations = Map.copyOf(translations);
        if (visibleToUser) {
            // Rebind only already-realized rows so user scroll and selection remain intact.
            int firstCue = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
            for (int i = 0; i < list.getChildCount(); i++) {
                refreshVisibleRow(firstCue + i);
            }
            traceScroll("translations_rebound", "children=" + list.getChildCount());
        }
    }

    /**
     * Runs even while hidden, because it touches only realized rows; header and footer are not
     * LinearLayouts and are skipped.
     */
    public void setTranslationsVisible(boolean visible) {
        if (translationsVisible == visible) return;
        translationsVisible = visible;
        int firstCue = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!(row instanceof LinearLayout layout) || layout.getChildCount() < 2) continue;
            TextView original = (TextView) layout.getChildAt(0);
            TextView translation = (TextView) layout.getChildAt(1);
            // Clearing the cached key forces bindRow to redraw, since visibility alone is not
            // enough to change the key.
            layout.setTag(null);
            if (!visible) {
                translation.setVisibility(GONE);
                continue;
            }
            // A row under selection only has its translation visibility toggled, using the same
            // rule as bindRow, because bindRow would return early without changing it.
            if (wordSenseSelection != null && wordSenseSelection.isSelecting(original)) {
                int cueIndex = firstCue + i;
                if (document == null || cueIndex < 0 || cueIndex >= document.cues().size()) continue;
                String value = translations.get(TranslationSentenceKey.of(document,
                        document.cues().get(cueIndex)));
                // A missing translation still shows a placeholder unless the source and target
                // languages are the same.
                boolean placeholder = (value == null || value.isBlank())
                        && !TranslationWindowPlanner.sameLanguage(
                        document.languageCode(), targetLanguage);
                translation.setVisibility(value != null && !value.isBlank() || placeholder ? VISIBLE : GONE);
                continue;
            }
            bindRow(layout, firstCue + i);
        }
    }

    /**
     * Toggles progress highlighting of the active translation and rebinds only the current row.
     */
    public void setTranslationHighlightEnabled(boolean enabled) {
        if (translationHighlightEnabled == enabled) return;
        translationHighlightEnabled = enabled;
        if (visibleToUser) refreshVisibleRow(currentIndex);
    }

    public void setCurrentWordEffectMode(CurrentWordEffectMode mode) {
        // A null mode is ignored, so the field is never null.
        if (mode == null || currentWordEffectMode == mode) return;
        currentWordEffectMode = mode;
        if (visibleToUser) refreshVisibleRow(currentIndex);
    }

    public void setAppearance(CaptionAppearancePalette palette) {
        // The new palette is compared with equals, so an equal palette triggers no rebind.
        if (this.palette.equals(palette)) return;
        this.palette = palette;
        if (visibleToUser && (wordSenseSelection == null || !wordSenseSelection.anySelecting())) adapter.notifyDataSetChanged();
    }

    public void setTargetLanguage(String targetLanguage) {
        // A null target is ignored, so the field stays non-null for bindRow and the selection
        // context.
        if (targetLanguage == null || targetLanguage.equals(this.targetLanguage)) return;
        this.targetLanguage = targetLanguage;
        if (visibleToUser && (wordSenseSelection == null || !wordSenseSelection.anySelecting())) adapter.notifyDataSetChanged();
    }

    public void setFontScalePercent(int fontScalePercent) {
        if (this.fontScalePercent == fontScalePercent) return;
        this.fontScalePercent = fontScalePercent;
        // A new font size changes row heights, so after the rebind the page check is posted again.
        if (visibleToUser) {
            adapter.notifyDataSetChanged();
            list.post(() -> followCurrentPage("font_scale"));
        }
    }

    public void updateClock(VideoPlaybackSnapshot snapshot, CaptionPresentationModel.SubtitleFrame frame) {
        playback = snapshot;
        // Playback seconds are rounded to milliseconds before lookup, for example 12.3456 s
        // becomes 12346 ms; a missing document or snapshot, an unusable snapshot or a different
        // video gives -1.
        int active = document == null || snapshot == null || !snapshot.isUsable()
                || !snapshot.videoId().equals(document.videoId()) ? -1
                : ArticleSentenceIndex.activeAt(document.cues(), Math.round(snapshot.currentSeconds() * 1000.0));
        boolean cueChanged = active != currentIndex;
        int oldIndex = currentIndex;
        currentIndex = active;
        // The index and frame are updated even while hidden, so show() and later rebinds use
        // current state.
        currentFrame = frame;
        if (!visibleToUser) return;
        // On a cue change both the old and new rows are rebound, so only one row keeps the active
        // style; otherwise only the active row is rebound, for word and translation progress, and
        // its cached key skips unchanged ticks.
        if (cueChanged) {
            refreshVisibleRow(oldIndex);
            refreshVisibleRow(currentIndex);
            followCurrentPage("sentence_transition");
        } else if (active >= 0) {
            refreshVisibleRow(active);
        }
    }

    /**
     * Maps a cue index to its realized child; rows not on screen are skipped and get bound through
     * getView when they scroll in.
     */
    private void refreshVisibleRow(int cueIndex) {
        if (document == null || cueIndex < 0) return;
        int firstCueIndex = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        int childIndex = cueIndex - firstCueIndex;
        if (childIndex >= 0 && childIndex < list.getChildCount()
                && list.getChildAt(childIndex) instanceof LinearLayout row) {
            bindRow(row, cueIndex);
        }
    }

    private void followCurrentPage(String reason) {
        traceScroll("page_request", "reason=" + reason + " pending=" + pendingCenter);
        // Nothing happens before the first layout (height 0); the layout listener calls this again
        // once the list has a height.
        if (!visibleToUser || currentIndex < 0 || list.getHeight() <= 0 || pendingCenter) return;
        pendingCenter = true;
        int selected = currentIndex;
        list.post(() -> {
            pendingCenter = false;
            if (!visibleToUser) return;
            // If the active cue moved while the runnable waited, the check is requested again for
            // the new cue instead of turning to a stale one.
            if (selected != currentIndex) { followCurrentPage("retry_sentence_changed"); return; }
            View row = visibleSentenceRow(selected);
            // A visible row that shouldTurnPage accepts stays in place; an off-screen row always
            // causes a jump.
            if (row != null && !ArticleSentenceIndex.shouldTurnPage(list.getHeight(), row.getTop(), row.getHeight())) {
                return;
            }
            traceScroll("page_replace", "reason=" + reason);
            // Replace the page immediately, placing the active sentence at the top.
            list.setSelectionFromTop(selected + list.getHeaderViewsCount(), 0);
        });
    }

    private View visibleSentenceRow(int selected) {
        // Returns null when the cue's row is not realized, for example after the user scrolled
        // away.
        int child = selected + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
        return child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : null;
    }

    private void setSpacerHeight(View spacer, int height) {
        ViewGroup.LayoutParams layout = spacer.getLayoutParams();
        // Skips missing params and equal heights, so a resize that keeps spacer sizes does not
        // trigger another layout.
        if (layout == null || layout.height == height) return;
        layout.height = height;
        spacer.setLayoutParams(layout);
    }

    /**
     * Child 0 is always the original text and child 1 the translation; bindRow and
     * setTranslationsVisible both rely on this order.
     */
    private LinearLayout makeRow() {
        LinearLayout row = new LinearLayout(getContext());
        // This listener only logs height changes; it does not move the page.
        row.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = bottom - top, old = oldBottom - oldTop;
            if (height != old && document != null) {
                traceScroll("row_resize", "row=" + (list.getPositionForView(v)
                        - list.getHeaderViewsCount()) + " oldHeight=" + old
                        + " newHeight=" + height + " top=" + top);
            }
        });
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(10), dp(13), dp(10), dp(13));
        TextView original = new HighlightedWordTextView(getContext());
        original.setTag("original");
        original.setGravity(Gravity.CENTER);
        original.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        original.setTextColor(theme.inactiveOriginal());
        original.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        original.setIncludeFontPadding(false);
        original.setBreakStrategy(android.graphics.text.LineBreaker.BREAK_STRATEGY_HIGH_QUALITY);
        // Setting a click listener makes the text clickable, so taps on it are handled here rather
        // than by the list's item click.
        original.setOnClickListener(v -> {
            if (wordSenseSelection != null && wordSenseSelection.isSelecting(original)) return;
            int cueIndex = list.getPositionForView(original) - list.getHeaderViewsCount();
            if (document == null || cueIndex < 0 || cueIndex >= document.cues().size()) return;
            TapFeedback.tap(v);
            onSeek.accept(document.cues().get(cueIndex).startMs());
        });
        if (wordSenseSelection != null) {
            // The supplier rechecks at selection time, returning null if the row's position is
            // outside the cues or its text no longer matches the cue, so a recycled row cannot
            // select against the wrong sentence.
            wordSenseSelection.install(original, () -> {
                int i = list.getPositionForView(original) - list.getHeaderViewsCount();
                if (document == null || i < 0 || i >= document.cues().size()) return null;
                CaptionDocument.CaptionCue cue = document.cues().get(i);
                if (!original.getText().toString().equals(cue.text())) return null;
                TranslationSentenceKey key = TranslationSentenceKey.of(document, cue);
                return new AndroidWordSenseSelection.Context(
                        document.videoId(), document.languageCode(), targetLanguage,
                        document.videoId() + ":" + i, cue.text(), translations.get(key),
                        AndroidWordSenseSelection.wordRanges(cue), cue.startMs());
            });
        }
        row.addView(original, new LinearLayout.LayoutParams(-1, -2));
        TextView translation = new TextView(getContext());
        translation.setTag("translation");
        translation.setGravity(Gravity.CENTER);
        translation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        translation.setIncludeFontPadding(false);
        LinearLayout.LayoutParams translationLayout = new LinearLayout.LayoutParams(-1, -2);
        translationLayout.topMargin = dp(5);
        row.addView(translation, translationLayout);
        row.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        return row;
    }

    /**
     * Returns without drawing while its original text is being selected, so the selection and its
     * spans stay as they are.
     */
    private void bindRow(LinearLayout row, int index) {
        if (document == null || index < 0 || index >= document.cues().size()) return;
        CaptionDocument.CaptionCue cue = document.cues().get(index);
        TextView original = (TextView) row.getChildAt(0);
        if (wordSenseSelection != null && wordSenseSelection.isSelecting(original)) return;
        TextView translation = (TextView) row.getChildAt(1);
        boolean active = index == currentIndex;
        String translated = translations.get(TranslationSentenceKey.of(document, cue));
        // Only the active row with a known translation and playback gets a progress end; every
        // other row keeps 0 and so no translation highlight.
        int activeUtf16 = 0;
        if (active && translated != null && playback != null) {
            activeUtf16 = TranslationProgressPolicy.highlightedEnd(
                    translationHighlightEnabled, translated, targetLanguage,
                    cue.startMs(), cue.endMs(),
                    Math.round(playback.currentSeconds() * 1000.0));
        }
        // The key holds every input that affects drawing; if any of them is left out, a changed
        // value would be skipped by the tag check, so each new visual input must be added here.
        String key = theme.id() + "|" + index + "|" + cue.text() + "|" + translated
                + "|" + active + "|" + fontScalePercent
                + "|" + palette + "|" + currentWordEffectMode + "|" + activeUtf16
                + "|" + translationsVisible + "|" + translationHighlightEnabled + "|" + targetLanguage + "|"
                + (active && currentFrame != null
                ? currentFrame.incrementalRanges() + ":"
                + currentFrame.highlightRanges() : "");
        if (key.equals(row.getTag())) return;
        row.setTag(key);
        original.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                CaptionFontScale.originalSp(fontScalePercent));
        translation.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                CaptionFontScale.translationSp(fontScalePercent));
        if (active) {
            GradientDrawable rowBackground = new GradientDrawable();
            rowBackground.setColor(theme.activeSentence());
            rowBackground.setCornerRadius(dp(12));
            row.setBackground(rowBackground);
            original.setTextColor(theme.lightInk()
                    ? theme.foreground() : palette.pendingText());
            SpannableString styled = new SpannableString(cue.text());
            // Ranges are applied only when the frame belongs to this cue's text, and any range
            // that is empty or outside the text is skipped.
            if (currentFrame != null && cue.text().equals(currentFrame.text())) {
                for (IncrementalCaptionHighlightPolicy.StateRange range : currentFrame.incrementalRanges()) {
                    if (range.start() >= 0 && range.end() <= styled.length() && range.end() > range.start()) {
                        // With the current-word effect off, the active range takes the read color.
                        int rangeColor = theme.lightInk()
                                ? theme.foreground()
                                : currentWordEffectMode == CurrentWordEffectMode.OFF
                                    && range.state()
                                    == IncrementalCaptionHighlightPolicy.State.ACTIVE
                                ? palette.readText()
                                : palette.colorFor(range.state());
                        styled.setSpan(
                                new ForegroundColorSpan(rangeColor),
                                range.start(), range.end(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Current-word effects are applied after the state colors, on the same text.
                for (CaptionPresentationModel.HighlightRange range : currentFrame.highlightRanges()) {
                    if (range.start() >= 0 && range.end() <= styled.length() && range.end() > range.start()) {
                        CurrentWordEffectSpan.applyStable(
                                styled, range.start(), range.end(),
                                palette, currentWordEffectMode,
                                getResources().getDisplayMetrics().density);
                    }
                }
            }
            original.setText(styled);
        } else {
            row.setBackgroundColor(Color.TRANSPARENT);
            original.setTextColor(theme.inactiveOriginal());
            original.setText(cue.text());
        }
        // The branches run in order: translations hidden, a real translation, no translation
        // needed for the same language, then a pending placeholder.
        if (!translationsVisible) {
            translation.setVisibility(GONE);
        } else if (translated != null && !translated.isBlank()) {
            translation.setVisibility(VISIBLE);
            translation.setTextColor(theme.lightInk() ? theme.inactiveTranslation()
                    : active ? palette.translationText() : theme.inactiveTranslation());
            if (active && playback != null) {
                SpannableString styled = new SpannableString(translated);
                // activeUtf16 counts UTF-16 units; for a 20-unit translation with activeUtf16 8,
                // the first 8 units take the highlight color, and 0 or a value past the end leaves
                // it plain.
                if (activeUtf16 > 0 && activeUtf16 <= styled.length()) {
                    styled.setSpan(new ForegroundColorSpan(theme.lightInk()
                            ? theme.accent() : palette.translationHighlightText()),
                            0, activeUtf16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                translation.setText(styled);
            } else translation.setText(translated);
        } else if (TranslationWindowPlanner.sameLanguage(
                document.languageCode(), targetLanguage)) {
            translation.setVisibility(GONE);
        } else {
            // A pending translation shows as an ellipsis-only row.
            translation.setVisibility(VISIBLE);
            translation.setTextColor(theme.muted());
            translation.setText("…");
        }
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(8) is 22 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One item per cue, with the cue's start time as its item id.
     */
    private final class SentenceAdapter extends BaseAdapter {
        @Override public int getCount() { return document == null ? 0 : document.cues().size(); }
        @Override public Object getItem(int position) { return document.cues().get(position); }
        @Override public long getItemId(int position) { return document.cues().get(position).startMs(); }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Only LinearLayout rows are reused, so header and footer views are never passed to
            // bindRow; bindRow skips unchanged recycled rows through their tag.
            LinearLayout row = convertView instanceof LinearLayout value ? value : makeRow();
            bindRow(row, position);
            return row;
        }
    }
}
