/*
 * Derives a capsule's colours from a reader theme: the text uses the theme accent, and the
 * background blends the theme field colour toward the accent by 27 percent in the dark theme and
 * 25 percent in any other.
 */
package com.melvenix.android.word;

import com.melvenix.android.appearance.ReaderSurfaceTheme;

public record WordSenseCapsuleStyle(int background, int foreground) {

    public static WordSenseCapsuleStyle forTheme(ReaderSurfaceTheme theme) {
        int mixPercent = theme == ReaderSurfaceTheme.DARK ? 27 : 25;
        return new WordSenseCapsuleStyle(
                mix(theme.field(), theme.accent(), mixPercent),
                theme.accent()
        );
    }

    /**
     * Blends each RGB channel with integer percentages, truncating, and forces full opacity,
     * dropping both inputs' alpha; e.g. base red 200 and accent red 100 at 25 percent give (200*75
     * + 100*25)/100 = 175.
     */
    private static int mix(int base, int accent, int accentPercent) {
        int basePercent = 100 - accentPercent;
        int r = ((base >>> 16 & 0xFF) * basePercent + (accent >>> 16 & 0xFF) * accentPercent) / 100;
        int g = ((base >>> 8 & 0xFF) * basePercent + (accent >>> 8 & 0xFF) * accentPercent) / 100;
        int b = ((base & 0xFF) * basePercent + (accent & 0xFF) * accentPercent) / 100;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
