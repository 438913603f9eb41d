package com.melvenix.android.word;

/**
 * Word-sized hit area: the line band, with the token's horizontal extent
 * widened by a slop on each side.
 */
public final class WordTextHitRegionPolicy {

    private WordTextHitRegionPolicy() {
    }

    /**
     * @param x pointer x inside the text view
     * @param y pointer y inside the text view
     * @param tokenLeft one horizontal edge of the token
     * @param tokenRight the other horizontal edge of the token
     * @param lineTop line band top
     * @param lineBottom line band bottom
     * @param horizontalSlop amount added on each horizontal side
     */
    public static boolean contains(
            float x,
            float y,
            float tokenLeft,
            float tokenRight,
            int lineTop,
            int lineBottom,
            float horizontalSlop
    ) {
        // NaN or infinite coordinates, or an empty or inverted line band, never count as a hit.
        if (!Float.isFinite(x)
                || !Float.isFinite(y)
                || !Float.isFinite(tokenLeft)
                || !Float.isFinite(tokenRight)
                || lineBottom <= lineTop) {
            return false;
        }
        float left = Math.min(tokenLeft, tokenRight);
        float right = Math.max(tokenLeft, tokenRight);
        // A zero-width token has no hit area, even with slop.
        if (right <= left) {
            return false;
        }
        float slop = horizontalSlop;
        // The band is half-open, so y equal to lineBottom belongs to the next line and
        // neighbouring lines never both claim it. A negative slop narrows the area.
        return x >= left - slop && x <= right + slop && y >= lineTop && y < lineBottom;
    }
}
