package com.melvenix.android.translation;

import com.melvenix.android.caption.CaptionDocument;

/** Identifies a caption cue's text within a video and caption language. */
public record TranslationSentenceKey(String videoId, String language, long startMs, long endMs,
                                     String sourceText) {
    /**
     * Timing and text are both part of the identity, so a shifted cue gets a new key. rekey
     * carries translations across such shifts.
     */
    public static TranslationSentenceKey of(CaptionDocument document, CaptionDocument.CaptionCue cue) {
        return new TranslationSentenceKey(document.videoId(), document.languageCode(),
                cue.startMs(), cue.endMs(), cue.text());
    }
}
