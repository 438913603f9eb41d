/*
 * Static, stateless timing rules for fetching audio ahead of playback for local recognition. They
 * cover window lengths, how many more windows to request, whether enough audio is buffered to
 * start a window, and retry delays. All values are in milliseconds.
 */
package com.melvenix.android.caption.asr;

import java.util.List;

public final class LocalAsrPrefetchPolicy {
    public static final long MIN_WINDOW_MS = 3_000L;
    public static final long MAX_WINDOW_MS = 28_000L;

    private LocalAsrPrefetchPolicy() {}

    /**
     * After projection misses the window shrinks: one miss caps it at 10 s, two or more at 5 s.
     * For example, desired 28000 with 2 misses gives 5000.
     */
    public static long durationAfterProjectionMisses(long desired, int misses) {
        if (misses <= 0) return desired;
        long limit = misses == 1 ? 10_000L : 5_000L;
        return Math.min(desired, limit);
    }

    /**
     * Window lengths grow 10 s, 15 s, then 28 s for index 2 and beyond.
     */
    public static long staircaseDurationMs(int windowIndex) {
        if (windowIndex <= 0) return 10_000L;
        if (windowIndex == 1) return 15_000L;
        return MAX_WINDOW_MS;
    }

    // Number of further windows (0..3) to request so that about three stay ahead of the current position.
    public static int windowsNeeded(long position, List<Range> completed) {
        if (completed.isEmpty()) return 3;
        int index = -1;
        for (int i = 0; i < completed.size(); i++) {
            Range range = completed.get(i);
            // A 50 ms tolerance counts a position just before a range's start as inside it.
            if (position >= range.startMs() - 50 && position < range.endMs()) {
                index = i;
                break;
            }
        }
        if (index < 0) return 3;
        Range current = completed.get(index);
        boolean inSecondHalf = position >= (current.startMs() + current.endMs()) / 2;
        // Example: with 4 completed ranges and the position in the second half of index 1, target
        // is 1+3+1=5, so 1 more window is needed.
        int target = index + 3 + (inSecondHalf ? 1 : 0);
        return Math.max(0, Math.min(3, target - completed.size()));
    }

    public static long freshRoundStart(long now, long previousAnchor) {
        // A negative previous anchor means there is none. The anchor is reused only if it is under
        // 3 s old.
        long anchor = previousAnchor >= 0 && now - previousAnchor < 3_000L ? previousAnchor : now;
        return Math.max(0L, anchor);
    }

    /**
     * Returns how many milliseconds of audio to process now, or 0 to keep waiting.
     */
    public static long usableAudioMs(
            long wanted, long available, long roundStart, long duration, int waitingRounds
    ) {
        if (wanted < MIN_WINDOW_MS || available < MIN_WINDOW_MS) return 0L;
        // Within 200 ms of the wanted length counts as complete. For example, wanted 10000 with
        // 9850 available returns 10000.
        if (available + 200L >= wanted) return wanted;
        // A partial window of at least 8 s is accepted after two waiting rounds or within 3 s of
        // the end.
        if (available >= 8_000L && (waitingRounds >= 2 || roundStart >= duration - 3_000L)) {
            return Math.min(wanted, available);
        }
        // Within the last second, any buffered amount of at least 3 s is used.
        if (roundStart >= duration - 1_000L) {
            return Math.min(wanted, available);
        }
        return 0L;
    }

    public static long retryDelayMs(int attempt, boolean transientConnection) {
        if (transientConnection) return 2_500L;
        // Non-transient failures double from 12 s by attempt: 12000, 24000, then 48000 capped to
        // 45000 for attempt 3 and above.
        long value = 12_000L << Math.min(3, Math.max(0, attempt - 1));
        return Math.min(45_000L, value);
    }

    public record Range(long startMs, long endMs) {
        public Range {
            // A range needs a non-negative start and a positive length.
            if (startMs < 0 || endMs <= startMs) {
                throw new IllegalArgumentException("invalid local ASR audio range");
            }
        }
    }
}
