/*
 * Computes the rectangle for one capsule piece from its two horizontal ends and the font's ascent
 * and descent, turning the dp constants into pixels with the given density. Free horizontal edges
 * are padded outward, edges that meet another capsule are pulled inward, and the top and bottom
 * are both brought in by the vertical inset.
 */
package com.melvenix.android.word;

final class WordSenseCapsuleGeometry {
    private static final float VERTICAL_INSET_DP = 1f;
    private static final float HORIZONTAL_PAD_DP = 1.5f;
    // Joined edges are pulled inward instead of being padded outward.
    private static final float JOINED_EDGE_INSET_DP = 1f;

    private WordSenseCapsuleGeometry() {
    }

    static Bounds bounds(
            float startX,
            float endX,
            float ascent,
            float descent,
            float density,
            boolean joinLeft,
            boolean joinRight
    ) {
        boolean leftToRight = startX <= endX;
        boolean joinAtStart = leftToRight ? joinLeft : joinRight;
        boolean joinAtEnd = leftToRight ? joinRight : joinLeft;
        // joinLeft belongs to the edge at startX, so it moves to the maximum edge when startX is
        // greater than endX; e.g. density 2, startX 10, endX 50, no joins gives left 10 - 3 = 7
        // and right 53.
        float minimumX = Math.min(startX, endX) + (joinAtStart ? JOINED_EDGE_INSET_DP : -HORIZONTAL_PAD_DP) * density;
        float maximumX = Math.max(startX, endX) + (joinAtEnd ? -JOINED_EDGE_INSET_DP : HORIZONTAL_PAD_DP) * density;
        return new Bounds(
                minimumX,
                ascent + VERTICAL_INSET_DP * density,
                maximumX,
                descent - VERTICAL_INSET_DP * density
        );
    }

    record Bounds(float left, float top, float right, float bottom) {
    }
}
