/*
 * Keeps caption appearance settings in one private SharedPreferences file. It stores the font
 * scale, the current-word effect mode and the surface opacities. It also stores the six palette
 * colors as #RRGGBB strings under each Role key, together with the word background style key.
 * Writes go through apply(), so they are queued rather than committed synchronously.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.ColorInt;

/**
 * Persists caption appearance settings in SharedPreferences.
 */
public final class CaptionAppearancePreferenceStore {
    private static final String STORE = "y2_reader_caption_appearance_v1";
    private final SharedPreferences preferences;

    public CaptionAppearancePreferenceStore(Context context) {
        preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Reads and writes both pass through CaptionFontScale.normalize, so a stored value is
     * corrected on read as well; a missing value starts at 100.
     */
    public int readFontScalePercent() { return CaptionFontScale.normalize(preferences.getInt("font_scale_percent", 100)); }

    public void setFontScalePercent(int percent) {
        preferences.edit().putInt("font_scale_percent", CaptionFontScale.normalize(percent)).apply();
    }

    public CurrentWordEffectMode readCurrentWordEffectMode() {
        return CurrentWordEffectMode.fromKey(preferences.getString("current_word_effect_mode", null));
    }

    public void setCurrentWordEffectMode(CurrentWordEffectMode mode) {
        preferences.edit().putString("current_word_effect_mode", mode.key()).apply();
    }

    public CaptionSurfaceEffects readSurfaceEffects() {
        // Absent values fall back to the default percentages; stored values are passed through
        // without range checks here.
        return new CaptionSurfaceEffects(
                preferences.getInt("background_opacity_percent", CaptionSurfaceEffects.defaults().backgroundOpacityPercent()),
                preferences.getInt("shadow_opacity_percent", CaptionSurfaceEffects.defaults().shadowOpacityPercent()));
    }

    public void writeSurfaceEffects(CaptionSurfaceEffects effects) {
        preferences.edit()
                .putInt("background_opacity_percent", effects.backgroundOpacityPercent())
                .putInt("shadow_opacity_percent", effects.shadowOpacityPercent()).apply();
    }

    public CaptionAppearancePalette read() {
        // Starts from the plugin defaults and overrides only roles with a stored string, so unset
        // roles keep their default color.
        CaptionAppearancePalette result = CaptionAppearancePalette.pluginDefaults();
        for (CaptionColorMath.Role role : CaptionColorMath.Role.values()) {
            String value = preferences.getString(role.key, null);
            if (value == null) continue;
            try { result = CaptionColorMath.with(result, role, CaptionColorMath.parseHex(value)); }
            catch (IllegalArgumentException ignored) { /* a corrupt entry must not lose the rest of the palette. */ }
        }
        // When no style is stored, it is inferred. A stored background that differs from
        // CLOUD_VELVET_BLUE's base color means CUSTOM, and anything else means CLOUD_VELVET_BLUE.
        // withWordBackgroundStyle then keeps the stored background only for CUSTOM or OFF; any
        // other stored style replaces it with its base color.
        String style = preferences.getString("word_background_style", null);
        return result.withWordBackgroundStyle(style != null ? WordBackgroundStyle.fromKey(style)
                : preferences.contains(CaptionColorMath.Role.BACKGROUND.key)
                && result.activeBackground() != WordBackgroundStyle.CLOUD_VELVET_BLUE.baseColor()
                ? WordBackgroundStyle.CUSTOM : WordBackgroundStyle.CLOUD_VELVET_BLUE);
    }

    /** Persists a single role. */
    public void set(CaptionColorMath.Role role, @ColorInt int color) {
        // Editing the background color switches the word background style to custom.
        SharedPreferences.Editor edit = preferences.edit().putString(role.key, CaptionColorMath.toHex(color));
        if (role == CaptionColorMath.Role.BACKGROUND) edit.putString("word_background_style", WordBackgroundStyle.CUSTOM.key());
        edit.apply();
    }

    /**
     * Stores every role and the style in one editor, so the whole palette is applied together.
     */
    public void write(CaptionAppearancePalette palette) {
        SharedPreferences.Editor edit = preferences.edit();
        for (CaptionColorMath.Role role : CaptionColorMath.Role.values()) {
            edit.putString(role.key, CaptionColorMath.toHex(CaptionColorMath.get(palette, role)));
        }
        edit.putString("word_background_style", palette.wordBackgroundStyle().key()).apply();
    }

    /** Clears the stored colors and word background style. */
    public void reset() {
        SharedPreferences.Editor edit = preferences.edit();
        // Only the color and style keys are removed, so font scale, effect mode and opacities
        // stay. The next read returns the plugin defaults with the CLOUD_VELVET_BLUE style.
        for (CaptionColorMath.Role role : CaptionColorMath.Role.values()) edit.remove(role.key);
        edit.remove("word_background_style").apply();
    }
}
