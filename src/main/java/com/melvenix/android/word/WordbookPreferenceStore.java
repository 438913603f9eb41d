/*
 * Keeps one on/off flag for the wordbook feature in private SharedPreferences, off until set. Only
 * the application context is held, so an activity context may be passed in, and each call looks up
 * the preferences file by name.
 */
package com.melvenix.android.word;

import android.content.Context;

public final class WordbookPreferenceStore {

    private static final String STORE = "y2_android_special_features_v1";
    private static final String ENABLED = "wordbook_enabled";

    private final Context context;

    public WordbookPreferenceStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean enabled() {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        // apply writes to disk in the background; enabled() in the same process reads the new
        // value at once.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ENABLED, enabled)
                .apply();
    }
}
