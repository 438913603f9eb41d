/*
 * Persists the chosen translation source under the key "source" in private shared preferences.
 * read falls back to GOOGLE when the key is missing or unrecognized, and write saves the enum's
 * string value asynchronously through apply.
 */
package com.melvenix.android.translation;

import android.content.Context;
import android.content.SharedPreferences;

public final class AndroidTranslationSourceStore {
    private final SharedPreferences preferences;
    public AndroidTranslationSourceStore(Context context) {
        preferences = context.getSharedPreferences("y2_reader_translation_source_v1", Context.MODE_PRIVATE);
    }
    public AndroidTranslationSource read() {
        return AndroidTranslationSource.from(preferences.getString("source", AndroidTranslationSource.GOOGLE.value));
    }
    public void write(AndroidTranslationSource source) {
        preferences.edit().putString("source", source.value).apply();
    }
}
