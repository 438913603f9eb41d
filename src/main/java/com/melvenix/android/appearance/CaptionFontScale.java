/*
 * Keeps a caption font-size percentage within 70–160 on a 10-point grid, and turns it into sp
 * sizes for the original and translated lines by scaling their 100% base sizes.
 */
package com.melvenix.android.appearance;

public final class CaptionFontScale {
    public static final int MIN_PERCENT = 70;
    public static final int MAX_PERCENT = 160;
    public static final int DEFAULT_PERCENT = 100;
    public static final int STEP_PERCENT = 10;

    public static final float ORIGINAL_SP = 18f;
    public static final float TRANSLATION_SP = 15f;

    private CaptionFontScale() {
    }

    public static int normalize(int percent) {
        // Out-of-range input is reset to 100, not clamped, so 200 gives 100 rather than 160.
        if (percent < MIN_PERCENT || percent > MAX_PERCENT) return DEFAULT_PERCENT;
        // Snaps to the nearest step from 70: for 84, (84-70)/10 = 1.4 rounds to 1, giving 80.
        return MIN_PERCENT + STEP_PERCENT * Math.round((percent - MIN_PERCENT) / (float) STEP_PERCENT);
    }

    public static int step(int currentPercent, int direction) {
        return Math.max(MIN_PERCENT,
                Math.min(MAX_PERCENT, normalize(currentPercent) + Integer.signum(direction) * STEP_PERCENT));
    }

    public static float originalSp(int percent) {
        return ORIGINAL_SP * normalize(percent) / DEFAULT_PERCENT;
    }

    public static float translationSp(int percent) {
        return TRANSLATION_SP * normalize(percent) / DEFAULT_PERCENT;
    }
}
