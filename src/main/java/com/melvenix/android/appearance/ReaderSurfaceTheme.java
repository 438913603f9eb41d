/*
 * Defines the three reader colour schemes, each an id string plus nine ARGB colours read through
 * plain getters. fromId maps a stored id back to a theme, so the ids here must match the strings
 * fromId checks and those ReaderThemeStore writes.
 */
package com.melvenix.android.appearance;

public enum ReaderSurfaceTheme {
  DARK(
      "dark",
      0xff0f172a,
      0xff1e293b,
      0xfff8fafc,
      0xffdbe4ef,
      0xff64748b,
      0xff26364f,
      0xffbcc6d5,
      0xff9baabd,
      0xff71fbf6),
  /**
   * PAPER's and LIGHT's activeSentence values carry a partial alpha byte, unlike every other
   * colour here, so they blend with whatever is drawn beneath them.
   */
  PAPER(
      "paper",
      0xfff4ecda,
      0xfff0e3ca,
      0xff352e25,
      0xff6e5c48,
      0xffc5b193,
      0x28cd9e4b,
      0xff514234,
      0xff716453,
      0xff7a6037),
  LIGHT(
      "light",
      0xfff3f6fb,
      0xffe6edf6,
      0xff27272a,
      0xff526274,
      0xffbbc8d7,
      0x215f96d2,
      0xff353f50,
      0xff59687b,
      0xff346a9e);

  /**
   * This is the persisted identifier; if it changes, previously stored choices fall back to DARK.
   */
  private final String id;
  private final int background;
  private final int field;
  private final int foreground;
  private final int muted;
  private final int border;
  private final int activeSentence;
  private final int inactiveOriginal;
  private final int inactiveTranslation;
  private final int accent;

  ReaderSurfaceTheme(
      String id,
      int background,
      int field,
      int foreground,
      int muted,
      int border,
      int activeSentence,
      int inactiveOriginal,
      int inactiveTranslation,
      int accent) {
    this.id = id;
    this.background = background;
    this.field = field;
    this.foreground = foreground;
    this.muted = muted;
    this.border = border;
    this.activeSentence = activeSentence;
    this.inactiveOriginal = inactiveOriginal;
    this.inactiveTranslation = inactiveTranslation;
    this.accent = accent;
  }

  public String id() {
    return id;
  }

  public int background() {
    return background;
  }

  public int field() {
    return field;
  }

  public int foreground() {
    return foreground;
  }

  public int muted() {
    return muted;
  }

  public int border() {
    return border;
  }

  public int activeSentence() {
    return activeSentence;
  }

  public int inactiveOriginal() {
    return inactiveOriginal;
  }

  public int inactiveTranslation() {
    return inactiveTranslation;
  }

  public int accent() {
    return accent;
  }

  /**
   * True for PAPER and LIGHT, and false only for DARK.
   */
  public boolean lightInk() {
    return this != DARK;
  }

  /**
   * Matching is exact and case-sensitive; null, "dark" and any unknown string all give DARK.
   */
  public static ReaderSurfaceTheme fromId(String value) {
    if ("paper".equals(value)) return PAPER;
    if ("light".equals(value)) return LIGHT;
    return DARK;
  }
}
