/*
 * Builds a grid of clickable caption preset cards, two per row, and restyles them later. Each card
 * previews a preset's colors on a sample sentence and on a translated sample. buildPresetGrid
 * creates the views once and keeps them in lists indexed the same way as CaptionPresetStyles.ALL.
 * refreshPresetCards then rewrites their text, spans, borders and names from the current palette,
 * theme and locale. Tapping a card hands a derived palette to onApply, but the panel's own palette
 * changes only when refresh is called.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvenix.android.caption.ui.RoundedWordHighlightSpan;
import com.melvenix.android.shared.AndroidLanguageOptions;
import com.melvenix.android.shared.TapFeedback;
import com.melvenix.android.translation.TranslationProgressPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class AppearancePresetPanel {
    private final Context context;
    /**
     * The four lists are parallel: entry i of each belongs to the card for
     * CaptionPresetStyles.ALL.get(i). refreshPresetCards relies on this when it walks them by
     * index.
     */
    private final List<LinearLayout> presetCards = new ArrayList<>();
    private final List<TextView> presetCardNames = new ArrayList<>();
    private final List<TextView> presetSamples = new ArrayList<>();
    private final List<TextView> presetTranslations = new ArrayList<>();
    private final LinearLayout presetGrid;
    private final Consumer<CaptionAppearancePalette> onApply;
    private final AndroidLanguageOptions languages;
    private CaptionAppearancePalette colors;
    private ReaderSurfaceTheme theme;
    /**
     * Holds the theme's foreground color, which card construction reads for the sample and name
     * labels.
     */
    private int WHITE;
    private int BORDER;
    private String uiLocale;

    AppearancePresetPanel(Context context, LinearLayout presetGrid, AndroidLanguageOptions languages, CaptionAppearancePalette colors,
                          ReaderSurfaceTheme theme, int border, String uiLocale, Consumer<CaptionAppearancePalette> onApply) {
        this.context = context; this.presetGrid = presetGrid; this.languages = languages; this.colors = colors;
        this.theme = theme; WHITE = theme.foreground(); BORDER = border; this.uiLocale = uiLocale; this.onApply = onApply;
        // Runs last because card construction reads uiLocale and WHITE, which are assigned above.
        buildPresetGrid();
    }

    /**
     * Restyles the existing cards in place; no views are added or removed.
     */
    void refresh(CaptionAppearancePalette colors, ReaderSurfaceTheme theme, int border, String uiLocale) {
        this.colors = colors; this.theme = theme; WHITE = theme.foreground();
        BORDER = border; this.uiLocale = uiLocale;
        refreshPresetCards();
    }

    private LinearLayout row(){ LinearLayout x=new LinearLayout(context); x.setOrientation(LinearLayout.HORIZONTAL); return x; }
    private LinearLayout column(){ LinearLayout x=new LinearLayout(context); x.setOrientation(LinearLayout.VERTICAL); return x; }
    private TextView label(String value,int sp,int color,boolean bold){ TextView x=new TextView(context); x.setText(value); x.setTextColor(color); x.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp); if(bold) x.setTypeface(null,Typeface.BOLD); return x; }
    private GradientDrawable round(int fill,int stroke,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setStroke(dp(1),stroke); d.setCornerRadius(dp(radius)); return d; }

    /**
     * Darkens each channel of the theme background to 70%, rounding to nearest: a channel of 255
     * gives (255*70+50)/100 = 179. The result is always fully opaque, whatever the input alpha.
     */
    static int previewBackground(ReaderSurfaceTheme theme) {
        int background = theme.background();
        int red = (((background >>> 16) & 0xff) * 70 + 50) / 100;
        int green = (((background >>> 8) & 0xff) * 70 + 50) / 100;
        int blue = ((background & 0xff) * 70 + 50) / 100;
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(7) is 19.25 and becomes 19.
     */
    private int dp(float v){ float d=context.getResources().getDisplayMetrics().density; return Math.round(v*d); }

    /**
     * Adds one horizontal row per pair of presets. Each card has width 0 and weight 1, so the two
     * cards split the row evenly, and the first card gets a 6dp right margin as the gap. A card
     * stacks the sample, the translation and the name, and each view is registered in ALL order.
     * The sample texts start empty and get their content from the final refreshPresetCards call.
     */
    private void buildPresetGrid() { for (int start = 0; start < CaptionPresetStyles.ALL.size(); start += 2) { LinearLayout column = row(); column.setGravity(Gravity.TOP); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(6); presetGrid.addView(column, params); for (int index = 0; index < 2; index++) { CaptionPresetStyles.Preset preset = CaptionPresetStyles.ALL.get(start + index); LinearLayout card = column(); card.setPadding(dp(7), dp(9), dp(7), dp(9)); card.setMinimumHeight(dp(86)); card.setClickable(true); card.setContentDescription(CaptionPresetStyles.name(uiLocale, preset)); TapFeedback.onClick(card, view -> applyPreset(preset)); LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1); if (index == 0) cardParams.rightMargin = dp(6); column.addView(card, cardParams); TextView original = label("", 11, WHITE, false); original.setGravity(Gravity.CENTER); original.setMinHeight(dp(40)); original.setPadding(0, dp(3), 0, dp(3)); card.addView(original, new LinearLayout.LayoutParams(-1, -2)); TextView translation = label("", 10, preset.translation(), false); translation.setGravity(Gravity.CENTER); translation.setMinHeight(dp(28)); card.addView(translation, new LinearLayout.LayoutParams(-1, -2)); presetSamples.add(original); presetTranslations.add(translation); TextView name = label(CaptionPresetStyles.name(uiLocale, preset), 11, WHITE, false); name.setGravity(Gravity.CENTER); name.setMinHeight(dp(30)); card.addView(name, new LinearLayout.LayoutParams(-1, -2)); presetCards.add(card); presetCardNames.add(name); }} refreshPresetCards(); }

    /**
     * The preset is applied on top of the current palette, so fields it does not set carry over;
     * the result goes only to the callback.
     */
    private void applyPreset(CaptionPresetStyles.Preset preset) { CaptionAppearancePalette next = preset.apply(colors); onApply.accept(next); }

    /**
     * Colors the sample in three ranges split by activeStart and activeEnd: before start in the
     * preset's read color, the active range in its active color, and the rest in its pending
     * color. The rounded highlight is added only when the current palette's style has a
     * background, and it uses the current palette's background color, not one from the preset.
     */
    private SpannableString buildPresetOriginalPreview(CaptionPresetStyles.Preset preset) { SpannableString sample = new SpannableString("Enjoy your journey."); int start = CaptionPresetSample.activeStart(); int end = CaptionPresetSample.activeEnd(); sample.setSpan(new ForegroundColorSpan(preset.read()), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); sample.setSpan(new ForegroundColorSpan(preset.active()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); if (colors.wordBackgroundStyle().hasBackground()) sample.setSpan(new RoundedWordHighlightSpan(colors.wordBackgroundStyle(), colors.activeBackground(), preset.active(), context.getResources().getDisplayMetrics().density), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); sample.setSpan(new ForegroundColorSpan(preset.pending()), end, sample.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); return sample; }

    /**
     * The card whose preset CaptionPresetStyles.match returns gets an accent border instead of the
     * theme border, and a check mark on its name and content description. The translation
     * highlight end comes from fixed arguments, so every card shows the same partial highlight in
     * its own colors. A result of 0 or less adds no span.
     */
    private void refreshPresetCards() { CaptionPresetStyles.Preset active = CaptionPresetStyles.match(colors); for (int index = 0; index < presetCards.size(); index++) { CaptionPresetStyles.Preset preset = CaptionPresetStyles.ALL.get(index); boolean selected = preset.equals(active); presetSamples.get(index).setText(buildPresetOriginalPreview(preset)); TextView translation = presetTranslations.get(index); String sourceTranslation = CaptionPresetSample.translation(languages.targetLanguage()); SpannableString highlighted = new SpannableString(sourceTranslation); int highlightedEnd = TranslationProgressPolicy.highlightedEnd(sourceTranslation, languages.targetLanguage(), 0, 1000, 450L); if (highlightedEnd > 0) highlighted.setSpan(new ForegroundColorSpan(preset.translationHighlight()), 0, highlightedEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); translation.setTextColor(preset.translation()); translation.setText(highlighted); presetCards.get(index).setBackground(round(previewBackground(theme), selected ? theme.accent() : theme.border(), 5)); presetCardNames.get(index).setTextColor(theme.foreground()); presetCards.get(index).setContentDescription(CaptionPresetStyles.name(uiLocale, preset) + (selected ? " ✓" : "")); presetCardNames.get(index).setText(CaptionPresetStyles.name(uiLocale, preset) + (selected ? " ✓" : "")); } }
}
