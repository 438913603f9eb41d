/*
 * Writes caption counts to logcat only when the "Y2Caption" tag is loggable at DEBUG, and the
 * check runs again on every call.
 */
package com.melvenix.android.caption;

import android.util.Log;

/** Gated compact timing counters for live caption verification. */
public final class CaptionTimingDiagnostics {
    private CaptionTimingDiagnostics() {}

    public static boolean enabled() {
        return Log.isLoggable("Y2Caption", Log.DEBUG);
    }

    /**
     * timedCues counts cues that carry at least one word, and words totals them. For example, cues
     * with 3, 0 and 2 words give cues=3, timedCues=2 and words=5.
     */
    public static void document(String stage, CaptionDocument document) {
        if (!enabled() || document == null) return;
        long words = 0;
        int timedCues = 0;
        for (CaptionDocument.CaptionCue cue : document.cues()) {
            words += cue.words().size();
            if (!cue.words().isEmpty()) timedCues++;
        }
        Log.d("Y2CaptionTiming", stage + " cues=" + document.cues().size()
                + " timedCues=" + timedCues + " words=" + words);
    }
}
