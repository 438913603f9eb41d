package com.melvenix.android.translation;

import java.util.HashMap;
import java.util.Map;

/** Adds the normalized-source translations to the current-language ones when the context source is selected. */
public final class TranslationSourceProjection {
    private TranslationSourceProjection() {}

    /**
     * For CONTEXT, normalized-source entries replace current-language ones with the same key. Any
     * other source returns only the current language. Map.copyOf rejects null keys and values.
     */
    public static Map<TranslationSentenceKey, String> merge(
            Map<TranslationSentenceKey, String> currentLanguage,
            Map<TranslationSentenceKey, String> normalizedSource,
            AndroidTranslationSource source) {
        Map<TranslationSentenceKey, String> merged = new HashMap<>(currentLanguage);
        if (source == AndroidTranslationSource.CONTEXT) merged.putAll(normalizedSource);
        return Map.copyOf(merged);
    }
}
