/*
 * Stores the reader theme's id in a private SharedPreferences file and reads it back; a missing or
 * unknown id gives DARK.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReaderThemeStore {
  private final SharedPreferences preferences;

  public ReaderThemeStore(Context context) {
    preferences = context.getSharedPreferences("y2_reader_surface_theme_v1", Context.MODE_PRIVATE);
  }

  public ReaderSurfaceTheme read() {
    return ReaderSurfaceTheme.fromId(preferences.getString("theme", "dark"));
  }

  public void write(ReaderSurfaceTheme theme) {
    // theme must not be null, because its id is read here.
    preferences.edit().putString("theme", theme.id()).apply();
  }
}
