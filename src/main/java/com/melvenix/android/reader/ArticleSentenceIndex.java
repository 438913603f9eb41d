/*
 * Finds the caption cue playing at a given time and decides when and how far to scroll so that
 * cue's row stays visible.
 */
package com.melvenix.android.reader;

import com.melvenix.android.caption.CaptionDocument;

import java.util.List;

/**
 * Maps playback time to caption rows (binary search) for article-style sentence sync.
 */
public final class ArticleSentenceIndex {

    private ArticleSentenceIndex() {}

    /**
     * Binary search keeps the last cue starting at or before the position, so cues must be sorted
     * by start; the position must also precede that cue's end, so gaps between cues return -1.
     */
    public static int activeAt(List<CaptionDocument.CaptionCue> cues, long positionMs) {
        if (cues == null || cues.isEmpty() || positionMs < 0) return -1;
        int lo = 0;
        int hi = cues.size() - 1;
        int active = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (cues.get(mid).startMs() <= positionMs) {
                active = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (active >= 0 && positionMs < cues.get(active).endMs()) {
            return active;
        }
        return -1;
    }

    public static boolean shouldTurnPage(int viewportHeight, int top, int height) {
        if (viewportHeight <= 0) return false;
        if (top < 0) return true;
        // A row reaching the bottom edge turns the page, but a row taller than the viewport turns
        // it only once its top is below the first quarter.
        return top + height >= viewportHeight
                && (height <= viewportHeight || top > viewportHeight / 4);
    }

    public static int scrollDelta(int viewportHeight, int top, int height) {
        int targetCenter = top + height / 2;
        return targetCenter - (viewportHeight / 2);
    }
}
