/*
 * Keeps one appearance state (palette, effects, target language, word-effect mode and translation
 * highlight) and draws it into two Sample cards. The portrait card sits in the toolbar spacer, and
 * the landscape card sits in its own frame on the root. Every setter stores its value and calls
 * render, which redraws both cards, so a hidden card stays current. Only showPortrait shows or
 * hides the portrait card. updateLandscapeBounds places and shows the landscape frame;
 * setPanelRight calls it, and it can also be called alone to re-place the frame with the kept
 * panel edge.
 */
package com.melvenix.android.caption.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvenix.android.appearance.CaptionAppearancePalette;
import com.melvenix.android.appearance.CaptionFontScale;
import com.melvenix.android.appearance.CaptionPresetSample;
import com.melvenix.android.appearance.CaptionSurfaceEffects;
import com.melvenix.android.appearance.CurrentWordEffectMode;
import com.melvenix.android.appearance.LandscapeAppearancePreviewPlacement;
import com.melvenix.android.appearance.LandscapeAppearancePreviewVisibility;
import com.melvenix.android.translation.TranslationProgressPolicy;

/**
 * A live sample caption card that shows the appearance being edited: in portrait inside the
 * toolbar while the appearance page is open, in fullscreen right of the settings panel. The sample
 * is drawn with the same spans as the real card.
 */
final class CaptionAppearancePreview {
    /** Portrait text sizes: the sample fits the 48dp toolbar. */
    private static final float PORTRAIT_ORIGINAL_SP = 12f, PORTRAIT_TRANSLATION_SP = 10f;

    private final FrameLayout root;
    private final Sample portrait;
    private final Sample landscape;
    private final FrameLayout landscapeFrame;
    /**
     * Starts at -1, so until setPanelRight is called the landscape placement is computed with no
     * panel edge.
     */
    private int panelRight = -1;
    private boolean fullscreen;
    private boolean translationHighlightEnabled = true;
    /**
     * Stays HIGHLIGHT until setCurrentWordEffectMode is called; that method ignores null, so the
     * mode is never null.
     */
    private CurrentWordEffectMode mode = CurrentWordEffectMode.HIGHLIGHT;
    /**
     * Shared by both samples and replaced together by updatePortrait. render reads palette and
     * effects, so neither may be null.
     */
    private CaptionAppearancePalette palette;
    private CaptionSurfaceEffects effects;
    private String targetLanguage;

    CaptionAppearancePreview(Context context, FrameLayout root, FrameLayout toolbarSpacer,
            CaptionAppearancePalette palette, CaptionSurfaceEffects effects, String targetLanguage,
            int fontScalePercent) {
        this.root = root;
        this.palette = palette;
        this.effects = effects;
        this.targetLanguage = targetLanguage;
        // The portrait sample uses the fixed toolbar sizes and starts hidden until
        // showPortrait(true).
        portrait = new Sample(context, PORTRAIT_ORIGINAL_SP, PORTRAIT_TRANSLATION_SP);
        portrait.card.setVisibility(View.GONE);
        // WRAP_CONTENT width and MATCH_PARENT height give the card the spacer's height, centered.
        toolbarSpacer.addView(portrait.card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The landscape sizes follow the caption font-scale percent, the same conversion
        // updateLandscape uses.
        landscape = new Sample(context, CaptionFontScale.originalSp(fontScalePercent),
                CaptionFontScale.translationSp(fontScalePercent));
        landscapeFrame = new FrameLayout(context);
        landscapeFrame.addView(landscape.card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        landscapeFrame.setVisibility(View.GONE);
        // Added with zero size at the top left, so it shows nothing until updateLandscapeBounds
        // sets margins and size. That method casts these params to FrameLayout.LayoutParams, which
        // holds because root is a FrameLayout.
        root.addView(landscapeFrame, new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));
        // Draws both cards once, so each shows the current appearance before any setter runs.
        render();
    }

    void showPortrait(boolean visible) {
        portrait.card.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Despite the name, render redraws both cards, not only the portrait one.
     */
    void updatePortrait(CaptionAppearancePalette palette, CaptionSurfaceEffects effects, String targetLanguage) {
        this.palette = palette;
        this.effects = effects;
        this.targetLanguage = targetLanguage;
        render();
    }

    /** The right edge of the open settings panel in fullscreen; -1 closes the landscape sample. */
    void setPanelRight(int panelRight, boolean fullscreen) {
        this.panelRight = panelRight;
        updateLandscapeBounds(fullscreen);
    }

    int panelRight() {
        return panelRight;
    }

    void updateLandscapeBounds(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // Reads the root's current size and padding, so the placement is right only after the root
        // has been laid out. It is recomputed from scratch on each call.
        LandscapeAppearancePreviewPlacement.Bounds bounds = LandscapeAppearancePreviewPlacement.toRight(
                root.getWidth(), root.getHeight(), 0, root.getPaddingTop(), root.getPaddingRight(),
                root.getPaddingBottom(), panelRight, dp(12), 0, dp(16));
        // The sample stands in for the captions themselves, so they count as enabled; an unusable
        // space right of the panel shows nothing.
        boolean visible = LandscapeAppearancePreviewVisibility.visible(
                fullscreen, panelRight >= 0, panelRight > 0, true) && bounds.usable();
        // Margins and size are rewritten even when the frame stays hidden, so a later show starts
        // from the latest bounds.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) landscapeFrame.getLayoutParams();
        params.leftMargin = bounds.left();
        params.topMargin = bounds.top();
        params.width = bounds.width();
        params.height = bounds.height();
        landscapeFrame.setLayoutParams(params);
        landscapeFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        // bringToFront moves the frame to the end of root's children, so it draws above siblings
        // added after it.
        if (visible) landscapeFrame.bringToFront();
    }

    void updateLandscape(CaptionAppearancePalette palette, CaptionSurfaceEffects effects,
            String targetLanguage, int fontScalePercent) {
        // Only the landscape text sizes change; the portrait sizes stay fixed. updatePortrait then
        // stores the rest and redraws both cards.
        landscape.original.setTextSize(TypedValue.COMPLEX_UNIT_SP, CaptionFontScale.originalSp(fontScalePercent));
        landscape.translation.setTextSize(TypedValue.COMPLEX_UNIT_SP, CaptionFontScale.translationSp(fontScalePercent));
        updatePortrait(palette, effects, targetLanguage);
    }

    boolean isLandscapeVisible() {
        return landscapeFrame.getVisibility() == View.VISIBLE;
    }

    void setTranslationHighlightEnabled(boolean enabled) {
        translationHighlightEnabled = enabled;
        render();
    }

    void setCurrentWordEffectMode(CurrentWordEffectMode mode) {
        if (mode == null) return;
        this.mode = mode;
        render();
    }

    private void render() {
        portrait.render();
        landscape.render();
    }

    /**
     * Rounds dp to pixels with the screen density. Example: dp(12) at density 2.75 is 33.
     */
    private int dp(float value) {
        return Math.round(value * root.getResources().getDisplayMetrics().density);
    }

    /** One sample card: the original line with read, active and pending words, and the translation. */
    private final class Sample {
        final LinearLayout card;
        final HighlightedWordTextView original;
        final TextView translation;
        /**
         * One drawable per sample, recolored in render rather than replaced.
         */
        final GradientDrawable background = new GradientDrawable();

        Sample(Context context, float originalSp, float translationSp) {
            card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(10), dp(2), dp(10), dp(2));
            background.setCornerRadius(dp(9));
            card.setBackground(background);
            original = new HighlightedWordTextView(context);
            original.setTextSize(TypedValue.COMPLEX_UNIT_SP, originalSp);
            original.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            original.setGravity(Gravity.CENTER);
            // The sample takes neither focus nor clicks.
            original.setFocusable(false);
            original.setClickable(false);
            card.addView(original);
            translation = new TextView(context);
            translation.setTextSize(TypedValue.COMPLEX_UNIT_SP, translationSp);
            translation.setGravity(Gravity.CENTER);
            card.addView(translation);
        }

        void render() {
            background.setColor(effects.captionBackgroundArgb());
            // Shadow opacity scales a 12dp elevation. Example: on a density-2 screen at 50
            // percent, 24 * 50 / 100 gives 12 px.
            card.setElevation(dp(12) * effects.shadowOpacityPercent() / 100f);
            SpannableString text = new SpannableString(CaptionPresetSample.ORIGINAL);
            // The active word's bounds split the sample into three colored ranges: read before it,
            // active inside it, pending after it.
            int activeStart = CaptionPresetSample.activeStart(), activeEnd = CaptionPresetSample.activeEnd();
            text.setSpan(new ForegroundColorSpan(palette.readText()), 0, activeStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With the word effect off, the active word uses the read color, as on the real card.
            text.setSpan(new ForegroundColorSpan(mode == CurrentWordEffectMode.OFF ? palette.readText() : palette.activeText()),
                    activeStart, activeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The pending range runs from the active word's end to the end of the sample.
            text.setSpan(new ForegroundColorSpan(palette.pendingText()), activeEnd, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Adds the word effect over the active range, after the color spans. The mode is
            // passed even when it is OFF, and density is passed for pixel sizes.
            CurrentWordEffectSpan.applyStable(text, activeStart, activeEnd, palette, mode,
                    root.getResources().getDisplayMetrics().density);
            original.setText(text);
            String sample = CaptionPresetSample.translation(targetLanguage);
            SpannableString translated = new SpannableString(sample);
            // The sample's time runs to the end of the active word, so the highlight covers as much.
            int highlightedEnd = TranslationProgressPolicy.highlightedEnd(translationHighlightEnabled, sample,
                    targetLanguage, 0, CaptionPresetSample.ORIGINAL.length(), activeEnd);
            // A result of 0 or less adds no span, leaving the whole translation in the plain
            // translation color set below.
            if (highlightedEnd > 0) {
                translated.setSpan(new ForegroundColorSpan(palette.translationHighlightText()), 0, highlightedEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The view color covers the text outside the highlight span; the span overrides it
            // over its range.
            translation.setTextColor(palette.translationText());
            translation.setText(translated);
        }
    }
}
