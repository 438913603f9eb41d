/*
 * Wraps click handling so a keyboard-tap haptic plays first, skipping the haptic on disabled
 * views.
 */
package com.melvenix.android.shared;

import android.view.HapticFeedbackConstants;
import android.view.View;

public final class TapFeedback {
    private TapFeedback() {}

    public static void tap(View view) {
        if (view.isEnabled()) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }

    public static void onClick(View view, View.OnClickListener listener) {
        // The listener still runs when the haptic is skipped, and it receives the clicked view.
        view.setOnClickListener(clicked -> {
            tap(clicked);
            listener.onClick(clicked);
        });
    }
}
