/*
 * Decides whether a first touch-down and a second lift count as a double tap on the caption width
 * control. The second lift must come within 350 ms of the first touch-down and lie within a square
 * slop of it.
 */
package com.melvenix.android.appearance;

public final class CaptionWidthDoubleTapPolicy {
    private CaptionWidthDoubleTapPolicy() {
    }

    public static boolean matches(long firstDownTime,
                                  float firstDownX,
                                  float firstDownY,
                                  long secondUpTime,
                                  float secondUpX,
                                  float secondUpY,
                                  int slopPx) {
        // A first-down time of 0 or less means no first tap has been recorded. A negative slop is
        // treated as 0, which then requires both taps at exactly the same point.
        return firstDownTime > 0
                && secondUpTime >= firstDownTime
                && secondUpTime - firstDownTime <= 350
                && Math.abs(secondUpX - firstDownX) <= Math.max(0, slopPx)
                && Math.abs(secondUpY - firstDownY) <= Math.max(0, slopPx);
    }
}
