/*
 * A foreground colour span that also carries a background colour, which the capsule text view
 * reads to paint a rounded capsule behind the spanned text.
 */
package com.melvenix.android.word;

import android.text.style.ForegroundColorSpan;

public final class WordSenseCapsuleSpan extends ForegroundColorSpan {

    private final int backgroundColor;

    public WordSenseCapsuleSpan(WordSenseCapsuleStyle style) {
        super(style.foreground());
        this.backgroundColor = style.background();
    }

    public int backgroundColor() {
        return backgroundColor;
    }
}
