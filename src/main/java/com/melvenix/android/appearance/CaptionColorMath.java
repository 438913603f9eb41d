/*
 * Converts caption colors between #RRGGBB strings, HSV values and packed ARGB ints, and reads or
 * replaces one palette color by Role. Hue is in degrees from 0 to 360, and saturation and value
 * are percentages from 0 to 100. Out-of-range input is normalized before conversion. Colors built
 * by parseHex, toColor and with are always fully opaque.
 */
package com.melvenix.android.appearance;

import androidx.annotation.ColorInt;

import java.util.Locale;

/**
 * Color conversions between HEX, HSV and packed ARGB for caption palettes.
 */
public final class CaptionColorMath {
    private CaptionColorMath() {}

    public record Hsv(float hue, float saturation, float value) {}

    /** Editable palette roles with their display label and preference key. */
    public enum Role {
        /**
         * The preference store saves each color under the role's key, so changing a key stops
         * earlier stored values from loading.
         */
        PENDING("未读文字", "pending"),
        READ("已读文字", "read"),
        ACTIVE("当前词文字", "active"),
        BACKGROUND("当前词背景", "background"),
        TRANSLATION("译文文字", "translation"),
        TRANSLATION_HIGHLIGHT("译文高亮", "translationHighlight");
        public final String label;
        public final String key;
        Role(String label, String key) { this.label = label; this.key = key; }
    }

    public static int parseHex(String value) {
        // Accepts exactly '#' plus six hex digits in either case; shorter, eight-digit or
        // unprefixed values throw. For example, '#ff8000' gives 0xFFFF8000.
        if (value == null || !value.matches("(?i)^#[0-9a-f]{6}$")) {
            throw new IllegalArgumentException("Expected six-digit HEX color");
        }
        return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
    }

    public static String toHex(@ColorInt int color) {
        // Drops the alpha byte, so 0x80123456 prints as #123456.
        return String.format(Locale.ROOT, "#%06X", color & 0x00FFFFFF);
    }

    public static Hsv fromColor(@ColorInt int color) {
        float red = ((color >>> 16) & 0xFF) / 255f;
        float green = ((color >>> 8) & 0xFF) / 255f;
        float blue = (color & 0xFF) / 255f;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float delta = max - min;
        // Grays have delta 0 and get hue 0, and pure red 0xFFFF0000 also gives hue 0. When blue
        // exceeds green, the % 6 result goes negative, and the next line wraps it by adding 360.
        float hue = delta == 0 ? 0 : max == red
                ? 60 * (((green - blue) / delta) % 6)
                : max == green ? 60 * (((blue - red) / delta) + 2)
                : 60 * (((red - green) / delta) + 4);
        if (hue < 0) hue += 360;
        // Saturation is delta over max as a percent and is set to 0 for black to avoid dividing by
        // zero. Value is the largest channel, so pure red gives (0, 100, 100).
        return new Hsv(hue, max == 0 ? 0 : delta / max * 100f, max * 100f);
    }

    /**
     * Applies a new hue while keeping saturation and value; a zero saturation
     * or value becomes 100 so that the chosen hue is visible.
     */
    public static Hsv selectHue(Hsv current, float requestedHue) {
        float hue = normalizeHue(requestedHue);
        float saturation = current.saturation() == 0 ? 100 : current.saturation();
        float value = current.value() == 0 ? 100 : current.value();
        return new Hsv(hue, saturation, value);
    }

    @ColorInt
    public static int toColor(Hsv color) {
        // Inputs are normalized first: saturation 150 clamps to 100 and hue -30 becomes 330. c is
        // the chroma, x is the middle component within the 60-degree sector, and m lifts all
        // channels to the value.
        float hue = normalizeHue(color.hue()), saturation = clamp(color.saturation()) / 100f,
                value = clamp(color.value()) / 100f, c = value * saturation,
                x = c * (1 - Math.abs((hue / 60f) % 2 - 1)), m = value - c;
        float r = 0, g = 0, b = 0;
        // Each 60-degree sector puts c and x in a different channel pair; hue 330 falls into the
        // last branch, giving red c and blue x.
        if (hue < 60) { r = c; g = x; } else if (hue < 120) { r = x; g = c; }
        else if (hue < 180) { g = c; b = x; } else if (hue < 240) { g = x; b = c; }
        else if (hue < 300) { r = x; b = c; } else { r = c; b = x; }
        return 0xFF000000 | (Math.round((r + m) * 255) << 16)
                | (Math.round((g + m) * 255) << 8) | Math.round((b + m) * 255);
    }

    @ColorInt
    public static int get(CaptionAppearancePalette palette, Role role) {
        return switch (role) {
            case PENDING -> palette.pendingText();
            case READ -> palette.readText();
            case ACTIVE -> palette.activeText();
            case BACKGROUND -> palette.activeBackground();
            case TRANSLATION -> palette.translationText();
            case TRANSLATION_HIGHLIGHT -> palette.translationHighlightText();
        };
    }

    public static CaptionAppearancePalette with(
            CaptionAppearancePalette palette, Role role, @ColorInt int color
    ) {
        // Alpha is forced opaque, so 0x80123456 is stored as 0xFF123456.
        int opaque = 0xFF000000 | (color & 0x00FFFFFF);
        return switch (role) {
            case PENDING -> new CaptionAppearancePalette(opaque, palette.readText(),
                    palette.activeText(), palette.activeBackground(),
                    palette.translationText(), palette.translationHighlightText(),
                    palette.wordBackgroundStyle());
            case READ -> new CaptionAppearancePalette(palette.pendingText(), opaque,
                    palette.activeText(), palette.activeBackground(),
                    palette.translationText(), palette.translationHighlightText(),
                    palette.wordBackgroundStyle());
            case ACTIVE -> new CaptionAppearancePalette(palette.pendingText(), palette.readText(),
                    opaque, palette.activeBackground(),
                    palette.translationText(), palette.translationHighlightText(),
                    palette.wordBackgroundStyle());
            // Setting the background directly also switches the style to CUSTOM, matching what the
            // preference store records in set.
            case BACKGROUND -> new CaptionAppearancePalette(palette.pendingText(), palette.readText(),
                    palette.activeText(), opaque,
                    palette.translationText(), palette.translationHighlightText(),
                    WordBackgroundStyle.CUSTOM);
            case TRANSLATION -> new CaptionAppearancePalette(palette.pendingText(), palette.readText(),
                    palette.activeText(), palette.activeBackground(),
                    opaque, palette.translationHighlightText(), palette.wordBackgroundStyle());
            case TRANSLATION_HIGHLIGHT -> new CaptionAppearancePalette(palette.pendingText(), palette.readText(),
                    palette.activeText(), palette.activeBackground(),
                    palette.translationText(), opaque, palette.wordBackgroundStyle());
        };
    }


    private static float clamp(float value) {
        // NaN and infinities become 0 instead of spreading into the channel math.
        return Float.isFinite(value) ? Math.min(100, Math.max(0, value)) : 0;
    }

    private static float normalizeHue(float value) {
        if (!Float.isFinite(value)) return 0;
        // Adding 360 after % brings negatives into range: -30 gives 330, and 720 gives 0.
        return (value % 360 + 360) % 360;
    }
}
