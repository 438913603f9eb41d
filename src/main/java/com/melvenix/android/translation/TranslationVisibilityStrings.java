/*
 * Returns the feature, hide and show labels for a language tag, falling back to English.
 */
package com.melvenix.android.translation;

import java.util.Map;

/** Localized labels for hiding and showing translations; unknown tags fall back to English. */
public final class TranslationVisibilityStrings {
    /**
     * Ordinals index the arrays below, so the constants' order must match the column order.
     */
    public enum Key { FEATURE, HIDE, SHOW }

    private static final Map<String, String[]> COPY = Map.ofEntries(
            Map.entry("en", new String[]{"Hideable translation", "Hide translation", "Show translation"}),
            Map.entry("zh-CN", new String[]{"可隐藏翻译", "隐藏翻译", "显示翻译"}),
            Map.entry("zh-Hant", new String[]{"可隱藏翻譯", "隱藏翻譯", "顯示翻譯"}),
            Map.entry("ja", new String[]{"翻訳の表示切り替え", "翻訳を隠す", "翻訳を表示"}),
            Map.entry("ko", new String[]{"번역 숨기기 기능", "번역 숨기기", "번역 표시"}),
            Map.entry("es", new String[]{"Traducción ocultable", "Ocultar traducción", "Mostrar traducción"}),
            Map.entry("fr", new String[]{"Traduction masquable", "Masquer la traduction", "Afficher la traduction"}),
            Map.entry("de", new String[]{"Übersetzung ausblendbar", "Übersetzung ausblenden", "Übersetzung anzeigen"}),
            Map.entry("hi", new String[]{"अनुवाद छिपाने का विकल्प", "अनुवाद छिपाएँ", "अनुवाद दिखाएँ"}),
            Map.entry("pt-BR", new String[]{"Tradução ocultável", "Ocultar tradução", "Mostrar tradução"}));

    private TranslationVisibilityStrings() {}

    public static String get(String tag, Key key) {
        // Tags match exactly and case-sensitively, so "pt-PT" or "zh-TW" gets English.
        String[] values = COPY.getOrDefault(tag, COPY.get("en"));
        return values[key.ordinal()];
    }
}
