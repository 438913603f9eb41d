/*
 * Turns two horizontal offsets of a word fragment into ordered left and right bounds within the
 * line's extent. When the line's end follows visually, the end is first stretched to that line
 * edge.
 */
package com.melvenix.android.caption.ui;

/** Confines bidirectional highlight fragments to one physical visual line. */
public final class WordHighlightLineGeometry {
    private WordHighlightLineGeometry() {}

    public static Bounds forFragment(float startX, float endX, float lineLeft, float lineRight,
            boolean lineEndVisuallyFollows, boolean rtlParagraph) {
        if (lineEndVisuallyFollows) {
            // In an RTL paragraph the line ends at the left edge; otherwise it ends at the right.
            endX = rtlParagraph ? lineLeft : lineRight;
        }
        float minimumX = Math.min(lineLeft, lineRight);
        float maximumX = Math.max(lineLeft, lineRight);
        // Clamping keeps bidirectional offsets inside the line; with a line from 10 to 200, a
        // startX of 230 becomes 200.
        startX = Math.max(minimumX, Math.min(maximumX, startX));
        endX = Math.max(minimumX, Math.min(maximumX, endX));
        return new Bounds(Math.min(startX, endX), Math.max(startX, endX));
    }

    public record Bounds(float left, float right) {}
}
