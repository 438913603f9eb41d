/*
 * Wraps one PunctuationWindowModel and returns its sentence-projected presentation after each
 * change. initialize loads a source document and times indexing and projection through
 * StartupDiagnostics, while nextWindow asks the model for a request window at the current playback
 * position. accept and upgradeTiming return a fresh presentation only when the model reports a
 * change, and null otherwise.
 */
package com.melvenix.android.punctuation;

import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.player.VideoPlaybackSnapshot;
import com.melvenix.android.shared.StartupDiagnostics;

import java.util.List;

/**
 * Owner of the live punctuation model; plans request windows and merges their results.
 */
public final class PunctuationModelProcessor {
    private final PunctuationWindowModel model = new PunctuationWindowModel();

    public CaptionDocument initialize(CaptionDocument source) {
        long started = StartupDiagnostics.now();
        model.load(source);
        StartupDiagnostics.elapsed("source_index_and_windows", started,
                "cues=" + (source == null ? 0 : source.cues().size()));
        return presentation();
    }

    /** Returns the updated presentation when the model accepts the timing upgrade, otherwise null. */
    public CaptionDocument upgradeTiming(CaptionDocument source) {
        return model.upgradeTiming(source) ? presentation() : null;
    }

    public CaptionDocument source() {
        return model.source();
    }

    public PunctuationWindowModel.RequestWindow nextWindow(VideoPlaybackSnapshot playback) {
        // A null or unusable playback snapshot yields no window, and the model is not consulted.
        if (playback == null || !playback.isUsable()) return null;
        return model.nextWindow(playback.videoId(), playback.currentSeconds());
    }

    public CaptionDocument accept(
            PunctuationWindowModel.RequestWindow request,
            List<PunctuationWindowModel.IndexedCue> returned) {
        // Null means the model rejected the returned cues and no projection ran.
        return model.accept(request, returned) ? presentation() : null;
    }

    private CaptionDocument presentation() {
        long started = StartupDiagnostics.now();
        CaptionDocument projected = model.presentation();
        StartupDiagnostics.elapsed("sentence_projection", started, "");
        return projected;
    }
}
