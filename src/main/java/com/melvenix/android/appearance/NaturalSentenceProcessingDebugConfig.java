package com.melvenix.android.appearance;

/** Compile-time Android policy for the natural-sentence processing setting. */
public final class NaturalSentenceProcessingDebugConfig {

    private NaturalSentenceProcessingDebugConfig() {
    }

    /**
     * While this is false, the public resolver returns true whatever value is passed.
     */
    public static final boolean ANDROID_DEBUG_SHOW_NATURAL_SENTENCE_PROCESSING_SETTING = false;

    public static boolean resolveNaturalSentenceProcessingEnabled(boolean enabled) {
        return resolveNaturalSentenceProcessingEnabled(
                enabled,
                ANDROID_DEBUG_SHOW_NATURAL_SENTENCE_PROCESSING_SETTING
        );
    }

    /**
     * Takes the visibility explicitly. When it is visible, the given enabled value decides.
     */
    static boolean resolveNaturalSentenceProcessingEnabled(
            boolean enabled,
            boolean settingVisible
    ) {
        // While the setting is hidden, processing is always on.
        return !settingVisible || enabled;
    }
}
