/*
 * Persists the caption position as two floats in a private SharedPreferences file. It hands the
 * position back only when both keys exist and the pair passes FullscreenCaptionPlacement.valid.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.content.SharedPreferences;

/** Fullscreen caption position as {@code x/y} fractions of the visible rectangle. */
public final class FullscreenCaptionPositionStore {

    private static final String NAME = "y2_reader_fullscreen_caption_position_v1";
    private final SharedPreferences preferences;

    public FullscreenCaptionPositionStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public FullscreenCaptionPlacement.Fraction read() {
        // Missing keys mean nothing was saved, and callers get null rather than a default.
        if (!preferences.contains("x") || !preferences.contains("y")) return null;

        // The NaN defaults can never pass validation, so an unusable read returns null.
        FullscreenCaptionPlacement.Fraction position = new FullscreenCaptionPlacement.Fraction(
                preferences.getFloat("x", Float.NaN),
                preferences.getFloat("y", Float.NaN)
        );
        return FullscreenCaptionPlacement.valid(position) ? position : null;
    }

    public void save(FullscreenCaptionPlacement.Fraction position) {
        // Invalid positions are ignored, which keeps the previously saved value.
        if (!FullscreenCaptionPlacement.valid(position)) return;
        // apply commits in memory at once and writes to disk in the background.
        preferences.edit()
                .putFloat("x", position.x())
                .putFloat("y", position.y())
                .apply();
    }
}
