package com.melvenix.android.translation;

import com.melvenix.android.caption.CaptionDocument;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Selects the translation window for the current position, with a seek probe as fallback. */
public final class ArticleTranslationWindowPolicy {
    private ArticleTranslationWindowPolicy() {
    }

    /** The probe position is used only after a user seek leaves nothing to select at the current position. */
    public static List<TranslationWindowPlanner.Candidate> next(
            TranslationWindowPlanner planner, CaptionDocument document, long currentMs,
            long seekProbeMs, boolean userSeek,
            Map<TranslationSentenceKey, String> completed,
            Set<TranslationSentenceKey> delayedFailures) {
        // The current position is always tried first, so the seek probe never replaces a non-empty
        // selection.
        List<TranslationWindowPlanner.Candidate> current = planner.select(
                document, currentMs, completed, delayedFailures);
        // A negative probe means there is no probe; without a user seek, an empty selection is
        // returned as is.
        if (current.isEmpty() && userSeek && seekProbeMs >= 0) {
            return planner.select(document, seekProbeMs, completed, delayedFailures);
        }
        return current;
    }
}
