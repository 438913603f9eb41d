/*
 * Derives the centre playback button's state: visible only in portrait video layout with a usable
 * snapshot, and showing the play icon whenever playback is missing or paused.
 */
package com.melvenix.android.caption.ui;

import com.melvenix.android.player.VideoPlaybackSnapshot;

/** Android presentation state for the vertical-video center playback button. */
record PortraitPlaybackButtonState(boolean visible, boolean showPlayIcon) {
    static PortraitPlaybackButtonState from(
            boolean portraitVideoLayout, VideoPlaybackSnapshot playback) {
        return new PortraitPlaybackButtonState(
                portraitVideoLayout && playback != null && playback.isUsable(),
                playback == null || playback.paused());
    }
}
