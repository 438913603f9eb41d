/*
 * Names the two translation sources with their stored strings, mapping unknown values to GOOGLE
 * and forcing GOOGLE when the choice is unavailable.
 */
package com.melvenix.android.translation;

public enum AndroidTranslationSource {
    GOOGLE("google"), CONTEXT("context");
    public final String value;
    AndroidTranslationSource(String value) { this.value = value; }
    public static AndroidTranslationSource from(String value) {
        // Calling equals on the constant handles a null argument and yields GOOGLE.
        return CONTEXT.value.equals(value) ? CONTEXT : GOOGLE;
    }
    public static AndroidTranslationSource effective(AndroidTranslationSource selected, boolean available) {
        return available ? selected : GOOGLE;
    }
}
