/*
 * Startup timing hooks measured on the elapsed-realtime clock; event discards its input, so calls
 * only build a message string.
 */
package com.melvenix.android.shared;

import android.os.SystemClock;

public final class StartupDiagnostics {
    public static final boolean ENABLED = false;

    private StartupDiagnostics() {}

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static void event(String name, String detail) {
        // Diagnostics output is disabled.
    }

    /**
     * The duration is now() minus startMs, so startMs must come from now() on the same clock.
     */
    public static void elapsed(String name, long startMs, String detail) {
        event(name, "durationMs=" + (now() - startMs) + " " + detail);
    }
}
