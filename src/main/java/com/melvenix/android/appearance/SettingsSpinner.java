/*
 * Adds tap feedback to a Spinner: one tap when it opens, and one more when selectionFeedback
 * reports a choice made after that opening.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.widget.Spinner;

import com.melvenix.android.shared.TapFeedback;

final class SettingsSpinner extends Spinner {
  private boolean choosing;

  SettingsSpinner(Context context) {
    super(context);
  }

  @Override
  public boolean performClick() {
    TapFeedback.tap(this);
    choosing = true;
    boolean performed = super.performClick();
    // If the click did nothing, no later selection should tap.
    if (!performed) choosing = false;
    return performed;
  }

  void resetFeedback() {
    choosing = false;
  }

  void selectionFeedback() {
    if (choosing) TapFeedback.tap(this);
    choosing = false;
  }
}
