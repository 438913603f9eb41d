package com.melvenix.android.appearance;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The saved-style libraries per scope ("anonymous" or "account:<e-mail>"), each with its pending
 * flag (changes not yet sent to the server) and the last library the server confirmed.
 */
public final class AndroidAppearanceSchemeCache {
    private final SharedPreferences preferences;

    public AndroidAppearanceSchemeCache(Context context) {
        preferences = context.getSharedPreferences("y2_appearance_schemes_v1", Context.MODE_PRIVATE);
    }

    /** The kept library of the scope, else the local default built from the current appearance. */
    public AndroidAppearanceSchemeLibrary load(String scope, CaptionAppearancePalette palette, CaptionSurfaceEffects effects) {
        AndroidAppearanceSchemeLibrary kept = read("library:" + scope);
        return kept != null ? kept : AndroidAppearanceSchemeLibrary.localDefault(palette, effects);
    }

    public boolean hasLibrary(String scope) {
        return read("library:" + scope) != null;
    }

    public void save(String scope, AndroidAppearanceSchemeLibrary library, boolean pending) {
        preferences.edit()
                .putString("library:" + scope, text(library))
                .putBoolean("pending:" + scope, pending)
                .apply();
    }

    public boolean pending(String scope) {
        return preferences.getBoolean("pending:" + scope, false);
    }

    /** Null when the server never confirmed a library for the scope. */
    public AndroidAppearanceSchemeLibrary baseline(String scope) {
        return read("baseline:" + scope);
    }

    public void saveBaseline(String scope, AndroidAppearanceSchemeLibrary library) {
        preferences.edit().putString("baseline:" + scope, text(library)).apply();
    }

    private AndroidAppearanceSchemeLibrary read(String key) {
        String text = preferences.getString(key, null);
        if (text == null) return null;
        try {
            return AndroidAppearanceSchemeLibrary.parse(new JSONObject(text));
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static String text(AndroidAppearanceSchemeLibrary library) {
        try {
            return library.json().toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
