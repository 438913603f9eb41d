/*
 * Picks a reader toggle's icon tint and background colour from the theme and whether the toggle is
 * on.
 */
package com.melvenix.android.reader;

import android.graphics.Color;

import com.melvenix.android.appearance.ReaderSurfaceTheme;

public final class ArticleToggleStyle {
    private ArticleToggleStyle() {}

    public static Colors forTheme(ReaderSurfaceTheme theme, boolean active) {
        // On PAPER an active toggle is filled: a fixed tint over an accent background, while other
        // cases change only the tint.
        if (theme == ReaderSurfaceTheme.PAPER && active) {
            return new Colors(0xFFFFF8EB, theme.accent());
        }
        return new Colors(active ? theme.accent() : theme.muted(), Color.TRANSPARENT);
    }

    public record Colors(int iconTint, int background) {}
}
