/*
 * Lists the ways the current caption word can be emphasized. Each mode has a stable key for
 * storage and a localized label. highlights and scales tell rendering code which effects to draw.
 * fromKey maps a stored key back to a mode and falls back to highlight for unknown or missing
 * keys.
 */
package com.melvenix.android.appearance;

import java.util.List;
import java.util.Map;

public enum CurrentWordEffectMode {
    HIGHLIGHT("highlight"),
    SCALE_AND_HIGHLIGHT("scale_and_highlight"),
    OFF("off");

    /**
     * In declaration order, which is also the order used to index label arrays.
     */
    public static final List<CurrentWordEffectMode> OPTIONS = List.of(values());

    /**
     * Element 0 of each array is the section title, and element n+1 is the label of the constant
     * with ordinal n. Reordering or adding constants means editing every array to match. Map.of
     * accepts at most ten pairs, and ten languages are already listed, so an eleventh needs
     * Map.ofEntries.
     */
    private static final Map<String, String[]> LABELS = Map.of(
            "en", new String[]{
                    "Current word",
                    "Highlight",
                    "Enlarge & highlight",
                    "Off"
            },
            "zh-CN", new String[]{
                    "当前 word",
                    "高亮",
                    "放大且高亮",
                    "关闭"
            },
            "zh-Hant", new String[]{
                    "目前 word",
                    "高亮",
                    "放大且高亮",
                    "關閉"
            },
            "ja", new String[]{
                    "現在の単語",
                    "ハイライト",
                    "拡大してハイライト",
                    "オフ"
            },
            "es", new String[]{
                    "Palabra actual",
                    "Resaltar",
                    "Ampliar y resaltar",
                    "Desactivar"
            },
            "ko", new String[]{
                    "현재 단어",
                    "강조",
                    "확대 및 강조",
                    "끄기"
            },
            "hi", new String[]{
                    "वर्तमान शब्द",
                    "हाइलाइट",
                    "बड़ा करें और हाइलाइट करें",
                    "बंद"
            },
            "de", new String[]{
                    "Aktuelles Wort",
                    "Hervorheben",
                    "Vergrößern und hervorheben",
                    "Aus"
            },
            "fr", new String[]{
                    "Mot actuel",
                    "Surligner",
                    "Agrandir et surligner",
                    "Désactiver"
            },
            "pt-BR", new String[]{
                    "Palavra atual",
                    "Destacar",
                    "Ampliar e destacar",
                    "Desativar"
            }
    );

    private final String key;

    CurrentWordEffectMode(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * True for both highlight and scale-and-highlight, so only OFF turns highlighting off.
     */
    public boolean highlights() {
        return this != OFF;
    }

    public boolean scales() {
        return this == SCALE_AND_HIGHLIGHT;
    }

    /**
     * A null or unknown stored key falls back to HIGHLIGHT. Because equals is called on the
     * constant's own key, a null argument never throws here.
     */
    public static CurrentWordEffectMode fromKey(String key) {
        for (CurrentWordEffectMode mode : values()) {
            if (mode.key.equals(key)) return mode;
        }
        return HIGHLIGHT;
    }

    public static String title(String language) {
        return LABELS.getOrDefault(language, LABELS.get("en"))[0];
    }

    /**
     * For example, SCALE_AND_HIGHLIGHT has ordinal 1 and reads element 2, "Enlarge & highlight" in
     * English. Languages without an entry use the English labels.
     */
    public String label(String language) {
        return LABELS.getOrDefault(language, LABELS.get("en"))[ordinal() + 1];
    }
}
