/*
 * Saves and loads the portrait caption's fraction in a private SharedPreferences file under the
 * keys x and y, with FullscreenCaptionPlacement.valid checking it in both directions.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the placement of the portrait caption window. */
public final class PortraitCaptionPositionStore {
  private static final String NAME = "y2_reader_portrait_caption_position_v1";

  private final SharedPreferences preferences;

  public PortraitCaptionPositionStore(Context context) {
    preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  public FullscreenCaptionPlacement.Fraction read() {
    // Both keys must exist; otherwise null tells the caller nothing has been saved.
    if (!preferences.contains("x") || !preferences.contains("y")) {
      return null;
    }
    FullscreenCaptionPlacement.Fraction fraction =
        new FullscreenCaptionPlacement.Fraction(
            preferences.getFloat("x", Float.NaN), preferences.getFloat("y", Float.NaN));
    // A stored pair that valid rejects also yields null.
    return FullscreenCaptionPlacement.valid(fraction) ? fraction : null;
  }

  public void save(FullscreenCaptionPlacement.Fraction fraction) {
    // A fraction that valid rejects is dropped, and the previously saved pair stays.
    if (!FullscreenCaptionPlacement.valid(fraction)) {
      return;
    }
    preferences
        .edit()
        .putFloat("x", fraction.x())
        .putFloat("y", fraction.y())
        .apply();
  }
}
