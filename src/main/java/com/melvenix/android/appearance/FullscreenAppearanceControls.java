/*
 * Builds and runs a settings panel laid over a FrameLayout. In fullscreen it adds a gear and a
 * one-tap translation toggle; the scrolling panel itself holds a main page and two subpages, for
 * appearance and special features, and one page is visible at a time. The constructor reads the
 * saved theme, appearance, languages and feature flags from several preference stores, sends the
 * appearance to the caller's consumers, then builds every view in display order. Later setters
 * register callbacks, and most of them report the current value at once. User edits change the
 * in-memory state, save it and notify the matching consumer, while refresh methods reapply
 * localized text and theme colors to views kept in shared lists. Panel placement differs between
 * fullscreen and portrait and is recomputed when the root changes size.
 */
package com.melvenix.android.appearance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.melvenix.android.R;
import com.melvenix.android.account.AccountLogoutConfirmationGate;
import com.melvenix.android.account.AndroidPricingUrl;
import com.melvenix.android.account.AndroidViewingQuotaStrings;
import com.melvenix.android.caption.CaptionTrackOption;
import com.melvenix.android.caption.asr.LocalAsrStrings;
import com.melvenix.android.caption.ui.RoundedWordHighlightSpan;
import com.melvenix.android.shared.AndroidLanguageOptions;
import com.melvenix.android.shared.AndroidUiStrings;
import com.melvenix.android.shared.TapFeedback;
import com.melvenix.android.translation.AndroidTranslationSource;
import com.melvenix.android.translation.AndroidTranslationSourceStore;
import com.melvenix.android.translation.TranslationVisibilityStrings;
import com.melvenix.android.word.WordbookPreferenceStore;
import com.melvenix.android.word.WordbookStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Settings panel for caption appearance, languages, account state and special features. It is
 * opened from the fullscreen gear or from an anchor in portrait mode.
 */
public final class FullscreenAppearanceControls {
    /**
     * Panel colors copied from the reader theme by applyThemeColors; they are not final so a theme
     * switch can overwrite them. label() compares a new label's color against WHITE and MUTED to
     * decide which ink list it joins, so these fields must already hold theme colors before any
     * label is built.
     */
    private int BG = 0xFF0F172A;
    private int FIELD = 0xFF1E293B;
    private int MUTED = 0xFFDBE4EF;
    private int BORDER = 0xFF64748B;
    private int WHITE = 0xFFF8FAFC;
    /**
     * Starts as DARK, but the constructor replaces it with the stored theme before any view is
     * created.
     */
    private ReaderSurfaceTheme theme = ReaderSurfaceTheme.DARK;
    /**
     * Callbacks default to no-ops so views can fire them before the host registers anything. Each
     * setter rejects null through Objects.requireNonNull, except setAvailableUpdate, which swaps a
     * null listener for a no-op.
     */
    private Consumer<ReaderSurfaceTheme> onReaderThemeChange = ignored -> {};
    private Consumer<String> onUpgradeRequested = ignored -> {};
    private Runnable onLogoutRequested = () -> {};
    private Runnable onUpdateRequested = () -> {};
    private Runnable onWebsiteRequested = () -> {};
    /**
     * Decides whether a long press may reveal logout and whether a confirmation may proceed; it is
     * reset whenever the logout action is hidden again.
     */
    private final AccountLogoutConfirmationGate logoutGate = new AccountLogoutConfirmationGate();
    /**
     * Labels registered by label() according to their ink color at creation; refreshThemeSurfaces
     * recolors primary ones with WHITE and secondary ones with MUTED after a theme switch.
     */
    private final List<TextView> primaryInk = new ArrayList<>();
    private final List<TextView> secondaryInk = new ArrayList<>();
    /**
     * Views whose background is a field-colored rounded box; refreshThemeSurfaces gives each a new
     * background built from the current FIELD and BORDER.
     */
    private final List<View> fieldSurfaces = new ArrayList<>();
    private final List<EditText> themedInputs = new ArrayList<>();
    /**
     * Dropdowns whose background is rethemed and whose adapter is told its data changed, so rows
     * rebound through getView pick up the new colors.
     */
    private final List<Spinner> themedDropdowns = new ArrayList<>();
    private final List<TextView> themeChoices = new ArrayList<>();
    /**
     * Three parallel lists filled by addPercentSlider in the same order: index 0 is the background
     * opacity slider and index 1 the shadow slider. applySchemeAppearance and refreshTexts walk
     * them by shared index, so they must always grow together.
     */
    private final List<SeekBar> localizedPercentSliders = new ArrayList<>();
    private final List<String> localizedPercentKeys = new ArrayList<>();
    private final List<TextView> localizedPercentValues = new ArrayList<>();
    private Consumer<Boolean> onNaturalSentenceProcessingChange = ignored -> {};
    /**
     * Description text per optional feature, kept so refreshTexts can reload each one in the new
     * UI language.
     */
    private final EnumMap<OptionalFeatureDescriptionStrings.Key, TextView> specialDescriptions =
            new EnumMap<>(OptionalFeatureDescriptionStrings.Key.class);
    private Runnable onAsrRequested = () -> {};
    private boolean asrEnabled;
    /**
     * Install progress for on-device speech recognition, -1 until setAsrStatus supplies a value;
     * it is passed unchanged to LocalAsrStrings.statusLabel.
     */
    private int asrProgress = -1;
    private String asrError;
    private Consumer<Boolean> onWordbookEnabledChange = ignored -> {};
    private Consumer<Boolean> onTranslationOptionEnabledChange = ignored -> {};
    private Consumer<Boolean> onTranslationHighlightEnabledChange = ignored -> {};
    private Consumer<Boolean> onFloatingCaptionsEnabledChange = ignored -> {};
    private Consumer<Boolean> onPortraitPlaybackControlEnabledChange = ignored -> {};
    private Runnable onTranslationVisibilityClick = () -> {};
    private Consumer<CurrentWordEffectMode> onCurrentWordEffectChange = ignored -> {};
    private Consumer<Boolean> onPortraitAppearancePreviewChange = ignored -> {};
    private Consumer<String> onUiLanguageChange = ignored -> {};
    private Consumer<Integer> onLandscapeAppearancePreviewChange = ignored -> {};
    /**
     * The source actually requested, derived from the saved choice and the account plan. The saved
     * choice itself is kept unchanged in {@link #savedTranslationSource}.
     */
    private AndroidTranslationSource effectiveTranslationSource = AndroidTranslationSource.GOOGLE;
    private Consumer<AndroidTranslationSource> onTranslationSourceChange = ignored -> {};

    private final Context context;
    private final FrameLayout root;
    private final Consumer<CaptionAppearancePalette> listener;
    private final Consumer<String> onSourceChange;
    private final Consumer<String> onTargetChange;
    private final Consumer<Integer> onFontScaleChange;
    private final Consumer<CaptionSurfaceEffects> onSurfaceEffectsChange;
    private final AndroidLanguageOptions languages;
    private final AndroidTranslationSourceStore translationSourceStore;
    private final WordbookPreferenceStore wordbookPreferences;
    private final SpecialFeatureActionPreferences specialActionPreferences;
    private final List<TextView> localizedLabels = new ArrayList<>();
    private final List<String> localizedKeys = new ArrayList<>();
    /**
     * Caption tracks offered in the source dropdown, held as an unmodifiable copy; dropdown
     * position 0 is the automatic entry and track i sits at position i + 1.
     */
    private List<CaptionTrackOption> tracks = Collections.emptyList();
    /**
     * Either "auto" or the key of one of the current tracks; setAvailableTracks resets it to
     * "auto" when its track disappears.
     */
    private String sourceChoice = "auto";
    /**
     * The source the user saved, read from the store at construction and written only when a Pro
     * account taps a different chip.
     */
    private AndroidTranslationSource savedTranslationSource;
    private String uiLocale;
    private final ReaderThemeStore themeStore;
    private final CaptionAppearancePreferenceStore store;

    /**
     * Writes whatever surfaceEffects holds when it runs, not when it was created. One shared
     * instance is needed so removeCallbacks can cancel a pending delayed write.
     */
    private final Runnable persistSurfaceEffects;

    private CaptionAppearancePalette colors;
    private CurrentWordEffectMode currentWordEffectMode;
    private int fontScalePercent;
    private CaptionSurfaceEffects surfaceEffects;
    private final ImageView gear;
    private final TextView landscapeTranslationToggle;
    private final ScrollView panel;
    private final LinearLayout mainSettings;
    private final LinearLayout appearanceSettings;
    private final LinearLayout specialSettings;
    private final ImageView specialBackButton;
    private final TextView specialPageTitle;
    private final TextView naturalSentenceLabel;
    private final Switch naturalSentenceSwitch;
    private final TextView naturalSentenceDescription;
    private final TextView specialWordbookLabel;
    private final Switch wordbookSwitch;
    private final TextView specialTranslationLabel;
    private final Switch translationVisibilitySwitch;
    private final TextView specialTranslationHighlightLabel;
    private final Switch translationHighlightSwitch;
    private final TextView specialFloatingCaptionsLabel;
    private final Switch floatingCaptionsSwitch;
    private final TextView specialPortraitPlaybackLabel;
    private final Switch portraitPlaybackSwitch;
    private final TextView asrLabel;
    private final TextView asrAction;
    private final TextView asrDescription;
    private final TextView asrUsagePrivacy;
    private final TextView settingsCloseButton;
    private final TextView accountPlanLabel;
    private final LinearLayout membershipIdentityGroup;
    private final TextView websiteLink;
    private final TextView viewingQuotaNotice;
    private final TextView upgradeButton;
    private final Spinner uiSpinner;
    private final Spinner sourceSpinner;
    private final Spinner targetSpinner;
    private final TextView googleTranslationChoice;
    private final TextView contextTranslationChoice;
    private final TextView translationSourceProHint;
    /**
     * Shared guard for the UI, source and target dropdowns: their listeners ignore callbacks while
     * it is false, which covers initial setup and adapter rebuilds.
     */
    private boolean selectionsReady;
    private final TextView smallerFontButton;
    private final TextView fontScaleLabel;
    private final TextView largerFontButton;
    private final TextView appearanceEntry;
    private final TextView specialEntry;
    private View shortcutDivider;
    private final LinearLayout updateFooter;
    private final TextView updateNotice;
    private final TextView updateButton;
    // Shown only for a signed-in e-mail; the logout button inside stays hidden until the e-mail
    // label is long-pressed.
    private final LinearLayout logoutFooter;
    private final View logoutDivider;
    private final TextView accountEmailLabel;
    private final TextView logoutButton;
    private final ImageView appearanceBackButton;
    private final TextView appearancePageTitle;
    private final AndroidAppearanceSchemeStrip schemeStrip;
    private final TextView presetToggle;
    private final LinearLayout presetGrid;
    private final AppearancePresetPanel presetPanel;
    private final TextView currentWordEffectLabel;
    private final Spinner currentWordEffectSpinner;
    private final TextView wordBackgroundLabel;
    private final Spinner wordBackgroundSpinner;
    private final AppearanceColorEditor colorEditor;

    /**
     * Which subpage is showing; both false means the main page. showAppearance and showSpecial set
     * only their own flag, while showMain and closePanel clear both.
     */
    private boolean appearanceScreen;
    private boolean specialScreen;
    /**
     * Mirrors the last setFullscreen value; it gates the gear, the translation toggle, the
     * landscape preview report and the panel placement.
     */
    private boolean fullscreen;
    private boolean portraitAvailable;
    /**
     * Last view passed to togglePortraitSettings; refreshLayout places the portrait popup above it
     * while it is attached and measured.
     */
    private View portraitSettingsAnchor;
    /**
     * Cleared while the effect dropdown is rebuilt and set again by a posted runnable, so the
     * rebuild's own selection callback is not taken as a user choice; the next flag works the same
     * way for the word background dropdown.
     */
    private boolean currentWordEffectReady;
    private boolean wordBackgroundReady;
    /** Suppresses the switch listener while the switch is set programmatically. */
    private boolean refreshingNaturalSentenceSwitch;
    private boolean viewingQuotaExhausted;
    private boolean translationHidden;
    private boolean isProAccount;
    /**
     * The confirmation dialog now shown, or null; at most one exists, and its dismiss listener
     * checks identity before clearing this field.
     */
    private AlertDialog logoutConfirmation;
    /**
     * Null when no update is offered; a non-null value makes refreshUpdateTexts show the footer.
     */
    private String availableUpdateVersion;

    /**
     * Builds the whole panel at once. Saved settings are read and sent to the three consumers
     * first, then the gear, the translation toggle and the panel pages are created in display
     * order, and finally the theme is applied to every registered view. Every later method assumes
     * the views created here exist.
     */
    public FullscreenAppearanceControls(
            Context context,
            FrameLayout root,
            Consumer<CaptionAppearancePalette> listener,
            Consumer<String> onSourceChange,
            Consumer<String> onTargetChange,
            Consumer<Integer> onFontScaleChange,
            Consumer<CaptionSurfaceEffects> onSurfaceEffectsChange) {
        this.context = context;
        this.root = root;
        this.listener = listener;
        this.onSourceChange = onSourceChange;
        this.onTargetChange = onTargetChange;
        this.onFontScaleChange = onFontScaleChange;
        this.onSurfaceEffectsChange = onSurfaceEffectsChange;
        this.languages = new AndroidLanguageOptions(context);
        this.translationSourceStore = new AndroidTranslationSourceStore(context);
        this.wordbookPreferences = new WordbookPreferenceStore(context);
        this.specialActionPreferences = new SpecialFeatureActionPreferences(context);
        this.savedTranslationSource = translationSourceStore.read();
        this.uiLocale = languages.uiLanguage();
        this.themeStore = new ReaderThemeStore(context);
        // The theme must be read and its colors copied before any view is created, because label()
        // and round() use the copied colors at construction time.
        this.theme = themeStore.read();
        applyThemeColors();
        this.store = new CaptionAppearancePreferenceStore(context);
        // Defined before the sliders so their code can delay writes; it reads surfaceEffects at
        // run time, so a delayed run stores the latest drag value rather than an old one.
        persistSurfaceEffects = () -> store.writeSurfaceEffects(surfaceEffects);
        this.colors = store.read();
        this.currentWordEffectMode = store.readCurrentWordEffectMode();
        this.fontScalePercent = store.readFontScalePercent();
        this.surfaceEffects = store.readSurfaceEffects();
        // Sends the stored appearance, font scale and surface effects to the caller before any
        // control exists, so captions render with saved settings even if the panel is never
        // opened.
        listener.accept(colors);
        onFontScaleChange.accept(fontScalePercent);
        onSurfaceEffectsChange.accept(surfaceEffects);

        gear = new ImageView(context);
        gear.setImageResource(R.drawable.ic_settings_gear);
        gear.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The 11 dp inset on each side of the 46 dp gear box leaves 24 dp for the icon.
        int inset = dp(11);
        gear.setPadding(inset, inset, inset, inset);
        // The gear tint is a fixed light color whatever the theme; refreshThemeSurfaces resets it
        // to the same value.
        gear.setImageTintList(ColorStateList.valueOf(0xDDF8FAFC));
        gear.setContentDescription(AndroidUiStrings.get(uiLocale, "fullscreenSettingsOpen"));
        gear.setClickable(true);
        gear.setFocusable(true);
        gear.setBackground(null);
        // A tap only opens or closes the panel in fullscreen, because toggle() returns early
        // otherwise.
        gear.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            toggle();
        });
        root.addView(gear, new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.TOP | Gravity.LEFT));
        // The gear stays hidden until setFullscreen(true).
        gear.setVisibility(View.GONE);

        // One-touch translation visibility toggle, placed below the gear in fullscreen.
        landscapeTranslationToggle = new TextView(context);
        // The glyph text is fixed and not localized; only the content description follows the UI
        // language.
        landscapeTranslationToggle.setText("\u6587/A");
        landscapeTranslationToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        landscapeTranslationToggle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        landscapeTranslationToggle.setGravity(Gravity.CENTER);
        landscapeTranslationToggle.setBackground(null);
        landscapeTranslationToggle.setClickable(true);
        landscapeTranslationToggle.setFocusable(true);
        landscapeTranslationToggle.setVisibility(View.GONE);
        // The click is only forwarded. Nothing is flipped here; the host reports the new state
        // back through setTranslationHidden.
        landscapeTranslationToggle.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            onTranslationVisibilityClick.run();
        });
        root.addView(landscapeTranslationToggle, new FrameLayout.LayoutParams(
                dp(46), dp(46), Gravity.TOP | Gravity.LEFT));
        // Applies visibility, color and description once; the toggle stays hidden here because
        // fullscreen is still false.
        updateLandscapeTranslationToggle();

        panel = new ScrollView(context);
        panel.setBackground(round(BG, BORDER, 6));
        panel.setElevation(dp(24));
        panel.setFillViewport(false);
        panel.setVerticalScrollBarEnabled(true);
        panel.setVisibility(View.GONE);
        // The initial 250 by 300 dp size is provisional; refreshLayout rewrites gravity, margins,
        // width and height before the panel is shown.
        root.addView(panel, new FrameLayout.LayoutParams(dp(250), dp(300), Gravity.CENTER_VERTICAL | Gravity.LEFT));
        // Recomputes placement only when the root's width or height actually changed, not on every
        // layout pass; a move without a resize leaves the panel alone.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)
                    || (bottom - top) != (oldBottom - oldTop)) {
                refreshLayout();
            }
        });

        // One scrolling column holds the three pages as siblings, and visibility decides which
        // page is seen; all start in the main-page state.
        LinearLayout content = column();
        content.setPadding(dp(14), dp(12), dp(14), dp(14));
        panel.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mainSettings = column();
        content.addView(mainSettings, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        appearanceSettings = column();
        content.addView(appearanceSettings, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        appearanceSettings.setVisibility(View.GONE);
        specialSettings = column();
        content.addView(specialSettings, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        specialSettings.setVisibility(View.GONE);

        LinearLayout specialHeader = row();
        specialHeader.setGravity(Gravity.CENTER_VERTICAL);
        specialBackButton = new ImageView(context);
        specialBackButton.setImageResource(R.drawable.ic_settings_back);
        specialBackButton.setImageTintList(ColorStateList.valueOf(WHITE));
        int backInset = dp(6);
        specialBackButton.setPadding(backInset, dp(8), backInset, dp(8));
        // Back from the special page goes through showMain, which also saves pending appearance
        // values.
        specialBackButton.setOnClickListener(ignored -> showMain());
        specialHeader.addView(specialBackButton, new LinearLayout.LayoutParams(dp(31), dp(36)));
        specialPageTitle = label(
                WordbookStrings.get(uiLocale, WordbookStrings.Key.SPECIAL), 15, WHITE, true);
        specialPageTitle.setGravity(Gravity.CENTER_VERTICAL);
        specialHeader.addView(specialPageTitle, new LinearLayout.LayoutParams(
                0, dp(36), 1f));
        specialSettings.addView(specialHeader);
        LinearLayout naturalSentenceRow = row();
        naturalSentenceRow.setGravity(Gravity.CENTER_VERTICAL);
        naturalSentenceLabel = label(NaturalSentenceStrings.get(uiLocale).title(), 13, WHITE, true);
        naturalSentenceLabel.setGravity(Gravity.CENTER_VERTICAL);
        naturalSentenceRow.addView(naturalSentenceLabel, new LinearLayout.LayoutParams(
                0, dp(49), 1f));
        naturalSentenceSwitch = new Switch(context);
        // The initial check is set before the listener is attached, so it neither writes the
        // preference back nor notifies anyone.
        naturalSentenceSwitch.setChecked(specialActionPreferences.naturalSentenceProcessingEnabled());
        naturalSentenceSwitch.setContentDescription(naturalSentenceLabel.getText());
        // User changes are saved together with the current plan flag, then reported. Programmatic
        // refreshes are dropped by the refreshing flag before they reach the store.
        naturalSentenceSwitch.setOnCheckedChangeListener((ignored, enabled) -> {
            if (refreshingNaturalSentenceSwitch) return;
            specialActionPreferences.setNaturalSentenceProcessingEnabled(enabled, isProAccount);
            onNaturalSentenceProcessingChange.accept(enabled);
        });
        naturalSentenceRow.addView(naturalSentenceSwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(49)));
        specialSettings.addView(naturalSentenceRow);
        naturalSentenceRow.setVisibility(View.GONE);
        naturalSentenceDescription = label(NaturalSentenceStrings.get(uiLocale).description(), 11, MUTED, false);
        naturalSentenceDescription.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams naturalSentenceDescriptionParams
                = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        naturalSentenceDescriptionParams.bottomMargin = dp(9);
        specialSettings.addView(naturalSentenceDescription, naturalSentenceDescriptionParams);
        naturalSentenceDescription.setVisibility(View.GONE);
        // Loads the localized title and description and syncs the switch with the refreshing flag
        // raised, so no listener fires during construction.
        refreshNaturalSentenceControls();
        LinearLayout wordbookRow = row();
        wordbookRow.setGravity(Gravity.CENTER_VERTICAL);
        specialWordbookLabel = label(
                WordbookStrings.get(uiLocale, WordbookStrings.Key.WORDS), 13, WHITE, true);
        specialWordbookLabel.setGravity(Gravity.CENTER_VERTICAL);
        wordbookRow.addView(specialWordbookLabel, new LinearLayout.LayoutParams(
                0, dp(49), 1f));
        wordbookSwitch = new Switch(context);
        wordbookSwitch.setChecked(wordbookPreferences.enabled());
        // Saves the wordbook flag, tells the special-feature preferences about it, then notifies
        // the host, in that order, so the host sees the stored state.
        wordbookSwitch.setOnCheckedChangeListener((ignored, enabled) -> {
            wordbookPreferences.setEnabled(enabled);
            specialActionPreferences.onWordbookEnabledChange(enabled);
            onWordbookEnabledChange.accept(enabled);
        });
        wordbookRow.addView(wordbookSwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(49)));
        specialSettings.addView(wordbookRow);
        addOptionalFeatureDescription(OptionalFeatureDescriptionStrings.Key.WORDBOOK);
        LinearLayout translationRow = row();
        translationRow.setGravity(Gravity.CENTER_VERTICAL);
        specialTranslationLabel = label(
                TranslationVisibilityStrings.get(uiLocale, TranslationVisibilityStrings.Key.FEATURE),
                13, WHITE, true);
        specialTranslationLabel.setGravity(Gravity.CENTER_VERTICAL);
        translationRow.addView(specialTranslationLabel, new LinearLayout.LayoutParams(
                0, dp(49), 1f));
        translationVisibilitySwitch = new Switch(context);
        translationVisibilitySwitch.setChecked(specialActionPreferences.translationOptionEnabled());
        // The fullscreen translation toggle is visible only while this option is on, so it is
        // refreshed before the host is told.
        translationVisibilitySwitch.setOnCheckedChangeListener((ignored, enabled) -> {
            specialActionPreferences.setTranslationOptionEnabled(enabled);
            updateLandscapeTranslationToggle();
            onTranslationOptionEnabledChange.accept(enabled);
        });
        translationRow.addView(translationVisibilitySwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(49)));
        specialSettings.addView(translationRow);
        addOptionalFeatureDescription(OptionalFeatureDescriptionStrings.Key.HIDE_TRANSLATION);

        LinearLayout translationHighlightRow = row();
        translationHighlightRow.setGravity(Gravity.CENTER_VERTICAL);
        specialTranslationHighlightLabel = label(
                AndroidUiStrings.get(uiLocale, "translationHighlight"), 13, WHITE, true);
        specialTranslationHighlightLabel.setGravity(Gravity.CENTER_VERTICAL);
        translationHighlightRow.addView(specialTranslationHighlightLabel,
                new LinearLayout.LayoutParams(0, dp(49), 1f));
        translationHighlightSwitch = new Switch(context);
        translationHighlightSwitch.setChecked(specialActionPreferences.translationHighlightEnabled());
        translationHighlightSwitch.setContentDescription(specialTranslationHighlightLabel.getText());
        translationHighlightSwitch.setOnCheckedChangeListener((ignored, enabled) -> {
            specialActionPreferences.setTranslationHighlightEnabled(enabled);
            onTranslationHighlightEnabledChange.accept(enabled);
        });
        translationHighlightRow.addView(translationHighlightSwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(49)));
        specialSettings.addView(translationHighlightRow);

        LinearLayout floatingPilotRow = row();
        floatingPilotRow.setGravity(Gravity.CENTER_VERTICAL);
        specialFloatingCaptionsLabel = label(
                AndroidUiStrings.get(uiLocale, "floatingCaptions"), 13, WHITE, true);
        specialFloatingCaptionsLabel.setGravity(Gravity.CENTER_VERTICAL);
        floatingPilotRow.addView(specialFloatingCaptionsLabel, new LinearLayout.LayoutParams(
                0, dp(49), 1f));
        floatingCaptionsSwitch = new Switch(context);
        floatingCaptionsSwitch.setChecked(specialActionPreferences.floatingCaptionsEnabled());
        floatingCaptionsSwitch.setContentDescription(specialFloatingCaptionsLabel.getText());
        floatingCaptionsSwitch.setOnCheckedChangeListener((ignored, enabled) -> {
            specialActionPreferences.setFloatingCaptionsEnabled(enabled);
            onFloatingCaptionsEnabledChange.accept(enabled);
        });
        floatingPilotRow.addView(floatingCaptionsSwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(49)));
        specialSettings.addView(floatingPilotRow);
        addOptionalFeatureDescription(OptionalFeatureDescriptionStrings.Key.FLOATING_CAPTIONS);
        LinearLayout portraitPlaybackRow = row();
        portraitPlaybackRow.setGravity(Gravity.CENTER_VERTICAL);
        specialPortraitPlaybackLabel = label(
                AndroidUiStrings.get(uiLocale, "quickPlayPause"), 13, WHITE, true);
        specialPortraitPlaybackLabel.setGravity(Gravity.CENTER_VERTICAL);
        portraitPlaybackRow.addView(specialPortraitPlaybackLabel, new LinearLayout.LayoutParams(
                0, dp(49), 1f));
        portraitPlaybackSwitch = new Switch(context);
        portraitPlaybackSwitch.setChecked(specialActionPreferences.portraitPlaybackControlEnabled());
        portraitPlaybackSwitch.setContentDescription(specialPortraitPlaybackLabel.getText());
        portraitPlaybackSwitch.setOnCheckedChangeListener((ignored, enabled) -> {
            specialActionPreferences.setPortraitPlaybackControlEnabled(enabled);
            onPortraitPlaybackControlEnabledChange.accept(enabled);
        });
        portraitPlaybackRow.addView(portraitPlaybackSwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(49)));
        specialSettings.addView(portraitPlaybackRow);
        addOptionalFeatureDescription(OptionalFeatureDescriptionStrings.Key.QUICK_PLAY_PAUSE);
        LinearLayout asrRow = row();
        asrRow.setGravity(Gravity.CENTER_VERTICAL);
        // Index 0 selects the title text; refreshAsrLabel reloads the title, both descriptions and
        // the status action on every status or language change.
        asrLabel = label(LocalAsrStrings.get(uiLocale, 0), 13, WHITE, true);
        asrLabel.setGravity(Gravity.CENTER_VERTICAL);
        asrRow.addView(asrLabel, new LinearLayout.LayoutParams(0, dp(49), 1f));
        // Empty until refreshAsrLabel fills in the status label derived from install state,
        // progress and error.
        asrAction = label("", 11, 0xFF93C5FD, true);
        asrAction.setGravity(Gravity.CENTER);
        asrAction.setPadding(dp(6), 0, dp(6), 0);
        asrAction.setClickable(true);
        asrAction.setFocusable(true);
        asrAction.setBackground(round(FIELD, BORDER, 5));
        fieldSurfaces.add(asrAction);
        // A tap always forwards to the host, whatever the current status; the host decides what to
        // start.
        TapFeedback.onClick(asrAction, ignored -> onAsrRequested.run());
        asrRow.addView(asrAction, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));
        specialSettings.addView(asrRow);
        asrDescription = label(LocalAsrStrings.description(uiLocale, 0),
                11, MUTED, false);
        asrDescription.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams asrDescriptionParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        asrDescriptionParams.topMargin = dp(3);
        specialSettings.addView(asrDescription, asrDescriptionParams);
        asrUsagePrivacy = label(
                LocalAsrStrings.description(uiLocale, 1),
                11, MUTED, false);
        asrUsagePrivacy.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams asrUsagePrivacyParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        asrUsagePrivacyParams.topMargin = dp(8);
        asrUsagePrivacyParams.bottomMargin = dp(10);
        specialSettings.addView(asrUsagePrivacy, asrUsagePrivacyParams);
        refreshAsrLabel();

        LinearLayout title = row();
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Registered by key so refreshTexts can reload it after a UI language switch.
        TextView settingsTitle = localized("title", 16, WHITE, true);
        settingsTitle.setGravity(Gravity.CENTER_VERTICAL);
        settingsTitle.setMinHeight(dp(34));
        title.addView(settingsTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        settingsCloseButton = label("\u00d7", 24, MUTED, false);
        settingsCloseButton.setGravity(Gravity.CENTER);
        settingsCloseButton.setContentDescription(AndroidUiStrings.get(uiLocale, "settingsClose"));
        // Close goes through closePanel, so pending appearance values are saved and subpage state
        // is cleared.
        TapFeedback.onClick(settingsCloseButton, ignored -> closePanel());
        title.addView(settingsCloseButton, new LinearLayout.LayoutParams(dp(34), dp(34)));
        mainSettings.addView(title);

        LinearLayout accountRow = row();
        accountRow.setGravity(Gravity.CENTER_VERTICAL);
        // "Free" is shown until setAccountState supplies a plan name.
        accountPlanLabel = label("Free", 14, WHITE, true);
        accountPlanLabel.setGravity(Gravity.CENTER_VERTICAL);
        // Plan label and website link form one group; its width changes when the quota notice shows.
        membershipIdentityGroup = row();
        membershipIdentityGroup.setGravity(Gravity.CENTER_VERTICAL);
        membershipIdentityGroup.addView(accountPlanLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));
        accountRow.addView(membershipIdentityGroup, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The link text is a fixed string drawn in the theme accent; taps go to the host's website
        // callback.
        websiteLink = label("Y2 Reader", 12, theme.accent(), true);
        websiteLink.setGravity(Gravity.CENTER);
        websiteLink.setPadding(dp(8), 0, dp(8), 0);
        websiteLink.setFocusable(true);
        TapFeedback.onClick(websiteLink, ignored -> onWebsiteRequested.run());
        membershipIdentityGroup.addView(websiteLink, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        // Empty and hidden until refreshViewingQuotaNotice runs; it shares the row with the plan
        // group and the upgrade button.
        viewingQuotaNotice = label("", 11, theme.accent(), true);
        viewingQuotaNotice.setGravity(Gravity.CENTER_VERTICAL);
        viewingQuotaNotice.setMaxLines(3);
        viewingQuotaNotice.setPadding(dp(6), 0, dp(3), 0);
        viewingQuotaNotice.setClickable(true);
        viewingQuotaNotice.setFocusable(true);
        // The pricing address is computed at tap time from the current UI locale, so it follows
        // language changes.
        TapFeedback.onClick(viewingQuotaNotice,
                ignored -> onUpgradeRequested.accept(AndroidPricingUrl.forLocale(uiLocale)));
        viewingQuotaNotice.setVisibility(View.GONE);
        accountRow.addView(viewingQuotaNotice, new LinearLayout.LayoutParams(
                0, dp(48), 1f));
        upgradeButton = localized("upgradePlan", 12, theme.accent(), true);
        upgradeButton.setGravity(Gravity.CENTER);
        upgradeButton.setPadding(dp(12), 0, dp(12), 0);
        upgradeButton.setMinHeight(dp(36));
        upgradeButton.setClickable(true);
        upgradeButton.setFocusable(true);
        upgradeButton.setBackground(round(FIELD, theme.accent(), 6));
        TapFeedback.onClick(upgradeButton,
                ignored -> onUpgradeRequested.accept(AndroidPricingUrl.forLocale(uiLocale)));
        accountRow.addView(upgradeButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams accountRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accountRowParams.bottomMargin = dp(8);
        mainSettings.addView(accountRow, accountRowParams);
        // Each call adds a localized caption and a themed dropdown to the main page, in the order
        // they appear on screen.
        uiSpinner = addDropdown(mainSettings, "ui");
        sourceSpinner = addDropdown(mainSettings, "source");
        targetSpinner = addDropdown(mainSettings, "target");

        TextView translationSourceTitle = localized("translationSource", 13, MUTED, true);
        translationSourceTitle.setGravity(Gravity.CENTER_VERTICAL);
        translationSourceTitle.setMinHeight(dp(25));
        LinearLayout.LayoutParams translationSourceTitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        translationSourceTitleParams.topMargin = dp(3);
        mainSettings.addView(translationSourceTitle, translationSourceTitleParams);
        LinearLayout translationSourceRow = row();
        translationSourceRow.setGravity(Gravity.CENTER_VERTICAL);
        // Both chips change the saved source only for Pro accounts;
        // refreshTranslationSourceChoices paints their selected and enabled state.
        googleTranslationChoice = translationSourceChip(
                "translationSourceGoogle", AndroidTranslationSource.GOOGLE);
        contextTranslationChoice = translationSourceChip(
                "translationSourceContext", AndroidTranslationSource.CONTEXT);
        translationSourceRow.addView(googleTranslationChoice, new LinearLayout.LayoutParams(
                0, dp(38), 1f));
        LinearLayout.LayoutParams contextChoiceParams = new LinearLayout.LayoutParams(
                0, dp(38), 1f);
        contextChoiceParams.leftMargin = dp(5);
        translationSourceRow.addView(contextTranslationChoice, contextChoiceParams);
        mainSettings.addView(translationSourceRow);
        translationSourceProHint = localized("translationSourceProDescription", 11, MUTED, false);
        LinearLayout.LayoutParams translationSourceProHintParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        translationSourceProHintParams.topMargin = dp(3);
        translationSourceProHintParams.bottomMargin = dp(4);
        mainSettings.addView(translationSourceProHint, translationSourceProHintParams);
        refreshTranslationSourceChoices();

        addThemeSelector(mainSettings);

        // Initial selections are applied while selectionsReady is still false and before any
        // listener is attached, so they neither write the language back nor notify the host.
        updateOptions(
                uiSpinner,
                AndroidLanguageOptions.UI.stream()
                        .map(AndroidLanguageOptions.Option::label)
                        .collect(Collectors.toList()),
                AndroidLanguageOptions.indexOf(AndroidLanguageOptions.UI, uiLocale));
        updateOptions(
                targetSpinner,
                AndroidLanguageOptions.TARGET.stream()
                        .map(AndroidLanguageOptions.Option::label)
                        .collect(Collectors.toList()),
                AndroidLanguageOptions.indexOf(AndroidLanguageOptions.TARGET, languages.targetLanguage()));
        refreshSourceDropdown();
        // The position maps straight into AndroidLanguageOptions.UI. A real change saves the
        // language, relabels the whole panel through refreshTexts, then notifies the host.
        uiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                ((SettingsSpinner) parent).selectionFeedback();
                // Callbacks while not ready and out-of-range positions are dropped; the feedback
                // call above still runs for them.
                if (!selectionsReady || position < 0 || position >= AndroidLanguageOptions.UI.size()) {
                    return;
                }
                String selected = AndroidLanguageOptions.UI.get(position).code();
                if (!selected.equals(uiLocale)) {
                    uiLocale = selected;
                    languages.setUiLanguage(selected);
                    refreshTexts();
                    onUiLanguageChange.accept(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Compares against the saved target rather than a field, so picking the language already
        // saved does nothing.
        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                ((SettingsSpinner) parent).selectionFeedback();
                if (!selectionsReady || position < 0 || position >= AndroidLanguageOptions.TARGET.size()) {
                    return;
                }
                String selected = AndroidLanguageOptions.TARGET.get(position).code();
                if (!selected.equals(languages.targetLanguage())) {
                    languages.setTargetLanguage(selected);
                    onTargetChange.accept(selected);
                    // Preset previews depend on the target language.
                    refreshPresetCards();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                ((SettingsSpinner) parent).selectionFeedback();
                // Position 0 is the automatic entry and track i is at i + 1, so valid positions
                // run from 0 to tracks.size() inclusive; with two tracks, position 2 selects
                // tracks.get(1).
                if (!selectionsReady || position < 0 || position > tracks.size()) {
                    return;
                }
                String selected = position == 0 ? "auto" : tracks.get(position - 1).key();
                if (!sourceChoice.equals(selected)) {
                    sourceChoice = selected;
                    onSourceChange.accept(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Enables the three language listeners only after their selections and listeners are in
        // place; the re-enable that refreshSourceDropdown posts sets the same value again.
        selectionsReady = true;

        TextView size = localized("size", 13, MUTED, true);
        size.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        size.setMinHeight(dp(30));
        sizeParams.topMargin = dp(3);
        mainSettings.addView(size, sizeParams);
        LinearLayout fontRow = row();
        fontRow.setGravity(Gravity.CENTER_VERTICAL);
        smallerFontButton = fontButton("A\u2212");
        smallerFontButton.setContentDescription(AndroidUiStrings.get(uiLocale, "decreaseSubtitleSize"));
        // Each press asks CaptionFontScale for one step in the given direction.
        TapFeedback.onClick(smallerFontButton, ignored -> changeFontScale(-1));
        fontRow.addView(smallerFontButton, new LinearLayout.LayoutParams(
                dp(48), dp(39)));
        // Text and button states are filled in by refreshFontScale below.
        fontScaleLabel = label("", 14, WHITE, true);
        fontScaleLabel.setGravity(Gravity.CENTER);
        fontRow.addView(fontScaleLabel, new LinearLayout.LayoutParams(0, dp(39), 1f));
        largerFontButton = fontButton("A+");
        largerFontButton.setContentDescription(AndroidUiStrings.get(uiLocale, "increaseSubtitleSize"));
        TapFeedback.onClick(largerFontButton, ignored -> changeFontScale(1));
        fontRow.addView(largerFontButton, new LinearLayout.LayoutParams(dp(48), dp(39)));
        mainSettings.addView(fontRow);
        refreshFontScale();

        // Opens the appearance subpage, which first hides any revealed logout action.
        appearanceEntry = localized("appearance", 13, WHITE, true);
        appearanceEntry.setGravity(Gravity.CENTER_VERTICAL);
        appearanceEntry.setPadding(dp(11), dp(8), dp(8), dp(8));
        appearanceEntry.setMinHeight(dp(41));
        appearanceEntry.setBackground(round(FIELD, BORDER, 5));
        fieldSurfaces.add(appearanceEntry);
        appearanceEntry.setCompoundDrawablePadding(dp(5));
        appearanceEntry.setContentDescription(AndroidUiStrings.get(uiLocale, "appearanceOpen"));
        appearanceEntry.setClickable(true);
        TapFeedback.onClick(appearanceEntry, ignored -> showAppearance());
        LinearLayout.LayoutParams appearanceEntryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appearanceEntryParams.topMargin = dp(13);
        mainSettings.addView(appearanceEntry, appearanceEntryParams);

        // Built with label() rather than localized() because its text joins a WordbookStrings
        // value and a trailing marker; refreshTexts rebuilds it separately.
        specialEntry = label(
                WordbookStrings.get(uiLocale, WordbookStrings.Key.SPECIAL) + "  \u203a",
                13, WHITE, true);
        specialEntry.setGravity(Gravity.CENTER_VERTICAL);
        specialEntry.setPadding(dp(11), dp(8), dp(8), dp(8));
        specialEntry.setMinHeight(dp(41));
        specialEntry.setBackground(round(FIELD, BORDER, 5));
        fieldSurfaces.add(specialEntry);
        TapFeedback.onClick(specialEntry, ignored -> showSpecial());
        LinearLayout.LayoutParams specialEntryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        specialEntryParams.topMargin = dp(8);
        mainSettings.addView(specialEntry, specialEntryParams);

        // Drawn in a fixed slate color at first; refreshThemeSurfaces recolors it with BORDER.
        shortcutDivider = new View(context);
        shortcutDivider.setBackgroundColor(0xFF334155);
        LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        divider.topMargin = dp(17);
        mainSettings.addView(shortcutDivider, divider);
        TextView shortcuts = localized("shortcuts", 13, MUTED, true);
        LinearLayout.LayoutParams shortcutsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shortcutsParams.topMargin = dp(12);
        shortcutsParams.bottomMargin = dp(8);
        mainSettings.addView(shortcuts, shortcutsParams);
        // Each help row pairs a gesture label with its description, and both are registered for
        // relabeling.
        addShortcutHelpRow(mainSettings, "captionEdgeGesture", "moveCaption");
        addShortcutHelpRow(mainSettings, "doubleTapGesture", "adjustWidth");
        addShortcutHelpRow(mainSettings, "singleTapGesture", "seekPlayback");

        // Stays hidden until setAvailableUpdate receives a non-blank version.
        updateFooter = column();
        updateFooter.setPadding(dp(11), dp(10), dp(11), dp(10));
        updateFooter.setBackground(round(FIELD, BORDER, 6));
        LinearLayout.LayoutParams updateFooterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateFooterParams.topMargin = dp(8);
        updateFooterParams.bottomMargin = dp(9);
        mainSettings.addView(updateFooter, updateFooterParams);
        updateNotice = label("", 12, WHITE, true);
        updateNotice.setSingleLine(false);
        updateNotice.setGravity(Gravity.CENTER_VERTICAL);
        updateFooter.addView(updateNotice, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateButton = label("", 12, 0xFF93C5FD, true);
        updateButton.setPadding(0, dp(8), 0, dp(3));
        updateButton.setMinHeight(dp(34));
        updateButton.setGravity(Gravity.CENTER_VERTICAL);
        updateButton.setClickable(true);
        updateButton.setFocusable(true);
        TapFeedback.onClick(updateButton, ignored -> onUpdateRequested.run());
        updateFooter.addView(updateButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateFooter.setVisibility(View.GONE);

        logoutFooter = column();
        logoutFooter.setVisibility(View.GONE);
        logoutDivider = new View(context);
        logoutDivider.setBackgroundColor(BORDER);
        LinearLayout.LayoutParams logoutDividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        logoutDividerParams.topMargin = dp(9);
        logoutDividerParams.bottomMargin = dp(11);
        logoutFooter.addView(logoutDivider, logoutDividerParams);
        // Long-pressing the e-mail label reveals the logout button.
        accountEmailLabel = label("", 12, MUTED, false);
        accountEmailLabel.setGravity(Gravity.CENTER);
        accountEmailLabel.setSingleLine(false);
        accountEmailLabel.setHorizontallyScrolling(false);
        accountEmailLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
        accountEmailLabel.setVisibility(View.GONE);
        accountEmailLabel.setFocusable(true);
        LinearLayout.LayoutParams accountEmailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accountEmailParams.bottomMargin = dp(9);
        logoutFooter.addView(accountEmailLabel, accountEmailParams);
        logoutButton = localized("accountLogout", 12, MUTED, false);
        logoutButton.setGravity(Gravity.CENTER);
        logoutButton.setMinHeight(dp(38));
        logoutButton.setClickable(true);
        logoutButton.setFocusable(true);
        logoutButton.setBackground(round(FIELD, BORDER, 5));
        fieldSurfaces.add(logoutButton);
        secondaryInk.add(logoutButton);
        logoutButton.setVisibility(View.GONE);
        // A tap opens a confirmation dialog rather than logging out directly.
        TapFeedback.onClick(logoutButton, ignored -> requestLogoutConfirmation());
        logoutFooter.addView(logoutButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Returning false when the gate refuses leaves the long press unconsumed; when it accepts,
        // the logout button appears and stays until hideLogoutAction runs.
        accountEmailLabel.setOnLongClickListener(ignored -> {
            if (!logoutGate.revealFromLongPress()) {
                return false;
            }
            logoutButton.setVisibility(View.VISIBLE);
            return true;
        });
        mainSettings.addView(logoutFooter);

        LinearLayout appearanceTitleRow = row();
        appearanceTitleRow.setBaselineAligned(false);
        appearanceTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        appearanceTitleRow.setPadding(0, dp(4), 0, dp(6));
        ImageView appearanceBackIcon = new ImageView(context);
        appearanceBackIcon.setImageResource(R.drawable.ic_settings_back);
        appearanceBackIcon.setImageTintList(ColorStateList.valueOf(WHITE));
        appearanceBackIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        appearanceBackIcon.setPadding(dp(6), dp(8), dp(6), dp(8));
        appearanceBackButton = appearanceBackIcon;
        appearanceBackButton.setContentDescription(AndroidUiStrings.get(uiLocale, "backSettings"));
        appearanceBackButton.setClickable(true);
        TapFeedback.onClick(appearanceBackButton, ignored -> showMain());
        appearanceTitleRow.addView(appearanceBackButton, new LinearLayout.LayoutParams(
                dp(31), dp(36)));
        // The page title reuses the entry label without its trailing arrow.
        appearancePageTitle = localized("appearance", 15, WHITE, true);
        // localized() registered this title under "appearance", so refreshTexts first restores the
        // full entry text and strips the marker again at a later step; that stripping must stay
        // after its key loop.
        appearancePageTitle.setText(
                AndroidUiStrings.get(uiLocale, "appearance").replace("  \u203a", ""));
        appearancePageTitle.setGravity(Gravity.CENTER_VERTICAL);
        appearancePageTitle.setIncludeFontPadding(false);
        appearancePageTitle.setMinHeight(dp(36));
        appearanceTitleRow.addView(appearancePageTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        appearanceSettings.addView(appearanceTitleRow);

        // The strip reads colors, effects, theme and locale through suppliers, so it always sees
        // the current fields, and it applies a chosen scheme through applySchemeAppearance.
        schemeStrip = new AndroidAppearanceSchemeStrip(
                context,
                appearanceSettings,
                () -> colors,
                () -> surfaceEffects,
                () -> theme,
                () -> uiLocale,
                this::applySchemeAppearance);

        presetToggle = localized("presets", 13, WHITE, true);
        // The plain localized text is replaced at once by the decorated form; refreshPresetToggle
        // rebuilds it whenever the grid opens or closes and after relabeling.
        presetToggle.setText("\ud83c\udfa8  " + AndroidUiStrings.get(uiLocale, "presets") + "  \u25be");
        presetToggle.setGravity(Gravity.CENTER_VERTICAL);
        presetToggle.setPadding(dp(11), dp(8), dp(8), dp(8));
        presetToggle.setMinHeight(dp(40));
        presetToggle.setBackground(round(FIELD, BORDER, 5));
        fieldSurfaces.add(presetToggle);
        presetToggle.setClickable(true);
        presetToggle.setContentDescription(AndroidUiStrings.get(uiLocale, "presets"));
        LinearLayout.LayoutParams presetToggleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        presetToggleParams.topMargin = dp(7);
        appearanceSettings.addView(presetToggle, presetToggleParams);

        presetGrid = column();
        presetGrid.setVisibility(View.GONE);
        appearanceSettings.addView(presetGrid);
        // The preset panel gets the initial colors, theme, border and locale; refreshPresetCards
        // passes newer values later.
        presetPanel = new AppearancePresetPanel(
                context,
                presetGrid,
                languages,
                colors,
                theme,
                BORDER,
                uiLocale,
                palette -> {
                    // The host is notified only for a different palette, but the palette is saved
                    // and the other editors refreshed even when the chosen preset equals the
                    // current one.
                    if (!palette.equals(colors)) {
                        colors = palette;
                        listener.accept(colors);
                    }
                    store.write(colors);
                    schemeStrip.onAppearanceEdited();
                    refreshRows();
                });
        // The grid opens when it is not visible and closes otherwise; the toggle text then
        // reflects the new state.
        TapFeedback.onClick(presetToggle, ignored -> {
            boolean open = presetGrid.getVisibility() != View.VISIBLE;
            presetGrid.setVisibility(open ? View.VISIBLE : View.GONE);
            refreshPresetToggle();
        });

        // Order matters: applySchemeAppearance treats slider 0 as background opacity and slider 1
        // as shadow opacity.
        addPercentSlider(appearanceSettings, "opacity", true);
        addPercentSlider(appearanceSettings, "shadow", false);

        currentWordEffectLabel = label(CurrentWordEffectMode.title(uiLocale), 13, MUTED, true);
        currentWordEffectLabel.setMinHeight(dp(29));
        currentWordEffectLabel.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams currentWordEffectLabelParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentWordEffectLabelParams.topMargin = dp(7);
        appearanceSettings.addView(currentWordEffectLabel, currentWordEffectLabelParams);
        // Options come from CurrentWordEffectMode.OPTIONS, so a dropdown position is also an index
        // into that list.
        currentWordEffectSpinner = new SettingsSpinner(context);
        currentWordEffectSpinner.setBackground(round(FIELD, BORDER, 4));
        themedDropdowns.add(currentWordEffectSpinner);
        LinearLayout.LayoutParams currentWordEffectSpinnerParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        currentWordEffectSpinnerParams.bottomMargin = dp(9);
        appearanceSettings.addView(currentWordEffectSpinner, currentWordEffectSpinnerParams);
        refreshCurrentWordEffectOptions();
        // A real choice updates the field, saves it and notifies the host; repeats of the current
        // mode and callbacks from rebuilds are ignored.
        currentWordEffectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((SettingsSpinner) parent).selectionFeedback();
                if (!currentWordEffectReady || position < 0
                        || position >= CurrentWordEffectMode.OPTIONS.size()) {
                    return;
                }
                CurrentWordEffectMode selected = CurrentWordEffectMode.OPTIONS.get(position);
                if (currentWordEffectMode != selected) {
                    currentWordEffectMode = selected;
                    store.setCurrentWordEffectMode(selected);
                    onCurrentWordEffectChange.accept(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        wordBackgroundLabel = label(WordBackgroundStyle.title(uiLocale), 13, MUTED, true);
        wordBackgroundLabel.setMinHeight(dp(29));
        wordBackgroundLabel.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams wordBackgroundLabelParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wordBackgroundLabelParams.topMargin = dp(7);
        appearanceSettings.addView(wordBackgroundLabel, wordBackgroundLabelParams);
        wordBackgroundSpinner = new SettingsSpinner(context);
        wordBackgroundSpinner.setBackground(round(FIELD, BORDER, 4));
        themedDropdowns.add(wordBackgroundSpinner);
        LinearLayout.LayoutParams wordBackgroundSpinnerParams =
                new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        wordBackgroundSpinnerParams.bottomMargin = dp(9);
        appearanceSettings.addView(wordBackgroundSpinner, wordBackgroundSpinnerParams);
        refreshWordBackgroundOptions();
        // Options are recomputed at callback time with the same rule used to build the adapter. A
        // choice replaces the palette with the chosen style, notifies, saves and refreshes the
        // other editors.
        wordBackgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((SettingsSpinner) parent).selectionFeedback();
                List<WordBackgroundStyle> options = wordBackgroundOptions();
                if (!wordBackgroundReady || position < 0 || position >= options.size()) {
                    return;
                }
                WordBackgroundStyle selected = options.get(position);
                if (colors.wordBackgroundStyle() != selected) {
                    colors = colors.withWordBackgroundStyle(selected);
                    listener.accept(colors);
                    store.write(colors);
                    schemeStrip.onAppearanceEdited();
                    refreshRows();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView colorSection = localized("colors", 14, WHITE, true);
        colorSection.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams colorSectionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        colorSection.setMinHeight(dp(36));
        colorSectionParams.topMargin = dp(6);
        appearanceSettings.addView(colorSection, colorSectionParams);
        // Color edits replace the palette and notify the host; this callback then refreshes
        // presets, the word background list and the scheme strip, but not the color rows.
        colorEditor = new AppearanceColorEditor(
                context,
                appearanceSettings,
                colors,
                BG,
                WHITE,
                MUTED,
                BORDER,
                uiLocale,
                store,
                value -> {
                    colors = value;
                    listener.accept(value);
                    refreshPresetCards();
                    refreshWordBackgroundOptions();
                    schemeStrip.onAppearanceEdited();
                });
        themedInputs.addAll(colorEditor.inputs());
        TextView hint = localized("hint", 11, 0xFF94A3B8, false);
        hint.setGravity(Gravity.CENTER);
        hint.setMinHeight(dp(32));
        appearanceSettings.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout actions = row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView reset = action("reset");
        reset.setMinHeight(dp(38));
        reset.setPadding(dp(5), dp(8), dp(5), dp(8));
        // Reset is delegated to the color editor, whose change callback spreads the new colors.
        TapFeedback.onClick(reset, ignored -> resetColors());
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        resetParams.rightMargin = dp(6);
        actions.addView(reset, resetParams);
        TextView done = action("done");
        done.setMinHeight(dp(38));
        done.setPadding(dp(5), dp(8), dp(5), dp(8));
        TapFeedback.onClick(done, ignored -> showMain());
        actions.addView(done, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        appearanceSettings.addView(actions);
        // A second size listener, narrower than the first: it acts only in fullscreen or while the
        // portrait panel is open.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((fullscreen || (portraitAvailable && isPanelOpen()))
                    && ((right - left) != (oldRight - oldLeft)
                    || (bottom - top) != (oldBottom - oldTop))) {
                refreshLayout();
            }
        });
        // Runs once every themed view exists, painting the whole panel with the current theme and
        // filling the color rows.
        refreshThemeSurfaces();
    }

    /**
     * The suffix marker is chosen from the grid's visibility at call time, so this must run after
     * the visibility changes.
     */
    private void refreshPresetToggle() {
        presetToggle.setText("\ud83c\udfa8  " + AndroidUiStrings.get(uiLocale, "presets")
                + (presetGrid.getVisibility() == View.VISIBLE ? "  \u25b4" : "  \u25be"));
        presetToggle.setContentDescription(AndroidUiStrings.get(uiLocale, "presets"));
    }

    /**
     * Passes the latest colors, theme, border and locale so preset previews match current
     * settings.
     */
    private void refreshPresetCards() {
        presetPanel.refresh(colors, theme, BORDER, uiLocale);
    }

    /** Preset styles, plus {@link WordBackgroundStyle#CUSTOM} when it is the current style. */
    private List<WordBackgroundStyle> wordBackgroundOptions() {
        List<WordBackgroundStyle> options = new ArrayList<>(WordBackgroundStyle.PRESETS);
        // CUSTOM is appended only while it is the current style, so the spinner still has a
        // position for it without offering it as a normal choice.
        if (colors.wordBackgroundStyle() == WordBackgroundStyle.CUSTOM) {
            options.add(WordBackgroundStyle.CUSTOM);
        }
        return options;
    }

    /**
     * Labels follow CurrentWordEffectMode.OPTIONS in the current UI language, and the selected
     * index is the current mode's position in that list.
     */
    private void refreshCurrentWordEffectOptions() {
        // Ignore the selection callback caused by rebuilding the adapter.
        currentWordEffectReady = false;
        List<String> labels = CurrentWordEffectMode.OPTIONS.stream()
                .map(mode -> mode.label(uiLocale))
                .collect(Collectors.toList());
        ((SettingsSpinner) currentWordEffectSpinner).resetFeedback();
        updateOptions(currentWordEffectSpinner, labels, CurrentWordEffectMode.OPTIONS.indexOf(currentWordEffectMode));
        // Re-arming is posted so the selection callback caused by the new adapter arrives while
        // the flag is still false.
        currentWordEffectSpinner.post(() -> currentWordEffectReady = true);
    }

    /** Registers the listener and reports the current mode immediately. */
    public void setOnCurrentWordEffectChange(
            Consumer<CurrentWordEffectMode> listener) {
        onCurrentWordEffectChange = Objects.requireNonNull(listener);
        onCurrentWordEffectChange.accept(currentWordEffectMode);
    }

    /**
     * Builds an adapter whose rows show a color swatch beside each label. The options list is
     * captured by the adapter, so positions map to styles until the next rebuild.
     */
    private void refreshWordBackgroundOptions() {
        List<WordBackgroundStyle> options = wordBackgroundOptions();
        List<String> labels = options.stream()
                .map(style -> style.label(uiLocale))
                .collect(Collectors.toList());
        // Ignore the selection callback caused by rebuilding the adapter.
        wordBackgroundReady = false;
        ((SettingsSpinner) wordBackgroundSpinner).resetFeedback();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, labels) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                return wordBackgroundOptionRow(
                        options.get(position), labels.get(position), false);
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                return wordBackgroundOptionRow(
                        options.get(position), labels.get(position), true);
            }
        };
        wordBackgroundSpinner.setAdapter(adapter);
        // Selection is set without animation; CUSTOM is in the list exactly when it is current, so
        // the current style is always found.
        wordBackgroundSpinner.setSelection(
                options.indexOf(colors.wordBackgroundStyle()), false);
        wordBackgroundSpinner.post(() -> wordBackgroundReady = true);
    }

    /**
     * Builds a new row on every bind and ignores the recycled view; the popup variant gets taller
     * padding and a field-colored background.
     */
    private View wordBackgroundOptionRow(
            WordBackgroundStyle style, String label, boolean popup) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(popup ? 8 : 2), dp(8), dp(popup ? 8 : 2));
        if (popup) row.setBackgroundColor(FIELD);
        View swatch = new View(context);
        GradientDrawable drawable;
        // Styles without a background get a transparent swatch outlined in BORDER; the others get
        // a vertical gradient and stroke from a RoundedWordHighlightSpan built with the active
        // background, active text color and screen density.
        if (!style.hasBackground()) {
            drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);
        } else {
            RoundedWordHighlightSpan preview = new RoundedWordHighlightSpan(
                    style,
                    colors.activeBackground(),
                    colors.activeText(),
                    context.getResources().getDisplayMetrics().density);
            drawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, preview.gradientStops());
            drawable.setStroke(dp(1), preview.strokeColor());
        }
        if (!style.hasBackground()) drawable.setStroke(dp(1), BORDER);
        drawable.setCornerRadius(dp(5));
        swatch.setBackground(drawable);
        row.addView(swatch, new LinearLayout.LayoutParams(dp(26), dp(19)));
        TextView text = label(label, 12, WHITE, false);
        // Rows are rebuilt on every bind with the current colours, so they stay out of the ink list.
        primaryInk.remove(text);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(0, dp(popup ? 28 : 32), 1f);
        textParams.leftMargin = dp(10);
        row.addView(text, textParams);
        row.setContentDescription(label);
        return row;
    }

    /**
     * Null becomes an empty list, otherwise the list is copied. An equal list returns early, which
     * avoids rebuilding the dropdown and resetting its feedback.
     */
    public void setAvailableTracks(List<CaptionTrackOption> options) {
        List<CaptionTrackOption> stable = options == null
                ? Collections.emptyList()
                : List.copyOf(options);
        if (tracks.equals(stable)) {
            return;
        }
        tracks = stable;
        // If the chosen track is gone, the choice falls back to auto; for example, choosing key
        // "b" and then receiving only track "a" leaves sourceChoice at "auto".
        if (!"auto".equals(sourceChoice)
                && tracks.stream().noneMatch(option -> sourceChoice.equals(option.key()))) {
            sourceChoice = "auto";
        }
        refreshSourceDropdown();
    }

    /**
     * The null check covers calls made before the source dropdown exists. Labels start with the
     * localized automatic entry; the selected position is the chosen track's index plus one, or 0
     * when the choice is auto or not found.
     */
    private void refreshSourceDropdown() {
        if (sourceSpinner == null) return;
        List<String> labels = new ArrayList<>();
        labels.add(AndroidUiStrings.get(uiLocale, "auto"));
        for (CaptionTrackOption option : tracks) {
            labels.add(option.displayName());
        }
        int selected = 0;
        for (int index = 0; index < tracks.size(); index++) {
            if (tracks.get(index).key().equals(sourceChoice)) {
                selected = index + 1;
            }
        }
        // Listener callbacks are disabled during the rebuild and re-enabled by a posted runnable,
        // so the rebuild is not reported as a user choice.
        selectionsReady = false;
        updateOptions(sourceSpinner, labels, selected);
        sourceSpinner.post(() -> selectionsReady = true);
    }

    /**
     * Adds a titled row with a right-aligned percent value and a 0 to 100 slider below it, bound
     * to background opacity or to shadow opacity. Drags update the effects at once and save them
     * after a pause.
     */
    private void addPercentSlider(
            LinearLayout container,
            String label,
            boolean backgroundOpacity) {
        LinearLayout row = row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = localized(label, 13, MUTED, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setMinHeight(dp(27));
        row.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView value = label("", 12, WHITE, false);
        value.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        value.setMinHeight(dp(27));
        row.addView(value, new LinearLayout.LayoutParams(
                dp(43), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(7);
        container.addView(row, rowParams);

        SeekBar slider = new SeekBar(context);
        slider.setMax(100);
        slider.setProgress(backgroundOpacity
                ? surfaceEffects.backgroundOpacityPercent()
                : surfaceEffects.shadowOpacityPercent());
        stylePercentSlider(slider);
        slider.setThumbTintList(ColorStateList.valueOf(0xFF71FBF6));
        value.setText(slider.getProgress() + "%");
        slider.setContentDescription(AndroidUiStrings.get(uiLocale, label));
        localizedPercentSliders.add(slider);
        localizedPercentKeys.add(label);
        localizedPercentValues.add(value);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                TapFeedback.tap(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count; setProgress calls from applySchemeAppearance land here
                // with fromUser false and are ignored.
                if (!fromUser) return;
                surfaceEffects = backgroundOpacity
                        ? surfaceEffects.withBackground(progress)
                        : surfaceEffects.withShadow(progress);
                value.setText(progress + "%");
                onSurfaceEffectsChange.accept(surfaceEffects);
                schemeStrip.onAppearanceEdited();
                // Persist after a short pause instead of on every drag step.
                panel.removeCallbacks(persistSurfaceEffects);
                // Each drag step cancels the pending write and schedules a new one, so saving
                // happens 150 ms after the last step; twenty steps inside that window cause one
                // write.
                panel.postDelayed(persistSurfaceEffects, 150);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb writes at once and cancels the pending delayed write.
                panel.removeCallbacks(persistSurfaceEffects);
                store.writeSurfaceEffects(surfaceEffects);
            }
        });
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        sliderParams.bottomMargin = dp(5);
        container.addView(slider, sliderParams);
    }

    /**
     * Builds a two-layer progress drawable: a BORDER track and an accent fill clipped from the
     * left. The layer ids tell SeekBar which layer is background and which is progress, which it
     * clips by level. It runs again on theme change so the track uses the new BORDER.
     */
    private void stylePercentSlider(SeekBar slider) {
        GradientDrawable track = new GradientDrawable();
        track.setColor(BORDER);
        track.setCornerRadius(dp(4));
        track.setSize(dp(1), dp(8));

        GradientDrawable fillShape = new GradientDrawable();
        fillShape.setColor(0xFF71FBF6);
        fillShape.setCornerRadius(dp(4));
        fillShape.setSize(dp(1), dp(8));
        ClipDrawable fill = new ClipDrawable(fillShape, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                track, fill});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        slider.setProgressDrawable(drawable);
        slider.setSplitTrack(false);
    }

    /**
     * Adds three chips in the fixed order light, paper, dark; refreshThemeChoices relies on that
     * order and on exactly three chips.
     */
    private void addThemeSelector(LinearLayout container) {
        TextView title = localized("themeStyle", 13, MUTED, true);
        title.setMinHeight(dp(27));
        title.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(5);
        container.addView(title, titleParams);

        LinearLayout choices = row();
        choices.setGravity(Gravity.CENTER_VERTICAL);
        ReaderSurfaceTheme[] values = new ReaderSurfaceTheme[]{
                ReaderSurfaceTheme.LIGHT, ReaderSurfaceTheme.PAPER, ReaderSurfaceTheme.DARK};
        String[] keys = new String[]{"themeLight", "themePaper", "themeDark"};
        for (int index = 0; index < values.length; index++) {
            ReaderSurfaceTheme value = values[index];
            TextView choice = localized(keys[index], 11, WHITE, true);
            choice.setGravity(Gravity.CENTER);
            choice.setMinHeight(dp(36));
            choice.setClickable(true);
            choice.setFocusable(true);
            // Text shrinks from 11 sp down to 9 sp in 1 sp steps to fit the chip.
            choice.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
            TapFeedback.onClick(choice, ignored -> selectTheme(value));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(36), 1f);
            if (index != 0) params.leftMargin = dp(5);
            choices.addView(choice, params);
            themeChoices.add(choice);
        }
        LinearLayout.LayoutParams choicesParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        choicesParams.bottomMargin = dp(5);
        container.addView(choices, choicesParams);
        refreshThemeChoices();
    }

    /** Copies the current reader theme's colors into the panel color fields. */
    private void applyThemeColors() {
        BG = theme.background();
        FIELD = theme.field();
        MUTED = theme.muted();
        BORDER = theme.border();
        WHITE = theme.foreground();
    }

    /** Registers the listener and reports the current theme immediately. */
    public void setOnReaderThemeChange(Consumer<ReaderSurfaceTheme> listener) {
        onReaderThemeChange = Objects.requireNonNull(listener);
        onReaderThemeChange.accept(theme);
    }

    /** Registers the listener and reports the effective setting immediately. */
    public void setOnNaturalSentenceProcessingChange(Consumer<Boolean> listener) {
        onNaturalSentenceProcessingChange = Objects.requireNonNull(listener);
        onNaturalSentenceProcessingChange.accept(naturalSentenceProcessingEnabled());
    }

    /** The saved preference, resolved against any debug override. */
    public boolean naturalSentenceProcessingEnabled() {
        return NaturalSentenceProcessingDebugConfig.resolveNaturalSentenceProcessingEnabled(
                specialActionPreferences.naturalSentenceProcessingEnabled());
    }

    /** Refreshes the localized copy and re-syncs the switch without notifying listeners. */
    private void refreshNaturalSentenceControls() {
        NaturalSentenceStrings.Copy copy = NaturalSentenceStrings.get(uiLocale);
        naturalSentenceLabel.setText(copy.title());
        naturalSentenceDescription.setText(copy.description());
        refreshingNaturalSentenceSwitch = true;
        // The flag is raised around setChecked so the listener returns before writing or
        // notifying; without it, relabeling would save the value again and fire the host callback.
        naturalSentenceSwitch.setChecked(specialActionPreferences.naturalSentenceProcessingEnabled());
        refreshingNaturalSentenceSwitch = false;
        naturalSentenceSwitch.setContentDescription(copy.title());
    }

    /** Registers the listener and reports the persisted value immediately. */
    public void setOnWordbookEnabledChange(Consumer<Boolean> listener) {
        onWordbookEnabledChange = Objects.requireNonNull(listener);
        onWordbookEnabledChange.accept(wordbookPreferences.enabled());
    }

    /**
     * Passes through the ordering value held by the special-feature preferences.
     */
    public long wordbookActionOrder() {
        return specialActionPreferences.wordbookOrder();
    }

    public long translationActionOrder() {
        return specialActionPreferences.translationOrder();
    }

    /** Registers the listener and reports the persisted value immediately. */
    public void setOnTranslationOptionEnabledChange(Consumer<Boolean> listener) {
        onTranslationOptionEnabledChange = Objects.requireNonNull(listener);
        onTranslationOptionEnabledChange.accept(
                specialActionPreferences.translationOptionEnabled());
    }

    /** Registers the listener and reports the persisted value immediately. */
    public void setOnTranslationHighlightEnabledChange(Consumer<Boolean> listener) {
        onTranslationHighlightEnabledChange = Objects.requireNonNull(listener);
        onTranslationHighlightEnabledChange.accept(specialActionPreferences.translationHighlightEnabled());
    }

    /** Registers the listener and reports the persisted value immediately. */
    public void setOnFloatingCaptionsEnabledChange(Consumer<Boolean> listener) {
        onFloatingCaptionsEnabledChange = Objects.requireNonNull(listener);
        onFloatingCaptionsEnabledChange.accept(specialActionPreferences.floatingCaptionsEnabled());
    }

    /** Registers the listener and reports the persisted value immediately. */
    public void setOnPortraitPlaybackControlEnabledChange(Consumer<Boolean> listener) {
        onPortraitPlaybackControlEnabledChange = Objects.requireNonNull(listener);
        onPortraitPlaybackControlEnabledChange.accept(
                specialActionPreferences.portraitPlaybackControlEnabled());
    }

    /**
     * Stores the callback only; nothing is reported on registration.
     */
    public void setOnAsrRequested(Runnable listener) {
        onAsrRequested = Objects.requireNonNull(listener);
    }

    /**
     * Saves the install flag, progress and error, then redraws the status; any non-null error,
     * even an empty one, counts as failed.
     */
    public void setAsrStatus(boolean installed, int progressPercent, String error) {
        this.asrEnabled = installed;
        this.asrProgress = progressPercent;
        this.asrError = error;
        refreshAsrLabel();
    }

    /**
     * Reloads all texts as well as the status, so refreshTexts uses it for language changes too;
     * the action's description joins the title and the status.
     */
    private void refreshAsrLabel() {
        asrLabel.setText(LocalAsrStrings.get(uiLocale, 0));
        asrDescription.setText(
                LocalAsrStrings.description(uiLocale, 0));
        asrUsagePrivacy.setText(LocalAsrStrings.description(
                uiLocale, 1));
        boolean failed = asrError != null;
        String label = LocalAsrStrings.statusLabel(uiLocale, asrEnabled, asrProgress, failed);
        asrAction.setText(label);
        asrAction.setContentDescription(asrLabel.getText() + " " + label);
    }

    public void setOnTranslationVisibilityClick(Runnable listener) {
        onTranslationVisibilityClick = Objects.requireNonNull(listener);
    }

    /**
     * Only mirrors the host's state on the fullscreen toggle; nothing is saved here.
     */
    public void setTranslationHidden(boolean hidden) {
        this.translationHidden = hidden;
        updateLandscapeTranslationToggle();
    }

    /** Applies visibility, color and accessibility text of the fullscreen translation toggle. */
    private void updateLandscapeTranslationToggle() {
        // Visible only in fullscreen with the translation option on. The hidden state draws
        // brighter, at alpha 0.8, the shown state dimmer at 0.43, and the description names what a
        // tap would do: show when hidden, hide otherwise.
        if (landscapeTranslationToggle == null) return;
        landscapeTranslationToggle.setVisibility(
                fullscreen && specialActionPreferences.translationOptionEnabled()
                        ? View.VISIBLE
                        : View.GONE);
        int foreground = translationHidden ? 0xD8E2E8F0 : 0xB4C7CDD7;
        landscapeTranslationToggle.setTextColor(foreground);
        landscapeTranslationToggle.setAlpha(translationHidden ? 0.8f : 0.43f);
        landscapeTranslationToggle.setContentDescription(TranslationVisibilityStrings.get(uiLocale,
                translationHidden
                        ? TranslationVisibilityStrings.Key.SHOW
                        : TranslationVisibilityStrings.Key.HIDE));
    }

    /**
     * Stored only; the quota notice and the upgrade button pass it the pricing address for the
     * current locale.
     */
    public void setOnUpgradeRequested(Consumer<String> listener) {
        onUpgradeRequested = Objects.requireNonNull(listener);
    }

    public void setOnWebsiteRequested(Runnable listener) {
        onWebsiteRequested = Objects.requireNonNull(listener);
    }

    public void setOnLogoutRequested(Runnable listener) {
        onLogoutRequested = Objects.requireNonNull(listener);
    }

    /**
     * Shows the update footer for a non-blank version and hides it otherwise. The runnable is
     * invoked by the footer's update action.
     */
    public void setAvailableUpdate(String version, Runnable listener) {
        // A blank version counts as none, and a null listener becomes a no-op so the update action
        // can always run.
        availableUpdateVersion = version == null || version.isBlank() ? null : version;
        onUpdateRequested = listener == null ? () -> {} : listener;
        refreshUpdateTexts();
    }

    /**
     * With no version it returns after hiding the footer; otherwise the version is put into the
     * localized template with Locale.ROOT, so formatting does not vary with the device locale.
     */
    private void refreshUpdateTexts() {
        updateFooter.setVisibility(availableUpdateVersion == null ? View.GONE : View.VISIBLE);
        if (availableUpdateVersion == null) return;
        updateNotice.setText(String.format(
                Locale.ROOT,
                AndroidUiStrings.get(uiLocale, "updateAvailable"),
                availableUpdateVersion));
        updateButton.setText(AndroidUiStrings.get(uiLocale, "updateNow"));
        updateButton.setContentDescription(updateButton.getText());
    }

    /**
     * Shows the plan name and, for a signed-in account, its e-mail. Only a signed-in "Pro" plan
     * unlocks the paid features.
     */
    public void setAccountState(String planName, boolean showUpgrade, String email) {
        // Any account change hides the revealed logout action and its dialog again.
        hideLogoutAction();
        // Null or blank plan names display as "Free". Pro status needs showUpgrade true and a name
        // equal to "Pro" after trimming, ignoring case: (" pro ", true) is Pro, ("Pro", false) is
        // not.
        accountPlanLabel.setText(planName == null || planName.isBlank() ? "Free" : planName);
        isProAccount = showUpgrade
                && planName != null
                && "Pro".equalsIgnoreCase(planName.trim());
        specialActionPreferences.onAccountPlan(isProAccount);
        // Provisional: refreshViewingQuotaNotice below sets the final upgrade-button visibility
        // and also hides it while the quota notice shows.
        upgradeButton.setVisibility(isProAccount ? View.GONE : View.VISIBLE);
        refreshTranslationSourceChoices();
        // Chips are repainted before the effective source is recomputed; the host hears about the
        // source only when the plan change alters it.
        updateEffectiveTranslationSource();
        refreshViewingQuotaNotice();
        // Runs after onAccountPlan so the switch re-reads the preference with its listener
        // suppressed.
        refreshNaturalSentenceControls();
        // The e-mail counts only when showUpgrade is true; otherwise it is empty, which hides the
        // label and the whole logout footer.
        String verifiedEmail = showUpgrade && email != null ? email.trim() : "";
        logoutGate.onAccount(showUpgrade, verifiedEmail);
        accountEmailLabel.setText(verifiedEmail);
        accountEmailLabel.setVisibility(verifiedEmail.isEmpty() ? View.GONE : View.VISIBLE);
        refreshAccountEmailDescription();
        logoutFooter.setVisibility(verifiedEmail.isEmpty() ? View.GONE : View.VISIBLE);
        schemeStrip.setAccount(showUpgrade, verifiedEmail);
    }

    /**
     * Delegates to the scheme strip.
     */
    public void setAppearanceSchemeBearerSupplier(Supplier<String> supplier) {
        schemeStrip.setBearerSupplier(supplier);
    }

    /**
     * Releases what the scheme strip holds; the panel views stay attached.
     */
    public void dispose() {
        schemeStrip.dispose();
    }

    /**
     * Applies a scheme chosen in the strip. Both values are required, and a null in either leaves
     * everything unchanged; otherwise both are saved and reported, then the sliders move to match.
     */
    private void applySchemeAppearance(
            CaptionAppearancePalette nextColors,
            CaptionSurfaceEffects nextEffects) {
        if (nextColors == null || nextEffects == null) return;
        colors = nextColors;
        surfaceEffects = nextEffects;
        store.write(colors);
        store.writeSurfaceEffects(surfaceEffects);
        listener.accept(colors);
        onSurfaceEffectsChange.accept(surfaceEffects);
        // Slider 0 is background opacity, slider 1 is shadow opacity.
        for (int index = 0; index < localizedPercentSliders.size(); index++) {
            int value = index == 0
                    ? surfaceEffects.backgroundOpacityPercent()
                    : surfaceEffects.shadowOpacityPercent();
            localizedPercentSliders.get(index).setProgress(value);
            localizedPercentValues.get(index).setText(value + "%");
        }
        // refreshRows needs the color editor, which is built after the strip, so the guard skips
        // it if this runs earlier.
        if (colorEditor != null) refreshRows();
    }

    /** Asks for confirmation before logging out; only one dialog is shown at a time. */
    private void requestLogoutConfirmation() {
        // Does nothing when the gate refuses or a dialog is already open. Cancel has no handler
        // and just dismisses; confirm runs logout only if the gate still agrees.
        if (!logoutGate.requestConfirmation() || logoutConfirmation != null) return;
        AlertDialog confirmation = new AlertDialog.Builder(context)
                .setTitle(AndroidUiStrings.get(uiLocale, "accountLogoutConfirmTitle"))
                .setMessage(AndroidUiStrings.get(uiLocale, "accountLogoutConfirmMessage"))
                .setNegativeButton(AndroidUiStrings.get(uiLocale, "accountLogoutCancel"), null)
                .setPositiveButton(AndroidUiStrings.get(uiLocale, "accountLogout"),
                        (dialog, which) -> {
                            if (logoutGate.confirm()) onLogoutRequested.run();
                        })
                .create();
        logoutConfirmation = confirmation;
        // Identity check: only the dialog still recorded may clear the field and hide the action.
        // hideLogoutAction clears the field before dismissing, so its own dismissal does not
        // re-enter here.
        confirmation.setOnDismissListener(dialog -> {
            if (logoutConfirmation == confirmation) {
                logoutConfirmation = null;
                hideLogoutAction();
            }
        });
        confirmation.show();
    }

    /**
     * Resets the gate, hides the button and dismisses any open confirmation; with no dialog open,
     * only the first two steps take effect.
     */
    private void hideLogoutAction() {
        logoutGate.reset();
        logoutButton.setVisibility(View.GONE);
        AlertDialog confirmation = logoutConfirmation;
        if (confirmation != null) {
            logoutConfirmation = null;
            confirmation.dismiss();
        }
    }

    /**
     * The description adds a localized long-press hint after the e-mail and is empty when no
     * e-mail is shown.
     */
    private void refreshAccountEmailDescription() {
        String email = accountEmailLabel.getText().toString();
        accountEmailLabel.setContentDescription(email.isEmpty()
                ? ""
                : email + ". " + AndroidUiStrings.get(uiLocale, "accountEmailLongPressHint"));
    }

    /** Registers the listener and reports the effective source immediately. */
    public void setOnTranslationSourceChange(Consumer<AndroidTranslationSource> listener) {
        onTranslationSourceChange = Objects.requireNonNull(listener);
        onTranslationSourceChange.accept(effectiveTranslationSource);
    }

    /**
     * Taps change the saved source only for Pro accounts and only when a different source is
     * picked; the value is written to the store, then the chips and the effective source are
     * refreshed.
     */
    private TextView translationSourceChip(
            String key, AndroidTranslationSource target) {
        TextView choice = localized(key, 11, WHITE, true);
        choice.setGravity(Gravity.CENTER);
        choice.setAutoSizeTextTypeUniformWithConfiguration(
                9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        choice.setClickable(true);
        choice.setFocusable(true);
        TapFeedback.onClick(choice, ignored -> {
            if (isProAccount && target != savedTranslationSource) {
                savedTranslationSource = target;
                translationSourceStore.write(target);
                refreshTranslationSourceChoices();
                updateEffectiveTranslationSource();
            }
        });
        return choice;
    }

    /**
     * The effective source comes from AndroidTranslationSource.effective with the saved choice and
     * plan; the host is notified only when it differs from the last value.
     */
    private void updateEffectiveTranslationSource() {
        AndroidTranslationSource next =
                AndroidTranslationSource.effective(savedTranslationSource, isProAccount);
        if (next == effectiveTranslationSource) return;
        effectiveTranslationSource = next;
        onTranslationSourceChange.accept(next);
    }

    /**
     * Every source value other than GOOGLE is drawn on the context chip. The effective source gets
     * the accent border and text and a check mark in its description; non-Pro accounts see both
     * chips disabled at 55% opacity and the Pro hint.
     */
    private void refreshTranslationSourceChoices() {
        AndroidTranslationSource effective =
                AndroidTranslationSource.effective(savedTranslationSource, isProAccount);
        for (AndroidTranslationSource source : AndroidTranslationSource.values()) {
            TextView choice = source == AndroidTranslationSource.GOOGLE
                    ? googleTranslationChoice
                    : contextTranslationChoice;
            boolean selected = source == effective;
            choice.setBackground(round(selected ? theme.field() : FIELD,
                    selected ? theme.accent() : BORDER, 5));
            choice.setTextColor(selected ? theme.accent() : WHITE);
            choice.setAlpha(isProAccount ? 1f : 0.55f);
            choice.setEnabled(isProAccount);
            choice.setSelected(selected);
            choice.setContentDescription(choice.getText()
                    + (selected ? " \u2713" : ""));
        }
        translationSourceProHint.setVisibility(isProAccount ? View.GONE : View.VISIBLE);
    }

    /**
     * Unchanged values return early and leave the notice untouched.
     */
    public void setViewingQuotaExhausted(boolean exhausted) {
        if (viewingQuotaExhausted == exhausted) return;
        viewingQuotaExhausted = exhausted;
        refreshViewingQuotaNotice();
    }

    /**
     * The notice shows only when quota is exhausted on a non-Pro account. While shown, the plan
     * group shrinks to its content and the notice takes the rest of the row; otherwise the group
     * takes the free width and non-Pro accounts see the upgrade button again.
     */
    private void refreshViewingQuotaNotice() {
        boolean show = viewingQuotaExhausted && !isProAccount;
        viewingQuotaNotice.setVisibility(show ? View.VISIBLE : View.GONE);
        viewingQuotaNotice.setText(AndroidViewingQuotaStrings.settingsNotice(uiLocale));
        viewingQuotaNotice.setContentDescription(
                AndroidViewingQuotaStrings.settingsNotice(uiLocale));
        viewingQuotaNotice.setTextColor(theme.accent());
        LinearLayout.LayoutParams groupParams =
                (LinearLayout.LayoutParams) membershipIdentityGroup.getLayoutParams();
        // While the notice is shown it takes the remaining width; otherwise the group does.
        groupParams.width = show ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        groupParams.weight = show ? 0f : 1f;
        membershipIdentityGroup.setLayoutParams(groupParams);
        upgradeButton.setVisibility(isProAccount || show ? View.GONE : View.VISIBLE);
    }

    /**
     * Selecting the current theme does nothing; otherwise the theme is saved, every surface
     * repainted, then the host told.
     */
    private void selectTheme(ReaderSurfaceTheme value) {
        if (value == theme) return;
        theme = value;
        themeStore.write(value);
        refreshThemeSurfaces();
        onReaderThemeChange.accept(theme);
    }

    /**
     * Returns until all three chips exist. Each chip is drawn in its own theme's foreground and
     * background as a preview; the chosen one gets the current accent border and a check mark.
     */
    private void refreshThemeChoices() {
        if (themeChoices.size() != 3) return;
        ReaderSurfaceTheme[] values = new ReaderSurfaceTheme[]{
                ReaderSurfaceTheme.LIGHT, ReaderSurfaceTheme.PAPER, ReaderSurfaceTheme.DARK};
        for (int index = 0; index < values.length; index++) {
            ReaderSurfaceTheme value = values[index];
            TextView choice = themeChoices.get(index);
            choice.setTextColor(value.foreground());
            choice.setBackground(round(value.background(),
                    value == theme ? theme.accent() : theme.border(), 6));
            choice.setSelected(value == theme);
            choice.setContentDescription(choice.getText() + (value == theme ? " \u2713" : ""));
        }
    }

    /**
     * Copies the theme colors first because every step below uses them. The panel background is a
     * paper drawable for PAPER and a rounded box otherwise. The loops repaint views registered at
     * creation, and views kept outside those lists are recolored here by name.
     */
    private void refreshThemeSurfaces() {
        applyThemeColors();
        for (SeekBar slider : localizedPercentSliders) {
            stylePercentSlider(slider);
        }
        float density = context.getResources().getDisplayMetrics().density;
        panel.setBackground(theme == ReaderSurfaceTheme.PAPER
                ? new ReaderPaperDrawable(density, 6f)
                : round(BG, BORDER, 6));
        gear.setImageTintList(ColorStateList.valueOf(0xDDF8FAFC));
        accountPlanLabel.setTextColor(WHITE);
        websiteLink.setTextColor(theme.accent());
        accountEmailLabel.setTextColor(MUTED);
        viewingQuotaNotice.setTextColor(theme.accent());
        upgradeButton.setTextColor(theme.accent());
        upgradeButton.setBackground(round(FIELD, theme.accent(), 6));
        updateFooter.setBackground(round(FIELD, BORDER, 6));
        updateNotice.setTextColor(WHITE);
        // The update action uses a light blue on DARK and a deeper blue on the other themes.
        updateButton.setTextColor(theme == ReaderSurfaceTheme.DARK ? 0xFF93C5FD : 0xFF2563EB);
        for (TextView label : primaryInk) label.setTextColor(WHITE);
        appearanceBackButton.setImageTintList(ColorStateList.valueOf(WHITE));
        specialBackButton.setImageTintList(ColorStateList.valueOf(WHITE));
        specialEntry.setTextColor(WHITE);
        specialPageTitle.setTextColor(WHITE);
        specialWordbookLabel.setTextColor(WHITE);
        wordbookSwitch.setThumbTintList(ColorStateList.valueOf(theme.accent()));
        specialTranslationLabel.setTextColor(WHITE);
        translationVisibilitySwitch.setThumbTintList(ColorStateList.valueOf(theme.accent()));
        specialPortraitPlaybackLabel.setTextColor(WHITE);
        portraitPlaybackSwitch.setThumbTintList(ColorStateList.valueOf(theme.accent()));
        for (TextView label : secondaryInk) label.setTextColor(MUTED);
        for (View surface : fieldSurfaces) surface.setBackground(round(FIELD, BORDER, 5));
        for (EditText input : themedInputs) {
            input.setTextColor(WHITE);
            input.setHintTextColor(MUTED);
            input.setBackground(round(FIELD, BORDER, 4));
        }
        for (Spinner dropdown : themedDropdowns) {
            dropdown.setBackground(round(FIELD, BORDER, 4));
            SpinnerAdapter adapter = dropdown.getAdapter();
            // notifyDataSetChanged makes the spinner rebind its rows, and getView reads WHITE and
            // FIELD at bind time, so the rows take the new colors.
            if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        if (shortcutDivider != null) shortcutDivider.setBackgroundColor(BORDER);
        logoutDivider.setBackgroundColor(BORDER);
        refreshThemeChoices();
        refreshTranslationSourceChoices();
        wordBackgroundLabel.setTextColor(MUTED);
        currentWordEffectLabel.setTextColor(MUTED);
        refreshRows();
    }

    /**
     * Adds a localized caption and a 38 dp dropdown to the container and returns the dropdown for
     * the caller to fill.
     */
    private Spinner addDropdown(LinearLayout container, String labelKey) {
        TextView label = localized(labelKey, 13, MUTED, true);
        label.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setMinHeight(dp(25));
        labelParams.topMargin = dp(3);
        container.addView(label, labelParams);
        Spinner spinner = new SettingsSpinner(context);
        spinner.setBackground(round(FIELD, BORDER, 4));
        themedDropdowns.add(spinner);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(38));
        params.bottomMargin = dp(6);
        container.addView(spinner, params);
        return spinner;
    }

    /**
     * Each call builds a new adapter over a copy of the labels; getView and getDropDownView style
     * rows with the colors current at bind time. The selection is clamped to the last label:
     * selection 5 with three labels selects 2.
     */
    private void updateOptions(Spinner spinner, List<String> labels, int selection) {
        ((SettingsSpinner) spinner).resetFeedback();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, new ArrayList<>(labels)) {
            @Override
            public View getView(
                    int position,
                    View convertView,
                    ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(WHITE);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                view.setSingleLine(true);
                view.setPadding(dp(10), 0, dp(5), 0);
                return view;
            }

            @Override
            public View getDropDownView(
                    int position,
                    View convertView,
                    ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(WHITE);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                view.setBackgroundColor(FIELD);
                view.setPadding(dp(9), dp(12), dp(9), dp(12));
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.min(selection, Math.max(0, labels.size() - 1)), false);
    }

    /**
     * Records the view and its key at the same index so refreshTexts can reload it; any later
     * setText on the view is overwritten by that reload.
     */
    private TextView localized(String key, int size, int color, boolean bold) {
        TextView view = label(AndroidUiStrings.get(uiLocale, key), size, color, bold);
        localizedLabels.add(view);
        localizedKeys.add(key);
        return view;
    }

    /**
     * Reloads every text in the new UI language. Order matters: the key loop restores plain texts,
     * later steps decorate some of them again, such as the appearance title and the preset toggle,
     * and the dropdown rebuilds come last with their readiness flags lowered so no selection is
     * reported.
     */
    private void refreshTexts() {
        refreshAsrLabel();
        for (Map.Entry<OptionalFeatureDescriptionStrings.Key, TextView> entry
                : specialDescriptions.entrySet()) {
            entry.getValue().setText(
                    OptionalFeatureDescriptionStrings.get(uiLocale, entry.getKey()));
        }
        for (int index = 0; index < localizedLabels.size(); index++) {
            localizedLabels.get(index).setText(AndroidUiStrings.get(uiLocale, localizedKeys.get(index)));
        }
        schemeStrip.refresh();
        gear.setContentDescription(AndroidUiStrings.get(
                uiLocale,
                isPanelOpen() ? "fullscreenSettingsClose" : "fullscreenSettingsOpen"));
        settingsCloseButton.setContentDescription(
                AndroidUiStrings.get(uiLocale, "settingsClose"));
        smallerFontButton.setContentDescription(
                AndroidUiStrings.get(uiLocale, "decreaseSubtitleSize"));
        largerFontButton.setContentDescription(
                AndroidUiStrings.get(uiLocale, "increaseSubtitleSize"));
        appearanceEntry.setContentDescription(AndroidUiStrings.get(uiLocale, "appearanceOpen"));
        appearanceBackButton.setContentDescription(AndroidUiStrings.get(uiLocale, "backSettings"));
        refreshViewingQuotaNotice();
        refreshUpdateTexts();
        refreshAccountEmailDescription();
        appearancePageTitle.setText(
                AndroidUiStrings.get(uiLocale, "appearance").replace("  \u203a", ""));
        wordBackgroundLabel.setText(WordBackgroundStyle.title(uiLocale));
        currentWordEffectLabel.setText(CurrentWordEffectMode.title(uiLocale));
        refreshCurrentWordEffectOptions();
        refreshWordBackgroundOptions();
        specialEntry.setText(
                WordbookStrings.get(uiLocale, WordbookStrings.Key.SPECIAL) + "  \u203a");
        specialPageTitle.setText(
                WordbookStrings.get(uiLocale, WordbookStrings.Key.SPECIAL));
        specialWordbookLabel.setText(
                WordbookStrings.get(uiLocale, WordbookStrings.Key.WORDS));
        wordbookSwitch.setContentDescription(
                WordbookStrings.get(uiLocale, WordbookStrings.Key.WORDS));
        specialTranslationLabel.setText(TranslationVisibilityStrings.get(
                uiLocale, TranslationVisibilityStrings.Key.FEATURE));
        translationVisibilitySwitch.setContentDescription(specialTranslationLabel.getText());
        specialTranslationHighlightLabel.setText(AndroidUiStrings.get(uiLocale, "translationHighlight"));
        translationHighlightSwitch.setContentDescription(specialTranslationHighlightLabel.getText());
        specialFloatingCaptionsLabel.setText(AndroidUiStrings.get(uiLocale, "floatingCaptions"));
        floatingCaptionsSwitch.setContentDescription(specialFloatingCaptionsLabel.getText());
        specialPortraitPlaybackLabel.setText(AndroidUiStrings.get(uiLocale, "quickPlayPause"));
        portraitPlaybackSwitch.setContentDescription(specialPortraitPlaybackLabel.getText());
        updateLandscapeTranslationToggle();
        for (int index = 0; index < localizedPercentSliders.size(); index++) {
            localizedPercentSliders.get(index).setContentDescription(
                    AndroidUiStrings.get(uiLocale, localizedPercentKeys.get(index)));
        }
        refreshPresetCards();
        refreshPresetToggle();
        refreshThemeChoices();
        refreshTranslationSourceChoices();
        refreshSourceDropdown();
    }

    /**
     * Adds a muted description under the row just added and records it by key for relabeling; a
     * second call with the same key would replace the recorded view.
     */
    private void addOptionalFeatureDescription(OptionalFeatureDescriptionStrings.Key key) {
        TextView description = label(
                OptionalFeatureDescriptionStrings.get(uiLocale, key), 11, MUTED, false);
        description.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(9);
        specialSettings.addView(description, params);
        specialDescriptions.put(key, description);
    }

    /**
     * The gesture column has a fixed 96 dp width and the description takes the remaining width;
     * both are top-aligned so multi-line text lines up.
     */
    private void addShortcutHelpRow(LinearLayout container, String shortcutKey, String descriptionKey) {
        LinearLayout line = row();
        line.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineParams.bottomMargin = dp(8);
        container.addView(line, lineParams);
        TextView shortcut = localized(shortcutKey, 12, WHITE, true);
        shortcut.setGravity(Gravity.TOP);
        line.addView(shortcut, new LinearLayout.LayoutParams(
                dp(96), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView description = localized(descriptionKey, 12, MUTED, false);
        description.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        descriptionParams.leftMargin = dp(8);
        line.addView(description, descriptionParams);
    }

    /**
     * Font buttons are registered as field surfaces so they are rethemed.
     */
    private TextView fontButton(String text) {
        TextView button = label(text, 17, WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setBackground(round(FIELD, BORDER, 5));
        fieldSurfaces.add(button);
        return button;
    }

    /**
     * Asks CaptionFontScale for the next step; if it returns the same value the press is ignored,
     * otherwise the value is saved, reported and shown.
     */
    private void changeFontScale(int direction) {
        int updated = CaptionFontScale.step(fontScalePercent, direction);
        if (updated == fontScalePercent) return;
        fontScalePercent = updated;
        store.setFontScalePercent(fontScalePercent);
        onFontScaleChange.accept(fontScalePercent);
        refreshFontScale();
    }

    /**
     * The buttons use the bounds checked here: smaller is enabled only above 70%, larger only
     * below 160%, and a disabled button drops to 35% opacity. At 70% the label reads "70%" and the
     * smaller-size button is dimmed.
     */
    private void refreshFontScale() {
        fontScaleLabel.setText(fontScalePercent + "%");
        smallerFontButton.setEnabled(fontScalePercent > 70);
        largerFontButton.setEnabled(fontScalePercent < 160);
        smallerFontButton.setAlpha(smallerFontButton.isEnabled() ? 1f : 0.35f);
        largerFontButton.setAlpha(largerFontButton.isEnabled() ? 1f : 0.35f);
    }

    public void setOnUiLanguageChange(Consumer<String> listener) {
        onUiLanguageChange = Objects.requireNonNull(listener);
        onUiLanguageChange.accept(uiLocale);
    }

    /**
     * Reports at once through notifyPortraitAppearancePreview, which also reports the landscape
     * edge.
     */
    public void setOnPortraitAppearancePreviewChange(Consumer<Boolean> listener) {
        onPortraitAppearancePreviewChange = Objects.requireNonNull(listener);
        notifyPortraitAppearancePreview();
    }

    /** Reports the panel's right edge while the landscape appearance page is open, else -1. */
    public void setOnLandscapeAppearancePreviewChange(Consumer<Integer> listener) {
        onLandscapeAppearancePreviewChange = Objects.requireNonNull(listener);
        notifyLandscapeAppearancePreview();
    }

    /**
     * Edge = root left padding + panel left margin + panel width, in pixels; with no padding, a 10
     * dp margin and a 250 dp width it is 260 dp. Every other state reports -1.
     */
    private void notifyLandscapeAppearancePreview() {
        if (fullscreen && isPanelOpen() && appearanceScreen) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) panel.getLayoutParams();
            int edge = root.getPaddingLeft() + params.leftMargin + params.width;
            onLandscapeAppearancePreviewChange.accept(edge);
        } else {
            onLandscapeAppearancePreviewChange.accept(-1);
        }
    }

    /**
     * The portrait flag comes from PortraitAppearancePreviewVisibility with the four current
     * states; the landscape report follows, so both listeners hear every state change that passes
     * through here.
     */
    private void notifyPortraitAppearancePreview() {
        onPortraitAppearancePreviewChange.accept(PortraitAppearancePreviewVisibility.visible(
                portraitAvailable, fullscreen, isPanelOpen(), appearanceScreen));
        notifyLandscapeAppearancePreview();
    }

    /**
     * Hides the logout action, swaps pages, scrolls to the top, refreshes the color rows and syncs
     * the scheme strip before reporting preview state.
     */
    private void showAppearance() {
        hideLogoutAction();
        appearanceScreen = true;
        mainSettings.setVisibility(View.GONE);
        appearanceSettings.setVisibility(View.VISIBLE);
        panel.scrollTo(0, 0);
        refreshRows();
        schemeStrip.sync();
        notifyPortraitAppearancePreview();
    }

    /**
     * Unlike showAppearance it reports no preview change and refreshes nothing.
     */
    private void showSpecial() {
        hideLogoutAction();
        specialScreen = true;
        mainSettings.setVisibility(View.GONE);
        appearanceSettings.setVisibility(View.GONE);
        specialSettings.setVisibility(View.VISIBLE);
        panel.scrollTo(0, 0);
    }

    /**
     * Returns when already on the main page. Leaving a subpage saves colors and surface effects at
     * once and cancels any delayed slider write.
     */
    private void showMain() {
        if (!appearanceScreen && !specialScreen) return;
        specialScreen = false;
        appearanceScreen = false;
        // Flush pending appearance changes when leaving a subpage.
        store.write(colors);
        panel.removeCallbacks(persistSurfaceEffects);
        store.writeSurfaceEffects(surfaceEffects);
        appearanceSettings.setVisibility(View.GONE);
        specialSettings.setVisibility(View.GONE);
        mainSettings.setVisibility(View.VISIBLE);
        panel.scrollTo(0, 0);
        notifyPortraitAppearancePreview();
    }

    /** Back returns from a subpage first, then closes the panel. */
    public void handleBack() {
        if (appearanceScreen || specialScreen) showMain();
        else closePanel();
    }

    /**
     * The panel's visibility alone defines whether it is open.
     */
    public boolean isPanelOpen() {
        return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Closing resets to the main page, saves appearance state, cancels delayed writes, hides any
     * soft keyboard and reports preview state. Focus is captured before the panel is hidden so the
     * keyboard can still be found through it.
     */
    public void closePanel() {
        if (!isPanelOpen()) return;
        hideLogoutAction();
        View focused = panel.findFocus();
        appearanceScreen = false;
        specialScreen = false;
        appearanceSettings.setVisibility(View.GONE);
        specialSettings.setVisibility(View.GONE);
        mainSettings.setVisibility(View.VISIBLE);
        panel.scrollTo(0, 0);
        panel.setVisibility(View.GONE);
        store.write(colors);
        panel.removeCallbacks(persistSurfaceEffects);
        store.writeSurfaceEffects(surfaceEffects);
        schemeStrip.onSettingsClosed();
        gear.setContentDescription(AndroidUiStrings.get(uiLocale, "fullscreenSettingsOpen"));
        // Hide the keyboard of a field focused inside the panel.
        if (focused != null) {
            Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (service instanceof InputMethodManager) {
                ((InputMethodManager) service)
                        .hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            focused.clearFocus();
        }
        notifyPortraitAppearancePreview();
    }

    /**
     * Losing portrait outside fullscreen closes the panel and drops the anchor; in fullscreen the
     * panel stays. The preview state is reported either way.
     */
    public void setPortraitAvailable(boolean available) {
        if (portraitAvailable == available) return;
        portraitAvailable = available;
        if (!available && !fullscreen) {
            closePanel();
            portraitSettingsAnchor = null;
        }
        notifyPortraitAppearancePreview();
    }

    /** Opens or closes the panel as a popup above the given portrait anchor. */
    public void togglePortraitSettings(View anchor) {
        // Ignored in fullscreen or when portrait is unavailable; the anchor is stored before
        // toggling so an opening panel is placed above it.
        if (fullscreen || !portraitAvailable) return;
        portraitSettingsAnchor = anchor;
        togglePanel();
    }

    /**
     * Leaving fullscreen closes the panel and hides the gear. Entering it shows and places the
     * gear, then stacks views so each later bringToFront ends on top, leaving the panel above the
     * toggle and the gear.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (!fullscreen) {
            closePanel();
            gear.setVisibility(View.GONE);
        } else {
            gear.setVisibility(View.VISIBLE);
            refreshLayout();
            gear.bringToFront();
            landscapeTranslationToggle.bringToFront();
            panel.bringToFront();
        }
        updateLandscapeTranslationToggle();
        notifyPortraitAppearancePreview();
    }

    /**
     * Falls back to display metrics before the root is measured. The gear sits 10 dp from the
     * top-left corner and the translation toggle sits under it.
     */
    public void refreshLayout() {
        int width = root.getWidth() > 0
                ? root.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        int height = root.getHeight() > 0
                ? root.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams gearParams = (FrameLayout.LayoutParams) gear.getLayoutParams();
        gearParams.gravity = Gravity.TOP | Gravity.LEFT;
        gearParams.leftMargin = dp(10);
        gearParams.topMargin = dp(10);
        gear.setLayoutParams(gearParams);
        FrameLayout.LayoutParams translationParams =
                (FrameLayout.LayoutParams) landscapeTranslationToggle.getLayoutParams();
        translationParams.gravity = Gravity.TOP | Gravity.LEFT;
        translationParams.leftMargin = dp(10);
        // Directly below the 46 dp gear with a small gap.
        translationParams.topMargin = dp(58);
        landscapeTranslationToggle.setLayoutParams(translationParams);

        FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
        View anchor;
        // The popup path needs a non-fullscreen, portrait-capable state and an attached, measured
        // anchor; otherwise the panel is docked at the left edge.
        if (!fullscreen
                && portraitAvailable
                && (anchor = portraitSettingsAnchor) != null
                && anchor.isAttachedToWindow()
                && anchor.getWidth() > 0) {
            // Converts the anchor's bounds into root coordinates before passing them to the
            // placement helper.
            Rect anchorBounds = new Rect();
            anchor.getDrawingRect(anchorBounds);
            root.offsetDescendantRectToMyCoords(anchor, anchorBounds);
            PortraitSettingsPopupPlacement.Bounds bounds = PortraitSettingsPopupPlacement.above(
                    root.getPaddingLeft(),
                    root.getPaddingTop(),
                    width - root.getPaddingRight(),
                    anchorBounds.left,
                    anchorBounds.top,
                    dp(250),
                    dp(420),
                    dp(12),
                    dp(8),
                    dp(8));
            panelParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The helper's bounds are in root coordinates, so root padding is subtracted to get
            // the margins.
            panelParams.leftMargin = bounds.left() - root.getPaddingLeft();
            panelParams.topMargin = bounds.top() - root.getPaddingTop();
            panelParams.width = bounds.width();
            panelParams.height = bounds.height();
        } else {
            panelParams.gravity = (fullscreen ? Gravity.TOP : Gravity.CENTER_VERTICAL)
                    | Gravity.LEFT;
            panelParams.leftMargin = fullscreen ? dp(10) : dp(12);
            panelParams.topMargin = fullscreen ? dp(62) : 0;
            // Width is the root width minus side margins, capped at 250 dp and floored at 160 dp:
            // a 200 dp wide fullscreen root gives min(250, 180) = 180 dp. Height is capped at 420
            // dp and floored at 110 dp; a 360 dp tall fullscreen root gives 360 - 74 = 286 dp.
            panelParams.width = Math.max(
                    dp(160), Math.min(dp(250), width - (fullscreen ? dp(20) : dp(24))));
            panelParams.height = Math.max(
                    dp(110), Math.min(dp(420), height - (fullscreen ? dp(74) : dp(20))));
        }
        panel.setLayoutParams(panelParams);
        // The landscape preview edge depends on the new margin and width, so it is reported again.
        notifyLandscapeAppearancePreview();
    }

    /**
     * Gear taps only act in fullscreen.
     */
    private void toggle() {
        if (!fullscreen) return;
        togglePanel();
    }

    /**
     * Opening tells the strip, then refreshes rows and layout before showing the panel and
     * bringing it forward; in fullscreen the gear goes above it.
     */
    private void togglePanel() {
        if (isPanelOpen()) {
            closePanel();
            return;
        }
        schemeStrip.onSettingsOpened();
        refreshRows();
        refreshLayout();
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
        if (fullscreen) gear.bringToFront();
        gear.setContentDescription(
                AndroidUiStrings.get(uiLocale, "fullscreenSettingsClose"));
        notifyPortraitAppearancePreview();
    }

    /**
     * Delegates to the color editor, whose change callback updates colors and refreshes the other
     * editors.
     */
    private void resetColors() {
        colorEditor.resetColors();
    }

    /**
     * Refreshes the color editor, presets, word background list and scheme strip with the current
     * colors and theme fields.
     */
    private void refreshRows() {
        colorEditor.refresh(colors, BG, WHITE, MUTED, BORDER, uiLocale);
        refreshPresetCards();
        refreshWordBackgroundOptions();
        schemeStrip.refresh();
    }

    /**
     * Action buttons are localized, drawn as field surfaces and registered for retheming.
     */
    private TextView action(String key) {
        TextView button = localized(key, 13, WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setBackground(round(FIELD, BORDER, 4));
        fieldSurfaces.add(button);
        return button;
    }

    /** Creates a text label and registers it for theme recoloring by its ink color. */
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Ink is chosen by comparing colors at creation: WHITE goes to primary, MUTED or the fixed
        // hint grey goes to secondary, and other colors, such as the accent, are left out of the
        // ink loops.
        if (color == WHITE) {
            primaryInk.add(view);
        } else if (color == MUTED || color == 0xFF94A3B8) {
            secondaryInk.add(view);
        }
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Rounded box with a 1 dp stroke; the radius is given in dp.
     */
    private GradientDrawable round(int fill, int border, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(dp(1), border);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(11) is round(30.25) = 30 pixels.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
