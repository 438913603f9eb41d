/*
 * Builds a caption overlay inside the given FrameLayout and keeps it in step with playback. The
 * overlay has a floating card that shows the current source line and its translation. It also has
 * a portrait panel below the video with a toolbar, an article reader, a quota banner and a reopen
 * badge. Public setters store playback snapshots, caption documents, translation maps and
 * appearance settings, clear cached render keys where the styling changes, and call render().
 * render() projects the current frame, decides what is visible, restyles text only when a key
 * changes, and places the card for fullscreen, the portrait panel or below the video. Card touches
 * are shared between a long-press drag, which saves a fractional position, and a double-tap width
 * adjustment, which saves a width fraction; fullscreen and portrait keep separate stored values.
 */
package com.melvenix.android.caption.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvenix.android.R;
import com.melvenix.android.appearance.CaptionAppearancePalette;
import com.melvenix.android.appearance.CaptionFontScale;
import com.melvenix.android.appearance.CaptionSurfaceEffects;
import com.melvenix.android.appearance.CaptionWidthDoubleTapPolicy;
import com.melvenix.android.appearance.CaptionWidthPolicy;
import com.melvenix.android.appearance.CaptionWidthPreferenceStore;
import com.melvenix.android.appearance.CurrentWordEffectMode;
import com.melvenix.android.appearance.FullscreenCaptionPlacement;
import com.melvenix.android.appearance.FullscreenCaptionPositionStore;
import com.melvenix.android.appearance.PortraitCaptionPlacement;
import com.melvenix.android.appearance.PortraitCaptionPositionStore;
import com.melvenix.android.appearance.PortraitSubtitlePanelGeometry;
import com.melvenix.android.appearance.ReaderPaperDrawable;
import com.melvenix.android.appearance.ReaderSurfaceTheme;
import com.melvenix.android.appearance.SpecialFeatureActionPreferences;
import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionPresentationModel;
import com.melvenix.android.caption.CaptionTimingDiagnostics;
import com.melvenix.android.caption.IncrementalCaptionHighlightPolicy;
import com.melvenix.android.player.VideoPlaybackSnapshot;
import com.melvenix.android.punctuation.NaturalSentenceCaptionProjector;
import com.melvenix.android.reader.ArticleToggleStyle;
import com.melvenix.android.reader.NativeArticleReaderView;
import com.melvenix.android.shared.AndroidLanguageOptions;
import com.melvenix.android.shared.AndroidUiStrings;
import com.melvenix.android.translation.TranslationDiagnostics;
import com.melvenix.android.translation.TranslationProgressPolicy;
import com.melvenix.android.translation.TranslationSentenceKey;
import com.melvenix.android.translation.TranslationVisibilityStrings;
import com.melvenix.android.word.AndroidWordSenseSelection;
import com.melvenix.android.word.AndroidWordSenseStrings;
import com.melvenix.android.word.WordSelectionTextView;
import com.melvenix.android.word.WordbookStrings;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * State lives in plain fields that the public setters and view callbacks write; posted Runnables
 * re-enter render() later on the view's message queue, so render() and the position helpers must
 * tolerate being called repeatedly with unchanged state.
 */
public final class SubtitleOverlayHost {
  /**
   * Host layout: the panel, the card and the reopen badge are added as its children, and its size,
   * padding and display density feed every placement calculation and every dp() conversion.
   */
  private final FrameLayout root;
  private final TextView subtitle;
  /**
   * Background of the card, held so updateWidthAdjustmentAppearance can switch it between the
   * normal surface colour and the width-adjustment tint without replacing the drawable.
   */
  private final GradientDrawable captionBackground;
  private final LinearLayout subtitleCard;
  private final TextView translated;
  private final FrameLayout portraitPanel;
  private final LinearLayout portraitToolbar;
  private final ImageView portraitSettingsButton;
  private final ImageView articleToggle;
  private final ImageView wordbookToggle;
  private final TextView translationVisibilityToggle;
  private final ImageView portraitPlaybackButton;
  private final TextView portraitDismissButton;
  private final View portraitToolbarDivider;
  private final NativeArticleReaderView articleReader;
  private final AndroidViewingQuotaBanner quotaBanner;
  private final TextView reopenPortraitButton;
  private final CaptionAppearancePreview appearancePreview;
  /**
   * Current surface theme; setSurfaceTheme returns early when handed the same value, so the
   * initial DARK styling applied in the constructor is only redone on a real change.
   */
  private ReaderSurfaceTheme surfaceTheme = ReaderSurfaceTheme.DARK;
  private boolean articleMode;
  private boolean wordbookEnabled;
  private boolean translationVisibilityEnabled;
  /**
   * User toggle that hides translations even when one exists; toggleTranslationHidden only flips
   * it while translationVisibilityEnabled is true, and disabling that feature forces it back to
   * false.
   */
  private boolean translationHidden;
  private boolean translationHighlightEnabled = true;
  private boolean floatingCaptionsEnabled = true;
  private CurrentWordEffectMode currentWordEffectMode = CurrentWordEffectMode.HIGHLIGHT;
  private boolean portraitPlaybackControlEnabled;
  private boolean viewingQuotaExhausted;
  /**
   * Selection orders for the two optional toolbar buttons; reorderOptionalActions hands both to
   * SpecialFeatureActionPreferences to decide which button sits first after the article toggle.
   */
  private long wordbookActionOrder;
  private long translationActionOrder;
  /**
   * Listener fields start as no-op lambdas so every call site can invoke them without null checks;
   * each setter replaces them through requireNonNull.
   */
  private Consumer<Boolean> onTranslationHiddenChange = value -> {};
  private Runnable onWordbookRequested = () -> {};
  private Runnable onPortraitPlaybackToggle = () -> {};
  private Runnable onArticleModeChanged = () -> {};
  private Consumer<View> onPortraitSettingsClick = view -> {};
  private Consumer<Boolean> onPortraitVisibilityChange = visible -> {};
  /**
   * Holds an immutable copy made by Map.copyOf, or the empty map, keyed by
   * TranslationSentenceKey.of(document, cue); render and the word-sense context both look
   * translations up this way.
   */
  private Map<TranslationSentenceKey, String> translations = Collections.emptyMap();
  /**
   * Last reason plus key logged by traceTranslationVisibility, so a diagnostic event is emitted
   * only when that pair changes rather than on every render.
   */
  private String lastTranslationDiagnosticState = "";

  private final CaptionPresentationModel model = new CaptionPresentationModel();
  private final NaturalSentenceCaptionProjector naturalSentences =
      new NaturalSentenceCaptionProjector();
  private CaptionAppearancePalette appearance = CaptionAppearancePalette.pluginDefaults();
  private boolean fullscreen;
  private WebView webView;
  /**
   * Latest snapshot, null before the first one and after bindWebView; render and the playback
   * button check for null and for isUsable before relying on it.
   */
  private VideoPlaybackSnapshot lastPlayback;
  /**
   * portraitVideoId and portraitDismissed go together: onPlayback clears the dismissal whenever a
   * usable snapshot arrives for a different video id, so a panel closed on one video reopens on
   * the next.
   */
  private String portraitVideoId;
  private boolean portraitDismissed;
  /**
   * Last non-null bounds from positionPortraitPanel; render leaves it unchanged when it computes
   * no bounds, so drags and saved-placement conversions still have a geometry to clamp against.
   */
  private PortraitSubtitlePanelGeometry.Bounds lastPortraitBounds;
  private boolean lastPortraitVisible;
  /**
   * Raw screen coordinates at ACTION_DOWN, paired with the card's X and Y captured at the long
   * press; a move places the card at origin plus raw delta, e.g. origin 100 with down at 300 and
   * move to 340 gives 140.
   */
  private float downRawX;
  private float downRawY;
  private float dragOriginX;
  private float dragOriginY;
  private ObjectAnimator dragWiggle;
  private boolean draggingCaption;
  private boolean draggingPortraitCaption;
  private CaptionSurfaceEffects surfaceEffects = CaptionSurfaceEffects.defaults();
  /**
   * Posted 2.4 s after a tap ends inside width-adjustment mode without movement; when it fires,
   * the mode ends and the stored fraction is restored.
   */
  private final Runnable widthAdjustmentTimeout = () -> finishWidthAdjustment(false);
  private final AndroidWordSenseSelection wordSenseSelection;
  private Consumer<AndroidWordSenseSelection.Request> onWordSenseLookup = request -> {};
  private Runnable onWordSenseSelectionStart = () -> {};

  /**
   * The constructor reads preferences and languages before building any views, because button
   * descriptions, the initial width and the appearance preview all depend on them; the listeners
   * attached at the end rely on every view already existing.
   */
  public SubtitleOverlayHost(final Context context, final FrameLayout root) {
    this.root = root;
    // The callbacks wrap the listener fields in lambdas so the field is read at call time; a
    // listener set later through a setter is therefore the one invoked, not the initial no-op.
    this.wordSenseSelection =
        new AndroidWordSenseSelection(
            request -> onWordSenseLookup.accept(request),
            () -> onWordSenseSelectionStart.run(),
            this::onWordSenseSelectionEnded);
    // The dictionary label is a supplier, so it reads uiLocale each time it is asked; the
    // assignment a few steps below and later setUiLanguage calls are both reflected.
    this.wordSenseSelection.setDictionaryLabel(
        () -> AndroidWordSenseStrings.get(uiLocale, 0));
    // Scaled touch slop is the single threshold for three decisions: whether a width drag has
    // moved, whether a touch-up still counts as a tap, and how the width gesture is judged on each
    // move.
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    widthStore = new CaptionWidthPreferenceStore(context);
    // Portrait and fullscreen widths are read separately; finishWidthAdjustment(false) re-reads
    // the same store entry to undo an unsaved adjustment.
    portraitWidthFraction = widthStore.read(false);
    fullscreenWidthFraction = widthStore.read(true);
    translationTargetLanguage = new AndroidLanguageOptions(context).targetLanguage();
    uiLocale = new AndroidLanguageOptions(context).uiLanguage();
    placementStore = new FullscreenCaptionPositionStore(context);
    savedFullscreenPlacement = placementStore.read();
    portraitPlacementStore = new PortraitCaptionPositionStore(context);
    savedPortraitPlacement = portraitPlacementStore.read();
    final WordSelectionTextView subtitleView = new HighlightedWordTextView(context);
    // Touches that land on blank text are handed up to the card, which is where the touch listener
    // handles the drag and double-tap width gestures.
    subtitleView.setPassBlankTextTouchesToParent(true);
    this.subtitle = subtitleView;
    subtitle.setTextColor(appearance.pendingText());
    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
    subtitle.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    subtitle.setGravity(Gravity.CENTER);
    subtitle.setPadding(dp(13), dp(8), dp(13), dp(8));
    subtitle.setFocusable(false);
    subtitle.setClickable(false);
    subtitle.setElevation(0f);
    captionBackground = new GradientDrawable();
    captionBackground.setColor(surfaceEffects.captionBackgroundArgb());
    captionBackground.setCornerRadius(dp(9));
    subtitleCard = new LinearLayout(context);
    subtitleCard.setOrientation(LinearLayout.VERTICAL);
    subtitleCard.setGravity(Gravity.CENTER);
    subtitleCard.setPadding(dp(13), dp(8), dp(13), dp(8));
    subtitleCard.setBackground(captionBackground);
    subtitleCard.setElevation(0f);
    // The outline matches the 9 dp rounded background so the elevation shadow set in
    // setSurfaceEffects follows the rounded shape; width and height are floored at 1 so the
    // outline is non-empty before the first layout.
    subtitleCard.setOutlineProvider(
        new ViewOutlineProvider() {
          @Override
          public void getOutline(final View view, final Outline outline) {
            outline.setRoundRect(0, 0, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), dp(9));
            outline.setAlpha(1f);
          }
        });
    // The outline is used for shadow only; content is not clipped to it.
    subtitleCard.setClipToOutline(false);
    // The card now carries the 13/8 dp padding and the rounded background, so the text view's own
    // padding and background are cleared to avoid doubling them.
    subtitle.setPadding(0, 0, 0, 0);
    subtitle.setBackground(null);
    // Word-sense selection is attached to the subtitle with a context supplier that returns null
    // whenever the shown text no longer matches the current cue.
    wordSenseSelection.install(subtitle, this::currentWordSenseContext);
    subtitleCard.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
    this.translated = new TextView(context);
    translated.setGravity(Gravity.CENTER);
    translated.setTextColor(appearance.translationText());
    translated.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
    translated.setPadding(0, dp(4), 0, 0);
    translated.setFocusable(false);
    translated.setClickable(false);
    // Translation row stays gone until render finds a non-blank translation for the current cue
    // and translations are not hidden.
    translated.setVisibility(View.GONE);
    subtitleCard.addView(translated, new LinearLayout.LayoutParams(-1, -2));

    portraitPanel = new FrameLayout(context);
    portraitPanel.setBackgroundColor(surfaceTheme.background());
    // The panel is clickable so touches on its empty area are consumed rather than reaching the
    // views beneath it.
    portraitPanel.setClickable(true);
    portraitPanel.setFocusable(false);
    portraitPanel.setVisibility(View.GONE);
    // Added with zero height at the top; positionPortraitPanel later sets its top margin and
    // height from the video geometry.
    root.addView(portraitPanel, new FrameLayout.LayoutParams(-1, 0, Gravity.TOP));

    portraitToolbar = new LinearLayout(context);
    portraitToolbar.setOrientation(LinearLayout.HORIZONTAL);
    portraitToolbar.setGravity(Gravity.CENTER_VERTICAL);
    portraitToolbar.setPadding(dp(12), 0, dp(12), 0);
    portraitToolbar.setClipChildren(false);
    portraitSettingsButton = new ImageView(context);
    portraitSettingsButton.setImageResource(R.drawable.ic_settings_gear);
    portraitSettingsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    portraitSettingsButton.setPadding(dp(12), dp(12), dp(12), dp(12));
    portraitSettingsButton.setImageTintList(ColorStateList.valueOf(surfaceTheme.foreground()));
    portraitSettingsButton.setContentDescription(
        AndroidUiStrings.get(uiLocale, "portraitSettingsOpen"));
    portraitSettingsButton.setClickable(true);
    portraitSettingsButton.setFocusable(true);
    portraitSettingsButton.setOnClickListener(
        view -> {
          view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          onPortraitSettingsClick.accept(view);
        });
    // Every toolbar button is 48 by 48 dp, and reorderOptionalActions reuses that size when it
    // reinserts the optional buttons.
    portraitToolbar.addView(portraitSettingsButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    articleToggle = new ImageView(context);
    articleToggle.setImageResource(R.drawable.ic_article_book_open);
    articleToggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    articleToggle.setPadding(dp(12), dp(12), dp(12), dp(12));
    articleToggle.setClickable(true);
    articleToggle.setFocusable(true);
    articleToggle.setOnClickListener(
        view -> {
          view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          toggleArticleMode();
        });
    portraitToolbar.addView(articleToggle, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Runs before the later buttons exist; it touches only the article toggle, the theme and the
    // UI locale, all of which are already set.
    updateArticleToggle();
    wordbookToggle = new ImageView(context);
    wordbookToggle.setImageResource(R.drawable.ic_wordbook);
    wordbookToggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    wordbookToggle.setPadding(dp(12), dp(12), dp(12), dp(12));
    wordbookToggle.setImageTintList(ColorStateList.valueOf(surfaceTheme.foreground()));
    wordbookToggle.setContentDescription(
        WordbookStrings.get(uiLocale, WordbookStrings.Key.WORDS));
    wordbookToggle.setClickable(true);
    wordbookToggle.setFocusable(true);
    // Hidden until setWordbookEnabled(true); the same applies to the translation toggle below.
    wordbookToggle.setVisibility(View.GONE);
    wordbookToggle.setOnClickListener(
        view -> {
          view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          onWordbookRequested.run();
        });
    portraitToolbar.addView(wordbookToggle, new LinearLayout.LayoutParams(dp(48), dp(48)));
    translationVisibilityToggle = new TextView(context);
    translationVisibilityToggle.setText("文/A");
    translationVisibilityToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    translationVisibilityToggle.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    translationVisibilityToggle.setGravity(Gravity.CENTER);
    translationVisibilityToggle.setBackground(null);
    translationVisibilityToggle.setClickable(true);
    translationVisibilityToggle.setFocusable(true);
    translationVisibilityToggle.setVisibility(View.GONE);
    translationVisibilityToggle.setOnClickListener(
        view -> {
          view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          toggleTranslationHidden();
        });
    portraitToolbar.addView(translationVisibilityToggle, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Sets the colour, alpha and description for the initial not-hidden state.
    updateTranslationToggleAppearance();

    // A weight-1 spacer fills the middle of the toolbar and pushes the playback and dismiss
    // buttons to the right edge; it is also handed to the appearance preview as its host, which is
    // why child and padding clipping are disabled.
    final FrameLayout toolbarSpacer = new FrameLayout(context);
    toolbarSpacer.setClipChildren(false);
    toolbarSpacer.setClipToPadding(false);
    portraitToolbar.addView(
        toolbarSpacer, new LinearLayout.LayoutParams(0, dp(48), 1f));

    portraitPlaybackButton = new ImageView(context);
    portraitPlaybackButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    portraitPlaybackButton.setPadding(dp(8), dp(8), dp(8), dp(8));
    portraitPlaybackButton.setClickable(true);
    portraitPlaybackButton.setFocusable(true);
    portraitPlaybackButton.setVisibility(View.GONE);
    portraitPlaybackButton.setOnClickListener(
        view -> {
          // Taps are ignored until a usable snapshot exists, so the toggle listener never runs
          // without playback state.
          if (lastPlayback != null && lastPlayback.isUsable()) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            onPortraitPlaybackToggle.run();
          }
        });
    portraitToolbar.addView(portraitPlaybackButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // With no snapshot yet, PortraitPlaybackButtonState decides the initial visibility and icon
    // from the control flag alone.
    updatePortraitPlaybackButton();
    portraitDismissButton = new TextView(context);
    portraitDismissButton.setText("×");
    portraitDismissButton.setTextColor(0xfff8fafc);
    portraitDismissButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
    portraitDismissButton.setGravity(Gravity.CENTER);
    portraitDismissButton.setContentDescription(
        AndroidUiStrings.get(uiLocale, "portraitPanelDismiss"));
    portraitDismissButton.setClickable(true);
    portraitDismissButton.setOnClickListener(
        view -> {
          view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          // Dismissal changes the result of isArticleMode, so the article-mode listener is told
          // before render hides the panel and shows the reopen badge.
          portraitDismissed = true;
          onArticleModeChanged.run();
          render();
        });
    portraitToolbar.addView(portraitDismissButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    portraitPanel.addView(
        portraitToolbar, new FrameLayout.LayoutParams(-1, dp(48), Gravity.BOTTOM));

    portraitToolbarDivider = new View(context);
    portraitToolbarDivider.setBackgroundColor(0xff334155);
    final FrameLayout.LayoutParams divider =
        new FrameLayout.LayoutParams(-1, dp(1), Gravity.BOTTOM);
    // A 1 dp divider sits 48 dp up from the panel bottom, directly on top of the 48 dp toolbar.
    divider.bottomMargin = dp(48);
    portraitPanel.addView(portraitToolbarDivider, divider);
    articleReader = new NativeArticleReaderView(context);
    articleReader.setWordSenseSelection(wordSenseSelection);
    articleReader.setTargetLanguage(translationTargetLanguage);
    articleReader.setUiLanguage(new AndroidLanguageOptions(context).uiLanguage());
    articleReader.setTheme(surfaceTheme);
    articleReader.setVisibility(View.GONE);
    final FrameLayout.LayoutParams articleLayout =
        new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.LEFT);
    // The 49 dp bottom margin reserves the 48 dp toolbar plus the 1 dp divider; the quota banner
    // below uses the same margin.
    articleLayout.bottomMargin = dp(49);
    // Inserted at index 0 so the reader draws beneath the toolbar and divider that were added
    // earlier.
    portraitPanel.addView(articleReader, 0, articleLayout);
    quotaBanner = new AndroidViewingQuotaBanner(context);
    quotaBanner.refresh(uiLocale, surfaceTheme);
    final FrameLayout.LayoutParams quotaLayout =
        new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
    quotaLayout.bottomMargin = dp(49);
    portraitPanel.addView(quotaBanner, quotaLayout);

    reopenPortraitButton = new TextView(context);
    reopenPortraitButton.setText("YR");
    reopenPortraitButton.setTextColor(0xffffffff);
    reopenPortraitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
    reopenPortraitButton.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
    reopenPortraitButton.setGravity(Gravity.CENTER);
    reopenPortraitButton.setIncludeFontPadding(false);
    reopenPortraitButton.setPadding(0, 0, 0, 0);
    // The badge background is drawn from the display density passed here.
    reopenPortraitButton.setBackground(
        new YrLauncherBadgeDrawable(context.getResources().getDisplayMetrics().density));
    reopenPortraitButton.setContentDescription(
        AndroidUiStrings.get(uiLocale, "portraitPanelReopen"));
    reopenPortraitButton.setClickable(true);
    reopenPortraitButton.setElevation(dp(8));
    reopenPortraitButton.setOnClickListener(
        view -> {
          view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
          // Reopening reverses the dismissal and notifies the article-mode listener for the same
          // reason the dismiss button does.
          portraitDismissed = false;
          onArticleModeChanged.run();
          render();
        });
    reopenPortraitButton.setVisibility(View.GONE);
    subtitleCard.setVisibility(View.GONE);
    // The card is added after the panel so it draws above it; it starts centred at the top and
    // stays gone until render shows it.
    root.addView(subtitleCard, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    // Does nothing until the root has a measured width; the root layout listener below calls it
    // again once a size is known.
    applyStableCaptionWidth();
    final FrameLayout.LayoutParams reopenLayout =
        new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM | Gravity.RIGHT);
    reopenLayout.rightMargin = dp(12);
    root.addView(reopenPortraitButton, reopenLayout);
    appearancePreview =
        new CaptionAppearancePreview(
            context,
            root,
            toolbarSpacer,
            appearance,
            surfaceEffects,
            translationTargetLanguage,
            fontScalePercent);
    installCaptionDrag();
    // When the card itself changes size, for example when text wraps onto another line or the font
    // scale changes, its placement is recomputed on a post, because clamping depends on the card's
    // size; this is skipped mid-drag or when no placement mode is active.
    subtitleCard.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          if (draggingCaption || (!fullscreen && !isPortraitCardVisible())) return;
          if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            subtitleCard.post(this::positionActiveCard);
          }
        });
    // A root size change, such as a rotation or a window resize, re-derives the width first and
    // then repositions the card, so the position is clamped against the new width; the landscape
    // preview bounds are refreshed only while a panel edge is set.
    root.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            applyStableCaptionWidth();
            if (!draggingCaption && (fullscreen || isPortraitCardVisible())) {
              subtitleCard.post(this::positionActiveCard);
            }
            if (fullscreen && appearancePreview.panelRight() >= 0) {
              updateLandscapeAppearancePreviewBounds();
            }
          }
        });
  }

  /**
   * Builds the word-sense context only when a document and a current cue exist and the subtitle
   * still shows exactly that cue's text. Otherwise it returns null, so a selection can never be
   * tied to a cue other than the one displayed. The cue id is the video id, a colon, and the cue's
   * index in the document.
   */
  private AndroidWordSenseSelection.Context currentWordSenseContext() {
    final CaptionDocument document = model.document();
    final CaptionDocument.CaptionCue cue = model.currentCue(lastPlayback);
    if (document == null || cue == null || !subtitle.getText().toString().equals(cue.text())) {
      return null;
    }
    final String translation =
        translations.get(TranslationSentenceKey.of(document, cue));
    return new AndroidWordSenseSelection.Context(
        document.videoId(),
        document.languageCode(),
        translationTargetLanguage,
        document.videoId() + ":" + document.cues().indexOf(cue),
        cue.text(),
        translation,
        AndroidWordSenseSelection.wordRanges(cue),
        cue.startMs());
  }

  /**
   * Clears lastRenderKey because render skips restyling while a selection is active; the next
   * posted render then reapplies the spans even if the frame is unchanged.
   */
  private void onWordSenseSelectionEnded() {
    lastRenderKey = "";
    articleReader.refreshAfterWordSenseSelection();
    root.post(this::render);
  }

  /**
   * The listener is stored in the field that the constructor's wrapper lambda reads, so it applies
   * to both the card and the article reader.
   */
  public void setOnWordSenseLookup(
      final Consumer<AndroidWordSenseSelection.Request> listener) {
    onWordSenseLookup = Objects.requireNonNull(listener);
  }

  public void setOnWordSenseSelectionStart(final Runnable listener) {
    onWordSenseSelectionStart = Objects.requireNonNull(listener);
  }

  /**
   * True only in non-fullscreen mode with the panel shown and not dismissed; the card's drag,
   * width gesture and panel placement all depend on this test.
   */
  private boolean isPortraitCardVisible() {
    return !fullscreen
        && portraitPanel.getVisibility() == View.VISIBLE
        && !portraitDismissed;
  }

  /**
   * Dispatches to the placement for the current mode and does nothing when neither fullscreen nor
   * the portrait card is active.
   */
  private void positionActiveCard() {
    if (fullscreen) {
      positionFullscreenCard();
      return;
    }
    if (isPortraitCardVisible()) positionPortraitCard();
  }

  /**
   * render and several setters call this repeatedly, so the layout params are written only when
   * CaptionWidthPolicy yields a positive width that differs from the current one; this avoids
   * requesting a layout on every frame.
   */
  private void applyStableCaptionWidth() {
    final int contentWidth = placementContentWidth();
    if (contentWidth <= 0) return;
    final float fraction =
        fullscreen ? fullscreenWidthFraction : portraitWidthFraction;
    final int width =
        CaptionWidthPolicy.width(
            contentWidth, dp(12), dp(160), fraction, fullscreen);
    final FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) subtitleCard.getLayoutParams();
    if (width <= 0 || params.width == width) return;
    params.width = width;
    subtitleCard.setLayoutParams(params);
  }

  /**
   * The fraction is normalised for the current mode before it is stored, then the width is applied
   * immediately so a drag resizes the card live.
   */
  private void setActiveWidthFraction(final float fraction) {
    final float normalized = CaptionWidthPolicy.normalize(fraction, fullscreen);
    if (fullscreen) fullscreenWidthFraction = normalized;
    else portraitWidthFraction = normalized;
    applyStableCaptionWidth();
  }

  private void updateWidthAdjustmentAppearance() {
    // In adjustment mode the card gets a slate tint whose alpha is at least 75, plus a 1 dp
    // translucent white stroke; e.g. a background alpha of 40 becomes 75 and 120 stays 120.
    if (widthAdjustmentMode) {
      captionBackground.setColor(
          Color.argb(
              Math.max(75, surfaceEffects.backgroundAlpha()), 100, 116, 139));
      captionBackground.setStroke(dp(1), 0xb3ffffff);
    } else {
      captionBackground.setColor(surfaceEffects.captionBackgroundArgb());
      captionBackground.setStroke(0, Color.TRANSPARENT);
    }
    subtitleCard.invalidate();
  }

  /**
   * Refused during a caption drag. It records the start x and the current fraction so each later
   * move is computed from this fixed origin, and it cancels any pending timeout.
   */
  private void beginWidthAdjustment(final float rawX) {
    if (draggingCaption) return;
    widthAdjustmentMode = true;
    widthGestureActive = true;
    widthGestureMoved = false;
    widthGestureStartX = rawX;
    widthGestureStartFraction =
        fullscreen ? fullscreenWidthFraction : portraitWidthFraction;
    subtitleCard.removeCallbacks(widthAdjustmentTimeout);
    updateWidthAdjustmentAppearance();
  }

  /**
   * Callbacks are removed even when adjustment mode is off, so a stale timeout cannot fire later.
   * Saving persists the live fraction; not saving re-reads the store and reapplies it, undoing any
   * unsaved drag. The last tap time is reset so the next tap cannot pair with an earlier one as a
   * double tap.
   */
  private void finishWidthAdjustment(final boolean save) {
    subtitleCard.removeCallbacks(widthAdjustmentTimeout);
    if (!widthAdjustmentMode) return;
    if (save) {
      widthStore.save(
          fullscreen,
          fullscreen ? fullscreenWidthFraction : portraitWidthFraction);
    } else {
      setActiveWidthFraction(widthStore.read(fullscreen));
    }
    widthGestureActive = false;
    widthAdjustmentMode = false;
    widthGestureMoved = false;
    lastTapAtMillis = 0L;
    updateWidthAdjustmentAppearance();
  }

  /**
   * Returns true when the event is consumed. In adjustment mode every event is consumed. Outside
   * it, the method only tracks taps and returns true just for the ACTION_DOWN that completes a
   * double tap and starts adjustment.
   */
  private boolean handleWidthAdjustmentTouch(final MotionEvent event) {
    if (widthAdjustmentMode) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          widthGestureActive = true;
          widthGestureMoved = false;
          widthGestureStartX = event.getRawX();
          widthGestureStartFraction =
              fullscreen ? fullscreenWidthFraction : portraitWidthFraction;
          subtitleCard.removeCallbacks(widthAdjustmentTimeout);
          return true;
        case MotionEvent.ACTION_MOVE:
          if (!widthGestureActive) return true;
          // The delta is always measured from the start of the gesture and applied to the start
          // fraction, so repeated moves do not compound.
          final float deltaX = event.getRawX() - widthGestureStartX;
          // Once the slop is exceeded the gesture stays marked as moved, so later small deltas
          // still resize the card.
          if (Math.abs(deltaX) > touchSlop) widthGestureMoved = true;
          if (widthGestureMoved) {
            setActiveWidthFraction(
                CaptionWidthPolicy.afterHorizontalDrag(
                    widthGestureStartFraction,
                    deltaX,
                    placementContentWidth(),
                    fullscreen));
          }
          return true;
        // A drag is saved and ends the mode. A plain tap starts the 2.4 s timeout instead: the
        // double tap that entered the mode arrives here unmoved, giving the user that long to
        // touch down again, since a new ACTION_DOWN cancels the timer.
        case MotionEvent.ACTION_UP:
          widthGestureActive = false;
          if (widthGestureMoved) finishWidthAdjustment(true);
          else {
            subtitleCard.removeCallbacks(widthAdjustmentTimeout);
            subtitleCard.postDelayed(widthAdjustmentTimeout, 2_400L);
          }
          return true;
        // A second finger or a cancelled gesture abandons the adjustment and reverts to the stored
        // width.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_CANCEL:
          finishWidthAdjustment(false);
          return true;
        default:
          return true;
      }
    }
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !draggingCaption) {
      final long now = SystemClock.uptimeMillis();
      // A double tap needs the previous tap's time and position to match this touch-down within a
      // 32 dp radius, as judged by CaptionWidthDoubleTapPolicy; lastTapAtMillis of 0 means there
      // is no previous tap.
      final boolean doubleTap =
          CaptionWidthDoubleTapPolicy.matches(
              lastTapAtMillis,
              lastTapX,
              lastTapY,
              now,
              event.getRawX(),
              event.getRawY(),
              dp(32));
      touchDownX = event.getRawX();
      touchDownY = event.getRawY();
      if (doubleTap) {
        // The pending tap is consumed so a third quick tap does not count as another double tap.
        lastTapAtMillis = 0L;
        beginWidthAdjustment(event.getRawX());
        return true;
      }
    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !draggingCaption) {
      // Only a touch-up that stayed within the slop of its touch-down is recorded as a tap; a drag
      // clears the pending tap.
      if (Math.abs(event.getRawX() - touchDownX) <= touchSlop
          && Math.abs(event.getRawY() - touchDownY) <= touchSlop) {
        lastTapAtMillis = SystemClock.uptimeMillis();
        lastTapX = event.getRawX();
        lastTapY = event.getRawY();
      } else {
        lastTapAtMillis = 0L;
      }
    } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      lastTapAtMillis = 0L;
    }
    return false;
  }

  /** Long press enters move mode, then drag repositions the card. */
  private void installCaptionDrag() {
    subtitleCard.setOnLongClickListener(
        view -> {
          // Long press is refused in width mode, and the pending tap is cleared so the press
          // cannot become the first half of a double tap.
          if (widthAdjustmentMode) return false;
          lastTapAtMillis = 0L;
          if ((!fullscreen && !isPortraitCardVisible())
              || subtitleCard.getVisibility() != View.VISIBLE) return false;
          draggingCaption = true;
          // The mode is fixed at drag start; moves and finishCaptionDrag use this flag rather than
          // the live fullscreen value.
          draggingPortraitCaption = !fullscreen;
          dragOriginX = subtitleCard.getX();
          dragOriginY = subtitleCard.getY();
          // A still-running wiggle from an earlier press is cancelled before a new one starts on
          // the same rotation property.
          if (dragWiggle != null) dragWiggle.cancel();
          // Short, damped tilt that returns level.
          dragWiggle = ObjectAnimator.ofFloat(subtitleCard, View.ROTATION,
              0f, -2f, 2f, -1.3f, 1.3f, 0f);
          dragWiggle.setDuration(240L);
          dragWiggle.start();
          return true;
        });
    subtitleCard.setOnTouchListener(
        (view, event) -> {
          // With no active placement and no drag in progress, every event passes through
          // untouched.
          if (!fullscreen && !isPortraitCardVisible() && !draggingCaption) return false;
          // Width handling runs before the drag switch and never while dragging, so the two
          // gestures cannot both act on one event.
          if (!draggingCaption && handleWidthAdjustmentTouch(event)) return true;
          switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              downRawX = event.getRawX();
              downRawY = event.getRawY();
              return false; // Let close/word tap work and allow Android to time a long press.
            case MotionEvent.ACTION_MOVE:
              if (!draggingCaption) return false;
              // New position is the card's origin at long press plus the finger's raw travel since
              // ACTION_DOWN.
              final float x = dragOriginX + event.getRawX() - downRawX;
              final float y = dragOriginY + event.getRawY() - downRawY;
              if (draggingPortraitCaption) movePortraitCaption(x, y);
              else moveFullscreenCaption(x, y);
              return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              if (!draggingCaption) return false;
              // Only ACTION_UP commits the new position; ACTION_CANCEL passes false, so the card
              // snaps back to its saved placement.
              finishCaptionDrag(event.getActionMasked() == MotionEvent.ACTION_UP);
              return true;
            case MotionEvent.ACTION_POINTER_DOWN:
              if (!draggingCaption) return false;
              finishCaptionDrag(false);
              return true;
            default:
              // Other actions are consumed only while a drag is in progress.
              return draggingCaption;
          }
        });
    // Setting a long-click listener makes the view long-clickable, so both flags are turned off
    // here; setFullscreen and render turn them on only when a placement mode is active.
    subtitleCard.setLongClickable(false);
    subtitleCard.setClickable(false);
  }

  private final int touchSlop;

  /**
   * Width and height inside the root's padding, floored at 0; the placement helpers work in this
   * padded coordinate space.
   */
  private int placementContentWidth() {
    return Math.max(0, root.getWidth() - root.getPaddingLeft() - root.getPaddingRight());
  }

  private int placementContentHeight() {
    return Math.max(0, root.getHeight() - root.getPaddingTop() - root.getPaddingBottom());
  }

  /**
   * Falls back to the measured size before the first layout and floors at 1, so the placement
   * calculations never receive an empty card.
   */
  private int placementCardWidth() {
    return Math.max(1,
        subtitleCard.getWidth() > 0 ? subtitleCard.getWidth() : subtitleCard.getMeasuredWidth());
  }

  private int placementCardHeight() {
    return Math.max(1,
        subtitleCard.getHeight() > 0 ? subtitleCard.getHeight() : subtitleCard.getMeasuredHeight());
  }

  /**
   * The margins 12, 12 and 20 dp are passed identically here, in toFraction, in defaultPosition
   * and in fromFraction, so a clamped drag position converts to and from a saved fraction on the
   * same grid.
   */
  private FullscreenCaptionPlacement.Point clampFullscreen(final int left, final int top) {
    return FullscreenCaptionPlacement.fromAbsolute(
        placementContentWidth(),
        placementContentHeight(),
        placementCardWidth(),
        placementCardHeight(),
        dp(12),
        dp(12),
        dp(20),
        left,
        top);
  }

  /**
   * During a drag the card is moved with setX and setY, which change its translation;
   * positionFullscreenCard later clears the translation and writes margins instead.
   */
  private void moveFullscreenCaption(final float rawLeft, final float rawTop) {
    final FullscreenCaptionPlacement.Point point =
        clampFullscreen(
            Math.round(rawLeft) - root.getPaddingLeft(),
            Math.round(rawTop) - root.getPaddingTop());
    subtitleCard.setX(root.getPaddingLeft() + point.left());
    subtitleCard.setY(root.getPaddingTop() + point.top());
  }

  /**
   * No-op until a portrait geometry exists. The left edge is made relative to the padding, but the
   * top is passed in root coordinates because the bounds' top is also in root coordinates; 49 dp
   * reserves the toolbar and divider, and 9 dp is passed as a further length.
   */
  private void movePortraitCaption(final float rawLeft, final float rawTop) {
    final PortraitSubtitlePanelGeometry.Bounds bounds = lastPortraitBounds;
    if (bounds == null) return;
    final PortraitCaptionPlacement.Position position =
        PortraitCaptionPlacement.clamp(
            placementContentWidth(),
            bounds.top(),
            bounds.height(),
            dp(49),
            placementCardWidth(),
            placementCardHeight(),
            dp(9),
            Math.round(rawLeft) - root.getPaddingLeft(),
            Math.round(rawTop));
    subtitleCard.setX(root.getPaddingLeft() + position.left());
    subtitleCard.setY(position.top());
  }

  /**
   * Skips placement when the panel is shorter than 92 dp, the same threshold render uses to hide
   * the panel. Translation is cleared because a drag may have left the card offset, and the top
   * margin subtracts the root padding since the resolved top is in root coordinates.
   */
  private void positionPortraitCard() {
    final PortraitSubtitlePanelGeometry.Bounds bounds = lastPortraitBounds;
    if (!isPortraitCardVisible()
        || draggingCaption
        || bounds == null
        || root.getWidth() <= 0) return;
    if (bounds.height() < dp(92)) return;
    final PortraitCaptionPlacement.Position position =
        PortraitCaptionPlacement.resolve(
            placementContentWidth(),
            bounds.top(),
            bounds.height(),
            dp(49),
            placementCardWidth(),
            placementCardHeight(),
            dp(9),
            savedPortraitPlacement);
    final FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) subtitleCard.getLayoutParams();
    subtitleCard.setTranslationX(0f);
    subtitleCard.setTranslationY(0f);
    final int leftMargin = position.left();
    final int topMargin = position.top() - root.getPaddingTop();
    // Layout params are rewritten only on a change, to avoid a layout pass on every render.
    if (params.gravity != (Gravity.TOP | Gravity.LEFT)
        || params.leftMargin != leftMargin
        || params.topMargin != topMargin) {
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.leftMargin = leftMargin;
      params.topMargin = topMargin;
      subtitleCard.setLayoutParams(params);
    }
  }

  /**
   * The drag flags are cleared before positionActiveCard runs, because both placement methods
   * return early while draggingCaption is set. A committed portrait drag stores its position as a
   * fraction of the last bounds. A committed fullscreen drag is stored only if the overlay is
   * still fullscreen. Any other ending re-places the card from the saved value, which snaps it
   * back.
   */
  private void finishCaptionDrag(final boolean commit) {
    if (!draggingCaption) return;
    final boolean portrait = draggingPortraitCaption;
    draggingCaption = false;
    draggingPortraitCaption = false;
    if (dragWiggle != null) dragWiggle.cancel();
    // Cancelling the wiggle can stop it mid-tilt, so rotation is reset explicitly.
    subtitleCard.setRotation(0f);
    if (commit && portrait && lastPortraitBounds != null) {
      savedPortraitPlacement =
          PortraitCaptionPlacement.fraction(
              placementContentWidth(),
              lastPortraitBounds.top(),
              lastPortraitBounds.height(),
              dp(49),
              placementCardWidth(),
              placementCardHeight(),
              dp(9),
              Math.round(subtitleCard.getX()) - root.getPaddingLeft(),
              Math.round(subtitleCard.getY()));
      portraitPlacementStore.save(savedPortraitPlacement);
    } else if (commit && !portrait && fullscreen) {
      savedFullscreenPlacement =
          FullscreenCaptionPlacement.toFraction(
              placementContentWidth(),
              placementContentHeight(),
              placementCardWidth(),
              placementCardHeight(),
              dp(12),
              dp(12),
              dp(20),
              Math.round(subtitleCard.getX()) - root.getPaddingLeft(),
              Math.round(subtitleCard.getY()) - root.getPaddingTop());
      placementStore.save(savedFullscreenPlacement);
    }
    positionActiveCard();
  }

  /**
   * Needs a laid-out root and no drag in progress. With no saved fraction, the default position is
   * used, which takes an extra 90 dp argument; otherwise the saved fraction is mapped onto the
   * current content and card size. The result is written as top-left margins after the drag
   * translation is cleared.
   */
  private void positionFullscreenCard() {
    if (!fullscreen || draggingCaption || root.getWidth() <= 0 || root.getHeight() <= 0) return;
    final int cardWidth = placementCardWidth();
    final int cardHeight = placementCardHeight();
    final FullscreenCaptionPlacement.Point point =
        savedFullscreenPlacement == null
            ? FullscreenCaptionPlacement.defaultPosition(
                placementContentWidth(),
                placementContentHeight(),
                cardWidth,
                cardHeight,
                dp(12),
                dp(12),
                dp(20),
                dp(90))
            : FullscreenCaptionPlacement.fromFraction(
                placementContentWidth(),
                placementContentHeight(),
                cardWidth,
                cardHeight,
                dp(12),
                dp(12),
                dp(20),
                savedFullscreenPlacement);
    final FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) subtitleCard.getLayoutParams();
    subtitleCard.setTranslationX(0f);
    subtitleCard.setTranslationY(0f);
    if (params.gravity != (Gravity.TOP | Gravity.LEFT)
        || params.leftMargin != point.left()
        || params.topMargin != point.top()) {
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.leftMargin = point.left();
      params.topMargin = point.top();
      subtitleCard.setLayoutParams(params);
    }
  }

  private final CaptionWidthPreferenceStore widthStore;
  private final FullscreenCaptionPositionStore placementStore;
  private final PortraitCaptionPositionStore portraitPlacementStore;
  /**
   * Null means no saved position, in which case positionFullscreenCard falls back to the default
   * placement.
   */
  private FullscreenCaptionPlacement.Fraction savedFullscreenPlacement;
  /**
   * The portrait position is stored in the same Fraction type as the fullscreen one, but it is
   * produced by PortraitCaptionPlacement.fraction relative to the panel bounds.
   */
  private FullscreenCaptionPlacement.Fraction savedPortraitPlacement;
  /**
   * The two width fractions are kept separately; beginWidthAdjustment, finishWidthAdjustment and
   * applyStableCaptionWidth each pick one by the fullscreen flag.
   */
  private float portraitWidthFraction;
  private float fullscreenWidthFraction;
  private boolean widthAdjustmentMode;
  private boolean widthGestureActive;
  private boolean widthGestureMoved;
  private float touchDownX;
  private float touchDownY;
  /**
   * Time of the last recorded tap; 0 means there is none pending.
   */
  private long lastTapAtMillis;
  private float lastTapX;
  private float lastTapY;
  private float widthGestureStartX;
  private float widthGestureStartFraction;

  private String translationTargetLanguage;
  private String uiLocale;

  /**
   * The paper theme gets a drawable background and every other theme a flat colour. Each themed
   * child is recoloured, including the article toggle, which derives its colours from the theme.
   */
  public void setSurfaceTheme(final ReaderSurfaceTheme theme) {
    if (theme == null || surfaceTheme == theme) return;
    surfaceTheme = theme;
    if (theme == ReaderSurfaceTheme.PAPER) {
      portraitPanel.setBackground(
          new ReaderPaperDrawable(root.getResources().getDisplayMetrics().density, 0f));
    } else {
      portraitPanel.setBackgroundColor(theme.background());
    }
    portraitSettingsButton.setImageTintList(ColorStateList.valueOf(theme.foreground()));
    wordbookToggle.setImageTintList(ColorStateList.valueOf(theme.foreground()));
    updateTranslationToggleAppearance();
    portraitDismissButton.setTextColor(theme.foreground());
    portraitToolbarDivider.setBackgroundColor(theme.border());
    updateArticleToggle();
    articleReader.setTheme(theme);
    quotaBanner.refresh(uiLocale, surfaceTheme);
  }

  /**
   * No equality check: every content description is rebuilt, along with the article reader and the
   * quota banner text.
   */
  public void setUiLanguage(final String language) {
    uiLocale = language;
    portraitSettingsButton.setContentDescription(
        AndroidUiStrings.get(uiLocale, "portraitSettingsOpen"));
    wordbookToggle.setContentDescription(
        WordbookStrings.get(uiLocale, WordbookStrings.Key.WORDS));
    updateTranslationToggleAppearance();
    portraitDismissButton.setContentDescription(
        AndroidUiStrings.get(uiLocale, "portraitPanelDismiss"));
    updatePortraitPlaybackButton();
    reopenPortraitButton.setContentDescription(
        AndroidUiStrings.get(uiLocale, "portraitPanelReopen"));
    updateArticleToggle();
    articleReader.setUiLanguage(uiLocale);
    quotaBanner.refresh(uiLocale, surfaceTheme);
  }

  public void setOnViewingQuotaUpgrade(final Runnable listener) {
    quotaBanner.setOnUpgradeRequested(Objects.requireNonNull(listener));
  }

  public void setViewingQuotaExhausted(final boolean exhausted) {
    // Rendering only on a change; when exhausted, render projects no frame, so captions and the
    // article reader are hidden.
    if (viewingQuotaExhausted == exhausted) return;
    viewingQuotaExhausted = exhausted;
    render();
  }

  public void setOnArticleModeChanged(final Runnable listener) {
    onArticleModeChanged = Objects.requireNonNull(listener);
  }

  public void setWordbookEnabled(final boolean enabled) {
    // Keeps the existing selection order, so only visibility changes.
    setWordbookEnabled(enabled, wordbookActionOrder);
  }

  public void setWordbookEnabled(final boolean enabled, final long selectionOrder) {
    wordbookEnabled = enabled;
    wordbookActionOrder = selectionOrder;
    wordbookToggle.setVisibility(enabled ? View.VISIBLE : View.GONE);
    // The optional buttons are reinserted on every change, because the order can depend on which
    // of the two is enabled.
    reorderOptionalActions();
  }

  public void setTranslationVisibilityEnabled(
      final boolean enabled, final long selectionOrder) {
    translationVisibilityEnabled = enabled;
    translationActionOrder = selectionOrder;
    translationVisibilityToggle.setVisibility(enabled ? View.VISIBLE : View.GONE);
    reorderOptionalActions();
    // Disabling the toggle while translations are hidden unhides them, since the user would
    // otherwise have no control to show them again; setTranslationHidden also refreshes the toggle
    // styling.
    if (!enabled && translationHidden) setTranslationHidden(false);
    else updateTranslationToggleAppearance();
  }

  public void setTranslationHighlightEnabled(final boolean enabled) {
    if (translationHighlightEnabled == enabled) return;
    translationHighlightEnabled = enabled;
    // Clearing the translation key forces the highlight span to be rebuilt even when the
    // translated text is unchanged.
    lastTranslatedRenderKey = "";
    articleReader.setTranslationHighlightEnabled(enabled);
    appearancePreview.setTranslationHighlightEnabled(enabled);
    render();
  }

  public void setFloatingCaptionsEnabled(final boolean enabled) {
    if (floatingCaptionsEnabled == enabled) return;
    floatingCaptionsEnabled = enabled;
    // Turning floating captions off closes open selections, because render will hide the card they
    // belong to.
    if (!enabled) wordSenseSelection.dismissAll();
    lastRenderKey = "";
    render();
  }

  public void setCurrentWordEffectMode(final CurrentWordEffectMode mode) {
    if (mode == null || currentWordEffectMode == mode) return;
    currentWordEffectMode = mode;
    articleReader.setCurrentWordEffectMode(mode);
    appearancePreview.setCurrentWordEffectMode(mode);
    lastRenderKey = "";
    render();
  }

  public void setPortraitPlaybackControlEnabled(final boolean enabled) {
    portraitPlaybackControlEnabled = enabled;
    updatePortraitPlaybackButton();
  }

  public void setOnPortraitPlaybackToggle(final Runnable listener) {
    onPortraitPlaybackToggle = Objects.requireNonNull(listener);
  }

  /**
   * Visibility, icon and spoken label all come from one state object; a play icon is paired with
   * the playVideo label and a pause icon with pauseVideo.
   */
  private void updatePortraitPlaybackButton() {
    final PortraitPlaybackButtonState state =
        PortraitPlaybackButtonState.from(portraitPlaybackControlEnabled, lastPlayback);
    portraitPlaybackButton.setVisibility(state.visible() ? View.VISIBLE : View.GONE);
    portraitPlaybackButton.setImageResource(
        state.showPlayIcon()
            ? R.drawable.ic_portrait_play
            : R.drawable.ic_portrait_pause);
    portraitPlaybackButton.setContentDescription(
        AndroidUiStrings.get(
            uiLocale,
            state.showPlayIcon()
                ? "playVideo"
                : "pauseVideo"));
  }

  public void toggleTranslationHidden() {
    if (!translationVisibilityEnabled) return;
    setTranslationHidden(!translationHidden);
  }

  /** Registers the listener and reports the current hidden state immediately. */
  public void setOnTranslationHiddenChange(final Consumer<Boolean> listener) {
    onTranslationHiddenChange = Objects.requireNonNull(listener);
    listener.accept(translationHidden);
  }

  /**
   * No-op when the state is unchanged. The order is the reader, the toggle, the listener, then
   * render, so the listener sees the new state before the card is redrawn.
   */
  private void setTranslationHidden(final boolean hidden) {
    if (translationHidden == hidden) return;
    translationHidden = hidden;
    articleReader.setTranslationsVisible(!hidden);
    updateTranslationToggleAppearance();
    onTranslationHiddenChange.accept(hidden);
    render();
  }

  private void updateTranslationToggleAppearance() {
    // Hidden shows the accent colour at full alpha; shown shows the foreground at 0.76 alpha. The
    // description names the action a tap would perform.
    translationVisibilityToggle.setTextColor(
        translationHidden ? surfaceTheme.accent() : surfaceTheme.foreground());
    translationVisibilityToggle.setAlpha(translationHidden ? 1f : 0.76f);
    translationVisibilityToggle.setContentDescription(
        TranslationVisibilityStrings.get(
            uiLocale,
            translationHidden
                ? TranslationVisibilityStrings.Key.SHOW
                : TranslationVisibilityStrings.Key.HIDE));
  }

  /**
   * Both optional buttons are removed and reinserted directly after the article toggle, so their
   * order follows the preference whatever it was before; e.g. with the article toggle at index 1,
   * they go to indexes 2 and 3.
   */
  private void reorderOptionalActions() {
    portraitToolbar.removeView(wordbookToggle);
    portraitToolbar.removeView(translationVisibilityToggle);
    final boolean wordbookFirst =
        SpecialFeatureActionPreferences.wordbookFirst(
            wordbookEnabled,
            translationVisibilityEnabled,
            wordbookActionOrder,
            translationActionOrder);
    final int articleIndex = portraitToolbar.indexOfChild(articleToggle);
    if (wordbookFirst) {
      portraitToolbar.addView(
          wordbookToggle, articleIndex + 1, new LinearLayout.LayoutParams(dp(48), dp(48)));
      portraitToolbar.addView(
          translationVisibilityToggle,
          articleIndex + 2,
          new LinearLayout.LayoutParams(dp(48), dp(48)));
    } else {
      portraitToolbar.addView(
          translationVisibilityToggle,
          articleIndex + 1,
          new LinearLayout.LayoutParams(dp(48), dp(48)));
      portraitToolbar.addView(
          wordbookToggle,
          articleIndex + 2,
          new LinearLayout.LayoutParams(dp(48), dp(48)));
    }
  }

  public void setOnWordbookRequested(final Runnable listener) {
    onWordbookRequested = Objects.requireNonNull(listener);
  }

  public void setOnArticleSeek(final Consumer<Long> listener) {
    articleReader.setOnSeek(listener);
  }

  public void setOnArticleReadingAnchor(final Consumer<Long> listener) {
    articleReader.setOnReadingAnchor(listener);
  }

  /**
   * True only when article mode is on in portrait orientation, not fullscreen and not dismissed,
   * so a dismissed panel or a rotation reports false even though articleMode may remain set.
   */
  public boolean isArticleMode() {
    return articleMode
        && !fullscreen
        && !portraitDismissed
        && root.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Returns whether article mode was actually open; when it was, the mode is closed and listeners
   * and render are updated.
   */
  public boolean closeArticleMode() {
    if (!articleMode) return false;
    articleMode = false;
    onArticleModeChanged.run();
    articleReader.show(false);
    updateArticleToggle();
    render();
    return true;
  }

  private void toggleArticleMode() {
    // Before switching, selections are cleared, any unsaved width change is reverted and any drag
    // is committed, so no gesture outlives the card it started on.
    wordSenseSelection.dismissAll();
    finishWidthAdjustment(false);
    finishCaptionDrag(true);
    articleMode = !articleMode;
    updateArticleToggle();
    articleReader.show(articleMode);
    onArticleModeChanged.run();
    render();
  }

  private void updateArticleToggle() {
    articleToggle.setSelected(articleMode);
    final ArticleToggleStyle.Colors colors =
        ArticleToggleStyle.forTheme(surfaceTheme, articleMode);
    articleToggle.setImageTintList(ColorStateList.valueOf(colors.iconTint()));
    // Only a non-transparent style colour gets a rounded background, inset 5 dp so it sits inside
    // the 48 dp touch target.
    if (colors.background() != Color.TRANSPARENT) {
      final GradientDrawable background = new GradientDrawable();
      background.setColor(colors.background());
      background.setCornerRadius(dp(9));
      final InsetDrawable inset =
          new InsetDrawable(background, dp(5));
      articleToggle.setBackground(inset);
    } else {
      articleToggle.setBackground(null);
    }
    articleToggle.setContentDescription(
        AndroidUiStrings.get(uiLocale, "articleView"));
  }

  public void setOnPortraitSettingsClick(final Consumer<View> listener) {
    onPortraitSettingsClick = Objects.requireNonNull(listener);
  }

  /** Registers the portrait panel visibility listener and reports the current state immediately. */
  public void setOnPortraitVisibilityChange(final Consumer<Boolean> listener) {
    onPortraitVisibilityChange = Objects.requireNonNull(listener);
    listener.accept(lastPortraitVisible);
  }

  private void reportPortraitVisibility(final boolean visible) {
    // Deduplicated, so the listener hears only real transitions; the setter above reports the
    // cached value immediately.
    if (lastPortraitVisible == visible) return;
    lastPortraitVisible = visible;
    onPortraitVisibilityChange.accept(visible);
  }

  private boolean portraitAppearancePreviewActive;

  public void setPortraitAppearancePreviewVisible(final boolean visible) {
    // Stores the request; the preview appears only while not fullscreen and the panel is visible,
    // and updatePortraitToolbarVisibility re-evaluates this on every render.
    portraitAppearancePreviewActive = visible;
    updatePortraitToolbarVisibility();
    if (visible) updatePortraitToolbarPreview();
  }

  private void updatePortraitToolbarVisibility() {
    appearancePreview.showPortrait(
        portraitAppearancePreviewActive && !fullscreen && portraitPanel.getVisibility() == View.VISIBLE);
  }

  private void updatePortraitToolbarPreview() {
    appearancePreview.updatePortrait(appearance, surfaceEffects, translationTargetLanguage);
  }

  public void setLandscapeAppearancePreviewPanelRight(final int panelRight) {
    // A value of -1 is what setFullscreen passes on leaving fullscreen; render runs only in
    // fullscreen, where the preview can hide the card.
    appearancePreview.setPanelRight(panelRight, fullscreen);
    if (fullscreen) render();
  }

  private void updateLandscapeAppearancePreviewBounds() {
    appearancePreview.updateLandscapeBounds(fullscreen);
  }

  private void updateLandscapeAppearancePreview() {
    appearancePreview.updateLandscape(
        appearance, surfaceEffects, translationTargetLanguage, fontScalePercent);
  }

  public void bindWebView(final WebView webView) {
    this.webView = webView;
    // Binding clears the last snapshot through onPlayback(null), so the panel and the card stay
    // hidden until a fresh snapshot arrives for this view.
    onPlayback(null);
  }

  public void setCaptions(final CaptionDocument document) {
    CaptionTimingDiagnostics.document("overlay_source", document);
    // Raw captions are regrouped by the sentence projector before loading; setPresentationCaptions
    // loads its documents unchanged.
    model.load(naturalSentences.project(document));
    articleReader.setDocument(model.document());
    CaptionTimingDiagnostics.document("local_sentences", model.document());
    lastRenderKey = "";
    render();
  }

  /** Presentation documents already own their projection; accept them exactly as supplied. */
  public void setPresentationCaptions(final CaptionDocument document) {
    if (TranslationDiagnostics.enabled()) {
      TranslationDiagnostics.event(
          "overlay_document",
          "old="
              + TranslationDiagnostics.document(model.document())
              + " next="
              + TranslationDiagnostics.document(document)
              + " mapSize="
              + translations.size());
    }
    CaptionTimingDiagnostics.document("presentation_received", document);
    final CaptionDocument previous = model.document();
    // Open selections are closed when the document is cleared or switches to another video, since
    // their context would point at the old one.
    if (previous != null
        && (document == null || !previous.videoId().equals(document.videoId()))) {
      wordSenseSelection.dismissAll();
    }
    model.load(document);
    articleReader.setDocument(document);
    lastRenderKey = "";
    render();
  }

  /**
   * Does nothing unless diagnostics are on. It logs once per change of reason and key, and counts
   * map entries sharing this cue's video, language and source text, which shows duplicate
   * translations for repeated lines.
   */
  private void traceTranslationVisibility(final String reason) {
    if (!TranslationDiagnostics.enabled()) return;
    final CaptionDocument document = model.document();
    final CaptionDocument.CaptionCue cue = model.currentCue(lastPlayback);
    final TranslationSentenceKey key =
        document == null || cue == null ? null : TranslationSentenceKey.of(document, cue);
    final String state = reason + ":" + TranslationDiagnostics.key(key);
    if (state.equals(lastTranslationDiagnosticState)) return;
    lastTranslationDiagnosticState = state;
    final long sameText =
        key == null
            ? 0L
            : translations.keySet().stream()
                .filter(
                    item ->
                        item.videoId().equals(key.videoId())
                            && item.language().equals(key.language())
                            && item.sourceText().equals(key.sourceText()))
                .count();
    TranslationDiagnostics.event(
        "overlay_visibility",
        "reason="
            + reason
            + " key="
            + TranslationDiagnostics.key(key)
            + " mapSize="
            + translations.size()
            + " sameTextKeys="
            + sameText
            + " mediaMs="
            + (lastPlayback == null ? -1L : (long) (lastPlayback.currentSeconds() * 1_000d))
            + " fullscreen="
            + fullscreen
            + " article="
            + articleMode
            + " dismissed="
            + portraitDismissed);
  }

  /** Drives fullscreen and portrait captions from one consistent translated commit. */
  public void setTranslatedPresentation(
      final CaptionDocument document, final Map<TranslationSentenceKey, String> values) {
    if (TranslationDiagnostics.enabled()) {
      TranslationDiagnostics.event(
          "overlay_commit",
          "document=" + TranslationDiagnostics.document(document) + " translations=" + values.size());
    }
    final CaptionDocument previous = model.document();
    if (previous != null
        && (document == null || !previous.videoId().equals(document.videoId()))) {
      wordSenseSelection.dismissAll();
    }
    // Copied before the model loads, so the following render sees the document and the map as one
    // matching pair. The map must be non-null and free of null keys and values, since Map.copyOf
    // rejects nulls.
    translations = Map.copyOf(values);
    model.load(document);
    articleReader.setTranslatedPresentation(document, translations);
    lastRenderKey = "";
    render();
  }

  public void setTranslations(final Map<TranslationSentenceKey, String> values) {
    if (TranslationDiagnostics.enabled()) {
      TranslationDiagnostics.event(
          "overlay_map",
          "old=" + translations.size() + " next=" + (values == null ? 0 : values.size()));
    }
    // A null map is treated as empty; the reader and the card share the same immutable copy.
    translations = values == null ? Collections.emptyMap() : Map.copyOf(values);
    articleReader.setTranslations(translations);
    lastRenderKey = "";
    render();
  }

  /**
   * Cache keys for the two rendered texts; an empty string forces the next render to rebuild the
   * spans.
   */
  private String lastRenderKey = "";
  private String lastTranslatedRenderKey = "";
  /**
   * Second of media time last logged, so timing diagnostics emit at most one line per whole
   * second.
   */
  private long lastTimingLogSecond = -1L;
  private int fontScalePercent = 100;

  /**
   * Both render keys are cleared because span colours come from the palette even when the text is
   * unchanged.
   */
  public void setAppearance(final CaptionAppearancePalette value) {
    if (value == null || value.equals(appearance)) return;
    appearance = value;
    articleReader.setAppearance(value);
    translated.setTextColor(value.translationText());
    updatePortraitToolbarPreview();
    updateLandscapeAppearancePreview();
    lastRenderKey = "";
    lastTranslatedRenderKey = "";
    render();
  }

  public void setTargetLanguage(final String language) {
    if (language == null || language.equals(translationTargetLanguage)) return;
    translationTargetLanguage = language;
    articleReader.setTargetLanguage(language);
    updatePortraitToolbarPreview();
    updateLandscapeAppearancePreview();
    // Only the translation key is cleared, since the highlight progress depends on the target
    // language.
    lastTranslatedRenderKey = "";
    render();
  }
  public void setSurfaceEffects(final CaptionSurfaceEffects effects) {
    if (effects == null || effects.equals(surfaceEffects)) return;
    surfaceEffects = effects;
    // Refreshes the card background in whichever mode it is in, because the normal colour comes
    // from the effects.
    updateWidthAdjustmentAppearance();
    final float opacity = effects.shadowOpacityPercent() / 100f;
    // Elevation scales from 0 to 12 dp with the shadow opacity percentage; e.g. 50 percent gives 6
    // dp.
    subtitleCard.setElevation(dp(12) * opacity);
    // Shadow colours can only be set on API 28 and above; older devices keep the default shadow
    // colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      final int ambientShadow = Color.argb(effects.shadowAlpha(), 0, 0, 0);
      subtitleCard.setOutlineAmbientShadowColor(ambientShadow);
      subtitleCard.setOutlineSpotShadowColor(ambientShadow);
    }
    subtitleCard.invalidate();
    updatePortraitToolbarPreview();
    updateLandscapeAppearancePreview();
  }

  public void setFontScalePercent(final int value) {
    final int normalized = CaptionFontScale.normalize(value);
    if (normalized == fontScalePercent) return;
    fontScalePercent = normalized;
    articleReader.setFontScalePercent(normalized);
    // Source and translation sizes are both derived from the normalised percentage; render is
    // posted so it runs after the layout requested below.
    subtitle.setTextSize(
        TypedValue.COMPLEX_UNIT_SP,
        CaptionFontScale.originalSp(normalized));
    translated.setTextSize(
        TypedValue.COMPLEX_UNIT_SP,
        CaptionFontScale.translationSp(normalized));
    updateLandscapeAppearancePreview();
    subtitleCard.requestLayout();
    subtitleCard.post(this::render);
  }

  public void onPlayback(final VideoPlaybackSnapshot snapshot) {
    // A new video id resets the dismissal, so the panel comes back for each new video; unusable
    // snapshots never change the tracked id.
    if (snapshot != null
        && snapshot.isUsable()
        && !snapshot.videoId().equals(portraitVideoId)) {
      portraitVideoId = snapshot.videoId();
      portraitDismissed = false;
    }
    lastPlayback = snapshot;
    updatePortraitPlaybackButton();
    render();
  }

  public void setFullscreen(final boolean value) {
    if (fullscreen == value) return;
    // Before the flag flips, selections are closed, the reader is hidden, any width change is
    // reverted and any drag is committed under the old mode, so nothing carries state across the
    // switch.
    wordSenseSelection.dismissAll();
    articleReader.show(false);
    finishWidthAdjustment(false);
    finishCaptionDrag(true);
    fullscreen = value;
    onArticleModeChanged.run();
    applyStableCaptionWidth();
    // Leaving fullscreen clears the landscape preview edge with -1.
    if (!value) appearancePreview.setPanelRight(-1, fullscreen);
    updateLandscapeAppearancePreviewBounds();
    updatePortraitToolbarVisibility();
    subtitleCard.setClickable(value);
    subtitleCard.setLongClickable(value);
    // Returning to portrait removes drag offsets and rotation and restores centred top gravity;
    // render then places the card in the panel or below the video.
    if (!value) {
      subtitleCard.setTranslationX(0f);
      subtitleCard.setTranslationY(0f);
      subtitleCard.setRotation(0f);
      final FrameLayout.LayoutParams params =
          (FrameLayout.LayoutParams) subtitleCard.getLayoutParams();
      params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      params.leftMargin = 0;
      subtitleCard.setLayoutParams(params);
    }
    // Both portrait views are hidden here, and render shows them again only if the geometry
    // allows.
    portraitPanel.setVisibility(View.GONE);
    reopenPortraitButton.setVisibility(View.GONE);
    if (fullscreen) {
      subtitleCard.bringToFront();
    } else {
      // In portrait, keep the caption card and reopen button above the panel.
      portraitPanel.bringToFront();
      subtitleCard.bringToFront();
      reopenPortraitButton.bringToFront();
    }
    render();
  }

  public void refreshLayout() {
    render();
  }

  private void render() {
    applyStableCaptionWidth();
    // A null frame, from an exhausted quota or no current cue, hides the card later in this
    // method.
    final CaptionPresentationModel.SubtitleFrame frame =
        viewingQuotaExhausted ? null : model.project(lastPlayback);
    final boolean portrait =
        !fullscreen
            && root.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    final boolean playerVisible =
        lastPlayback != null && lastPlayback.isUsable() && lastPlayback.playerVisible();
    final boolean youtubeSheetOpen =
        portrait && lastPlayback != null && lastPlayback.youtubeSheetOpen();
    // Panel bounds are computed only in portrait with a visible player and a bound view; the last
    // non-null result is kept for drags and placement.
    final PortraitSubtitlePanelGeometry.Bounds portraitBounds =
        portrait && playerVisible && webView != null ? positionPortraitPanel() : null;
    if (portraitBounds != null) lastPortraitBounds = portraitBounds;
    final boolean sufficientPortraitSpace =
        portraitBounds != null && portraitBounds.height() >= dp(92);
    // The panel needs bounds, no dismissal, at least 92 dp of height and no open sheet. The reopen
    // badge appears only when dismissed, with the same bounds and sheet conditions but no height
    // check.
    portraitPanel.setVisibility(
        portraitBounds != null && !portraitDismissed && sufficientPortraitSpace && !youtubeSheetOpen
            ? View.VISIBLE
            : View.GONE);
    reopenPortraitButton.setVisibility(
        portraitBounds != null && portraitDismissed && !youtubeSheetOpen ? View.VISIBLE : View.GONE);
    reportPortraitVisibility(portraitPanel.getVisibility() == View.VISIBLE);
    updatePortraitToolbarVisibility();
    quotaBanner.setVisibility(
        viewingQuotaExhausted && portraitPanel.getVisibility() == View.VISIBLE
            ? View.VISIBLE
            : View.GONE);
    // Article mode replaces the card entirely while the panel is visible and the quota is not
    // exhausted.
    final boolean showArticle =
        portrait
            && articleMode
            && !viewingQuotaExhausted
            && portraitPanel.getVisibility() == View.VISIBLE;
    articleReader.show(showArticle);
    if (showArticle) {
      traceTranslationVisibility("article_mode");
      articleReader.updateClock(lastPlayback, frame);
      subtitleCard.setVisibility(View.GONE);
      subtitleCard.setClickable(false);
      subtitleCard.setLongClickable(false);
      return;
    }
    // The floating card needs captions enabled and a frame, plus either fullscreen or a visible
    // player. In portrait it also needs the same panel conditions as the panel itself, so the card
    // never floats without its panel.
    final boolean viewportAllowsCaption =
        floatingCaptionsEnabled
            && frame != null
            && (fullscreen || playerVisible)
            && (!portrait
                || (!youtubeSheetOpen
                    && !portraitDismissed
                    && portraitBounds != null
                    && portraitBounds.height() >= dp(92)));
    if (viewportAllowsCaption) {
      final long diagnosticSecond = (long) lastPlayback.currentSeconds();
      if (CaptionTimingDiagnostics.enabled() && diagnosticSecond != lastTimingLogSecond) {
        lastTimingLogSecond = diagnosticSecond;
        final long diagnosticMs = (long) (lastPlayback.currentSeconds() * 1_000d);
        CaptionDocument.CaptionCue diagnosticCue = null;
        // Finds the last cue starting at or before the current time, stopping at the first later
        // start; this relies on cues being in start order.
        for (final CaptionDocument.CaptionCue candidate : model.document().cues()) {
          if (candidate.startMs() > diagnosticMs) break;
          diagnosticCue = candidate;
        }
        final int words = diagnosticCue == null ? 0 : diagnosticCue.words().size();
        final long valid =
            diagnosticCue == null
                ? 0L
                : diagnosticCue.words().stream()
                    .filter(
                        word ->
                            word.textStart() >= 0
                                && word.textEnd() <= frame.text().length()
                                && word.textEnd() > word.textStart()
                                && word.endMs() > word.startMs())
                    .count();
        final long active =
            diagnosticCue == null
                ? 0L
                : diagnosticCue.words().stream()
                    .filter(word -> word.startMs() <= diagnosticMs && diagnosticMs < word.endMs())
                    .count();
        Log.d(
            "Y2CaptionTiming",
            "render ms="
                + diagnosticMs
                + " paused="
                + lastPlayback.paused()
                + " cueStart="
                + (diagnosticCue == null ? -1L : diagnosticCue.startMs())
                + " cueEnd="
                + (diagnosticCue == null ? -1L : diagnosticCue.endMs())
                + " words="
                + words
                + " valid="
                + valid
                + " timeActive="
                + active
                + " highlights="
                + frame.highlightRanges().size()
                + " readRanges="
                + frame.incrementalRanges().stream()
                    .filter(range -> range.state() == IncrementalCaptionHighlightPolicy.State.READ)
                    .count()
                + " activeBg="
                + Integer.toHexString(appearance.activeBackground()));
      }
      // The key covers the text, both range lists and the effect mode, so spans are rebuilt only
      // when any of them changes; the toString forms of the range lists are part of the key.
      final String renderKey =
          frame.text()
              + ":"
              + frame.incrementalRanges()
              + ":"
              + frame.highlightRanges()
              + ":"
              + currentWordEffectMode;
      // Restyling is deferred while a selection is active on the subtitle, because replacing the
      // text would disturb it; onWordSenseSelectionEnded clears the key to catch up.
      if (!renderKey.equals(lastRenderKey) && !wordSenseSelection.isSelecting(subtitle)) {
        final SpannableString styled = new SpannableString(frame.text());
        for (final IncrementalCaptionHighlightPolicy.StateRange range : frame.incrementalRanges()) {
          // With the word effect off, the active word uses the read color.
          final int color =
              currentWordEffectMode == CurrentWordEffectMode.OFF
                      && range.state() == IncrementalCaptionHighlightPolicy.State.ACTIVE
                  ? appearance.readText()
                  : appearance.colorFor(range.state());
          styled.setSpan(
              new ForegroundColorSpan(color),
              range.start(),
              range.end(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Current-word effects are applied after the state colours so they layer on top of them.
        for (final CaptionPresentationModel.HighlightRange range : frame.highlightRanges()) {
          CurrentWordEffectSpan.applyStable(
              styled,
              range.start(),
              range.end(),
              appearance,
              currentWordEffectMode,
              root.getResources().getDisplayMetrics().density);
        }
        subtitle.setText(styled);
        lastRenderKey = renderKey;
      }
      final CaptionDocument.CaptionCue cue = model.currentCue(lastPlayback);
      final CaptionDocument document = model.document();
      // Looked up by the same sentence key as the word-sense context, so the card and selection
      // agree on the translation.
      final String translation =
          cue == null || document == null
              ? null
              : translations.get(TranslationSentenceKey.of(document, cue));
      if (!translationHidden && translation != null && !translation.isBlank()) {
        final long mediaMs = (long) (lastPlayback.currentSeconds() * 1_000d);
        // The number of highlighted leading characters comes from the cue's span and the current
        // media time; 0 adds no highlight span.
        final int highlightedEnd =
            TranslationProgressPolicy.highlightedEnd(
                translationHighlightEnabled,
                translation,
                translationTargetLanguage,
                cue.startMs(),
                cue.endMs(),
                mediaMs);
        // The key includes the cue start, text, progress and both colours, so the span is rebuilt
        // only when the visible result would change.
        final String translationKey =
            cue.startMs()
                + ":"
                + translation
                + ":"
                + highlightedEnd
                + ":"
                + appearance.translationText()
                + ":"
                + appearance.translationHighlightText();
        if (!translationKey.equals(lastTranslatedRenderKey)) {
          final SpannableString styled = new SpannableString(translation);
          if (highlightedEnd > 0) {
            styled.setSpan(
                new ForegroundColorSpan(appearance.translationHighlightText()),
                0,
                highlightedEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          translated.setTextColor(appearance.translationText());
          translated.setText(styled);
          lastTranslatedRenderKey = translationKey;
        }
        translated.setVisibility(View.VISIBLE);
      } else {
        translated.setVisibility(View.GONE);
        // The key is cleared only when the translation is missing or blank; merely hiding it keeps
        // the cache, so unhiding reuses the existing spans.
        if (translation == null || translation.isBlank()) lastTranslatedRenderKey = "";
      }
      // An open landscape preview takes the card's place; width adjustment is reverted so it
      // cannot stay active on a hidden card.
      if (fullscreen && appearancePreview.isLandscapeVisible()) {
        traceTranslationVisibility("appearance_preview");
        finishWidthAdjustment(false);
        subtitleCard.setVisibility(View.GONE);
        subtitleCard.setClickable(false);
        subtitleCard.setLongClickable(false);
        return;
      }
      traceTranslationVisibility(
          translationHidden
              ? "temporarily_hidden"
              : translation == null
                  ? "missing_key"
                  : translation.isBlank() ? "blank_value" : "visible");
      subtitle.setVisibility(View.VISIBLE);
      subtitleCard.setVisibility(View.VISIBLE);
      subtitleCard.setClickable(fullscreen || isPortraitCardVisible());
      subtitleCard.setLongClickable(fullscreen || isPortraitCardVisible());
      // Before the first layout, the card height is estimated as 45 dp without a translation and
      // 76 dp with one.
      final int cardHeight =
          subtitleCard.getHeight() > 0
              ? subtitleCard.getHeight()
              : dp(translation == null ? 45 : 76);
      if (fullscreen) {
        positionFullscreenCard();
        return;
      }
      if (portrait && portraitBounds != null) {
        positionPortraitCard();
        return;
      }
      final WebView view = webView;
      if (view != null) {
        // The card is placed 60 dp above the video's bottom edge but no higher than 4 dp below the
        // padding; e.g. top 0, height 1000 and fraction 0.3 give a bottom of 300, and a 100 px
        // card at density 2 gives a top of 80.
        final int videoBottom =
            view.getTop()
                + Math.round(lastPlayback.playerBottomFraction() * view.getHeight());
        final int desiredTop = videoBottom - cardHeight - dp(60);
        final int top = Math.max(root.getPaddingTop() + dp(4), desiredTop);
        final FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams) subtitleCard.getLayoutParams();
        final int localTop = top - root.getPaddingTop();
        // A card left in the portrait panel's placement returns to the centred top gravity.
        if (params.topMargin != localTop
            || params.gravity != (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
            || params.leftMargin != 0) {
          params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
          params.leftMargin = 0;
          params.topMargin = localTop;
          subtitleCard.setLayoutParams(params);
        }
      }
    } else {
      traceTranslationVisibility(
          !floatingCaptionsEnabled
              ? "floating_captions_disabled"
              : frame == null ? "no_frame" : "viewport_or_dismissed");
      finishWidthAdjustment(false);
      subtitleCard.setVisibility(View.GONE);
      subtitleCard.setClickable(false);
      subtitleCard.setLongClickable(false);
      // The render key is cleared so the next visible frame is restyled from scratch.
      lastRenderKey = "";
    }
  }

  /**
   * Called only from render when the view exists and the snapshot is usable. It derives the panel
   * bounds from the view's position, size and the player bottom fraction with a 48 dp toolbar, and
   * rewrites the layout params only when they change.
   */
  private PortraitSubtitlePanelGeometry.Bounds positionPortraitPanel() {
    final WebView view = webView;
    final int viewTop = view.getTop();
    final PortraitSubtitlePanelGeometry.Bounds bounds =
        PortraitSubtitlePanelGeometry.calculate(
            root.getPaddingTop(),
            root.getHeight() - root.getPaddingBottom(),
            viewTop,
            view.getWidth(),
            view.getHeight(),
            lastPlayback.playerBottomFraction(),
            dp(48));
    final FrameLayout.LayoutParams params =
        (FrameLayout.LayoutParams) portraitPanel.getLayoutParams();
    if (params.topMargin != bounds.top() - root.getPaddingTop()
        || params.height != bounds.height()) {
      params.topMargin = bounds.top() - root.getPaddingTop();
      params.height = bounds.height();
      portraitPanel.setLayoutParams(params);
    }
    return bounds;
  }

  private int dp(final float value) {
    // Rounds to the nearest pixel; e.g. 48 dp at density 2.75 gives 132 px.
    return Math.round(value * root.getResources().getDisplayMetrics().density);
  }
}
