/*
 * Defines the selectable word background styles, each pairing a stable string key with a base
 * color, and supplies localized display names and a localized section title. fromKey turns a
 * stored key back into a style, and label and title pick text by exact locale tag, falling back to
 * English.
 */
package com.melvenix.android.appearance;

import java.util.List;
import java.util.Map;

public enum WordBackgroundStyle {
    /**
     * The LABELS arrays are read by ordinal, so reordering or adding a constant needs the same
     * change in every locale's array. OFF, CLOUD_VELVET_BLUE and CUSTOM share one base color, so
     * tell them apart by key or hasBackground, not by color.
     */
    OFF("off", 0xFF275A85),
    GOLD_CAPSULE("gold_capsule", 0xFF522802),
    CLOUD_VELVET_BLUE("cloud_velvet_blue", 0xFF275A85),
    CHERRY_MIST_PINK("cherry_mist_pink", 0xFFA2567A),
    MORNING_DEW_GREEN("morning_dew_green", 0xFF588E70),
    CUSTOM("custom", 0xFF275A85);

    /**
     * Immutable list of the fixed styles in declaration order, with CUSTOM left out.
     */
    public static final List<WordBackgroundStyle> PRESETS = List.of(
        OFF,
        GOLD_CAPSULE,
        CLOUD_VELVET_BLUE,
        CHERRY_MIST_PINK,
        MORNING_DEW_GREEN
    );

    // Label arrays are indexed by ordinal().
    private static final Map<String, String[]> LABELS = Map.of(
        "en", new String[]{"Off", "Gold capsule", "Cloud Velvet Blue", "Cherry Mist Pink", "Morning Dew Green", "Custom"},
        "zh-CN", new String[]{"关闭", "金色胶囊", "云绒蓝", "樱雾粉", "晨露绿", "自定义"},
        "zh-Hant", new String[]{"關閉", "金色膠囊", "雲絨藍", "櫻霧粉", "晨露綠", "自訂"},
        "ja", new String[]{"オフ", "ゴールドカプセル", "雲のベルベットブルー", "桜霞ピンク", "朝露グリーン", "カスタム"},
        "ko", new String[]{"끄기", "골드 캡슐", "구름 벨벳 블루", "벚꽃 안개 핑크", "아침 이슬 그린", "사용자 지정"},
        "es", new String[]{"Desactivado", "Cápsula dorada", "Azul terciopelo de nube", "Rosa bruma de cerezo", "Verde rocío matinal", "Personalizado"},
        "fr", new String[]{"Désactivé", "Capsule dorée", "Bleu velours des nuages", "Rose brume de cerisier", "Vert rosée du matin", "Personnalisé"},
        "de", new String[]{"Aus", "Goldene Kapsel", "Wolkensamtblau", "Kirschblütennebelrosa", "Morgentaugrün", "Benutzerdefiniert"},
        "hi", new String[]{"बंद", "सुनहरा कैप्सूल", "बादली मखमली नीला", "चेरी धुंध गुलाबी", "सुबह की ओस हरा", "मनपसंद"},
        "pt-BR", new String[]{"Desativado", "Cápsula dourada", "Azul veludo de nuvem", "Rosa névoa de cerejeira", "Verde orvalho da manhã", "Personalizado"}
    );

    private static final Map<String, String> TITLES = Map.of(
        "en", "Word background",
        "zh-CN", "Word 背景",
        "zh-Hant", "Word 背景",
        "ja", "単語の背景",
        "ko", "단어 배경",
        "es", "Fondo de palabra",
        "fr", "Arrière-plan du mot",
        "de", "Worthintergrund",
        "hi", "शब्द की पृष्ठभूमि",
        "pt-BR", "Fundo da palavra"
    );

    private final String key;
    private final int baseColor;

    WordBackgroundStyle(String key, int color) {
        this.key = key;
        this.baseColor = color;
    }

    public String key() { return key; }

    public int baseColor() { return baseColor; }

    public boolean hasBackground() { return this != OFF; }

    /**
     * Keys must match exactly; a null, unknown or differently cased key falls through to
     * CLOUD_VELVET_BLUE, not OFF.
     */
    public static WordBackgroundStyle fromKey(String key) {
        for (WordBackgroundStyle style : values()) {
            if (style.key.equals(key)) return style;
        }
        return CLOUD_VELVET_BLUE;
    }

    /**
     * Only exact tags such as "zh-CN" match, so "zh" or "en-US" get the English array.
     */
    public String label(String locale) {
        String[] labels = LABELS.getOrDefault(locale, LABELS.get("en"));
        return labels[ordinal()];
    }

    /**
     * Falls back to the English title the same way label does.
     */
    public static String title(String locale) {
        return TITLES.getOrDefault(locale, TITLES.get("en"));
    }
}
