/*
 * Formats translation state into debug log lines, gated by the caption timing diagnostics switch
 * so that both turn on together.
 */
package com.melvenix.android.translation;

import android.util.Log;

import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.caption.CaptionTimingDiagnostics;

/** Translation state logging, enabled together with caption timing diagnostics. */
public final class TranslationDiagnostics {
    private TranslationDiagnostics() {
    }

    public static boolean enabled() {
        return CaptionTimingDiagnostics.enabled();
    }

    public static void event(String name, String detail) {
        // The switch is read on every call, so logging follows it at runtime.
        if (enabled()) Log.d("Y2TranslationState", name + ' ' + detail);
    }

    /**
     * The source text appears only as its String.hashCode in hex, so two keys with the same span
     * and text give the same string.
     */
    public static String key(TranslationSentenceKey key) {
        if (key == null) return "none";
        return key.videoId() + ':' + key.startMs() + ':' + key.endMs()
            + ":textHash=" + Integer.toHexString(key.sourceText().hashCode());
    }

    public static String document(CaptionDocument document) {
        if (document == null) return "none";
        return document.videoId() + ":cues=" + document.cues().size();
    }
}
