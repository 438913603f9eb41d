/*
 * Shows the landscape preview only when all four hold: landscape orientation, an active preview,
 * the panel showing and captions enabled.
 */
package com.melvenix.android.appearance;

/** Pure visibility rule for the landscape preview. */
public final class LandscapeAppearancePreviewVisibility {

    private LandscapeAppearancePreviewVisibility() {
    }

    public static boolean visible(
            boolean landscape,
            boolean previewActive,
            boolean panelShowing,
            boolean captionsEnabled
    ) {
        return landscape && previewActive && panelShowing && captionsEnabled;
    }
}
