// Stand-in for ML Kit's on-device translation, which no registry serves: the languages of the
// stand-ins' word list (stubs/data/stub-words.tsv) are its only "models".
package com.google.mlkit.nl.translate;

import com.melvenix.stubs.StubWords;

public final class TranslateLanguage {
    private TranslateLanguage() {}

    /** The language's code ("zh" for Chinese), or null for a tag it has no model for. */
    public static String fromLanguageTag(String tag) {
        String language = StubWords.language(tag);
        return language == null ? null : language.split("-")[0];
    }
}
