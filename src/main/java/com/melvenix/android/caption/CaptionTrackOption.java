/*
 * Describes a caption track a user can pick, labelled by its name or, when that is blank, its
 * language code, with " (auto)" for generated tracks.
 */
package com.melvenix.android.caption;

public record CaptionTrackOption(
        String key,
        String languageCode,
        String name,
        boolean generated
) {
    public String displayName() {
        String baseLanguage = name == null || name.isBlank()
                ? languageCode : name;
        return baseLanguage + (generated ? " (auto)" : "");
    }
}
