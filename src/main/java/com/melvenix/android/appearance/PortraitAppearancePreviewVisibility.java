/*
 * Decides whether the portrait appearance preview is shown. It is shown only when blur preview is
 * enabled, the preview is not dismissed, the thumbnail has loaded, and the video is portrait.
 */
package com.melvenix.android.appearance;

public final class PortraitAppearancePreviewVisibility {
    private PortraitAppearancePreviewVisibility() {
    }

    public static boolean visible(boolean blurPreviewEnabled,
                                  boolean previewDismissed,
                                  boolean thumbnailLoaded,
                                  boolean portraitVideo) {
        return blurPreviewEnabled && !previewDismissed && thumbnailLoaded && portraitVideo;
    }
}
