/*
 * Saves the chosen caption width fraction in private shared preferences, with separate keys for
 * portrait and fullscreen. Values are normalized both when read and when saved, so callers always
 * get a fraction in range, and the default when nothing is stored.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.content.SharedPreferences;

public final class CaptionWidthPreferenceStore {
    private static final String NAME = "y2_reader_caption_width_v1";
    private final SharedPreferences preferences;

    public CaptionWidthPreferenceStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public float read(boolean fullscreen) {
        String key = fullscreen ? "fullscreen" : "portrait";
        float fallback = CaptionWidthPolicy.defaultFraction(fullscreen);
        return CaptionWidthPolicy.normalize(preferences.getFloat(key, fallback), fullscreen);
    }

    public void save(boolean fullscreen, float fraction) {
        String key = fullscreen ? "fullscreen" : "portrait";
        // apply() writes to disk in the background. A read right after save still sees the new
        // value through the in-memory preferences.
        preferences.edit()
                .putFloat(key, CaptionWidthPolicy.normalize(fraction, fullscreen))
                .apply();
    }
}
