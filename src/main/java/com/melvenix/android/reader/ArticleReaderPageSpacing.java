/*
 * Computes reader padding for a viewport: nothing before the content, and half the viewport height
 * after it, never below zero.
 */
package com.melvenix.android.reader;

public final class ArticleReaderPageSpacing {
    private ArticleReaderPageSpacing() {}

    public static Spacers forViewport(int viewportHeightPx) {
        int bottom = Math.max(0, viewportHeightPx / 2);
        return new Spacers(0, bottom);
    }

    public record Spacers(int leading, int trailing) {}
}
