/*
 * Maps the portrait caption between caller coordinates and a stage that begins at videoBottom and
 * is as tall as the video less the bottom inset. Each method hands the stage size, caption size
 * and margin (used for all three margin arguments) to FullscreenCaptionPlacement and shifts
 * vertical values by videoBottom. resolve turns a stored fraction into a position, clamp refits an
 * absolute position, and fraction turns a position back into a fraction.
 */
package com.melvenix.android.appearance;

/** Stage-local placement of the portrait caption in the area below the video. */
public final class PortraitCaptionPlacement {

  private PortraitCaptionPlacement() {}

  public static Position resolve(
      int stageWidth,
      int videoBottom,
      int videoHeight,
      int bottomInset,
      int captionWidth,
      int captionHeight,
      int margin,
      FullscreenCaptionPlacement.Fraction storedFraction
  ) {
    // Negative inputs count as zero: videoHeight 800 with bottomInset 48 gives 752, and an inset
    // larger than the height gives 0.
    int stageBottom = Math.max(0, videoHeight - Math.max(0, bottomInset));
    // Falls back to (0.5, 0) when valid rejects the stored fraction.
    FullscreenCaptionPlacement.Fraction fraction =
        FullscreenCaptionPlacement.valid(storedFraction)
            ? storedFraction
            : new FullscreenCaptionPlacement.Fraction(0.5f, 0f);
    FullscreenCaptionPlacement.Point clamped =
        FullscreenCaptionPlacement.fromFraction(
            stageWidth,
            stageBottom,
            captionWidth,
            captionHeight,
            margin,
            margin,
            margin,
            fraction);
    return new Position(clamped.left(), videoBottom + clamped.top());
  }

  public static Position clamp(
      int stageWidth,
      int videoBottom,
      int videoHeight,
      int bottomInset,
      int captionWidth,
      int captionHeight,
      int margin,
      int left,
      int top
  ) {
    int stageBottom = Math.max(0, videoHeight - Math.max(0, bottomInset));
    // top becomes stage-local here: 1000 with videoBottom 600 is passed as 400, and the result
    // adds 600 back.
    FullscreenCaptionPlacement.Point clamped =
        FullscreenCaptionPlacement.fromAbsolute(
            stageWidth,
            stageBottom,
            captionWidth,
            captionHeight,
            margin,
            margin,
            margin,
            left,
            top - videoBottom);
    return new Position(clamped.left(), videoBottom + clamped.top());
  }

  public static FullscreenCaptionPlacement.Fraction fraction(
      int stageWidth,
      int videoBottom,
      int videoHeight,
      int bottomInset,
      int captionWidth,
      int captionHeight,
      int margin,
      int left,
      int top
  ) {
    int stageBottom = Math.max(0, videoHeight - Math.max(0, bottomInset));
    return FullscreenCaptionPlacement.toFraction(
        stageWidth,
        stageBottom,
        captionWidth,
        captionHeight,
        margin,
        margin,
        margin,
        left,
        top - videoBottom);
  }

  public record Position(int left, int top) {}
}
