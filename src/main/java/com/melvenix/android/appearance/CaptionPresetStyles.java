/*
 * Defines the built-in caption colour presets and their localized display names. A preset replaces
 * the five text colours of a palette and keeps the rest. match works the other way and finds which
 * preset, if any, a palette's colours came from. Display names are looked up by a preset's
 * position in ALL, so ALL and every name array must keep the same order and length.
 */
package com.melvenix.android.appearance;

import java.util.List;
import java.util.Map;

public final class CaptionPresetStyles {
    private CaptionPresetStyles() {
    }

    /**
     * Colours are ARGB ints. id is a stable key that is separate from the localized name.
     */
    public record Preset(
            String id,
            int pending,
            int read,
            int active,
            int translation,
            int translationHighlight
    ) {
        /**
         * Only the text colours change. The active-word background and the word background style
         * are carried over from the current palette, so applying a preset keeps the user's
         * background choices.
         */
        public CaptionAppearancePalette apply(CaptionAppearancePalette current) {
            return new CaptionAppearancePalette(
                    pending,
                    read,
                    active,
                    current.activeBackground(),
                    translation,
                    translationHighlight,
                    current.wordBackgroundStyle()
            );
        }

        /**
         * Compares only the five colours that apply sets and ignores the background fields. A
         * palette made by apply therefore matches its preset whatever its background.
         */
        public boolean matches(CaptionAppearancePalette palette) {
            return palette.pendingText() == pending
                    && palette.readText() == read
                    && palette.activeText() == active
                    && palette.translationText() == translation
                    && palette.translationHighlightText() == translationHighlight;
        }
    }

    /**
     * Order matters: position i here picks element i of each NAMES array, and match returns the
     * first hit. Amethyst twilight shares pending, read and highlight colours with moonlight
     * champagne but differs in active and translation, so match can still tell them apart.
     */
    public static final List<Preset> ALL = List.of(
            new Preset("moonlight_champagne", 0xffffe8c7, 0xffffd89a,
                    0xffffb347, 0xffe8ddd0, 0xffffc56e),
            new Preset("misty_mint", 0xffdbffef, 0xff9ef0c8, 0xff09ff90, 0xffd6eadf, 0xff7debc8),
            new Preset("vintage_rose", 0xffffe0e9, 0xfff6a9bd, 0xffff7f9f, 0xffe7d3d9, 0xffffadc2),
            new Preset("icy_blue_mint", 0xffddeeff, 0xff8fcbff, 0xff63f0d6, 0xffd7e6f2, 0xffa7e9ff),
            new Preset("lavender_cream", 0xfff0e1ff, 0xffc5a7ff, 0xffffd27a, 0xffe6ddf0, 0xffd9b6ff),
            new Preset("forest_teal", 0xffd8f1df, 0xffa2ff5b, 0xff59e08c, 0xffd4e2d7, 0xffcde97d),
            new Preset("minimal_cinema", 0xfff5f5f5, 0xffffffff, 0xffffffff, 0xfff5f5f5, 0xffffffff),
            new Preset("amethyst_twilight", 0xffffe8c7, 0xffffd89a,
                    0xffbf47ff, 0xffd0d3e8, 0xffffc56e)
    );

    /**
     * Each array lists 8 names in the same order as ALL. A language with no entry here, such as ru
     * or it, shows English names.
     */
    private static final Map<String, String[]> NAMES = Map.ofEntries(
            Map.entry("en", new String[]{"Moonlight Champagne", "Misty Mint", "Vintage Rose", "Icy Blue Mint",
                    "Lavender Cream", "Forest Teal", "Minimal Cinema", "Amethyst Twilight"}),
            Map.entry("zh-CN", new String[]{"月光香槟", "雾海薄荷", "复古玫瑰", "冰蓝薄荷",
                    "薰衣草奶油", "青绿森林", "极简电影", "紫金暮光"}),
            Map.entry("zh-Hant", new String[]{"月光香檳", "霧海薄荷", "復古玫瑰", "冰藍薄荷",
                    "薰衣草奶油", "青綠森林", "極簡電影", "紫金暮光"}),
            Map.entry("ja", new String[]{"月光シャンパン", "霧のミント", "ヴィンテージローズ", "アイスブルーミント",
                    "ラベンダークリーム", "フォレストティール", "ミニマルシネマ", "紫晶の黄昏"}),
            Map.entry("es", new String[]{"Champán lunar", "Menta brumosa", "Rosa vintage", "Menta azul hielo",
                    "Crema de lavanda", "Verde bosque", "Cine minimalista", "Crepúsculo amatista"}),
            Map.entry("ko", new String[]{"달빛 샴페인", "안개 민트", "빈티지 로즈", "아이스 블루 민트",
                    "라벤더 크림", "포레스트 틸", "미니멀 시네마", "자수정 황혼"}),
            Map.entry("hi", new String[]{"मूनलाइट शैम्पेन", "मिस्टी मिंट", "विंटेज रोज़", "आइस ब्लू मिंट",
                    "लैवेंडर क्रीम", "फॉरेस्ट टील", "मिनिमल सिनेमा", "अमेथिस्ट संध्या"}),
            Map.entry("de", new String[]{"Mondchampagner", "Nebelminze", "Vintage-Rose", "Eisblau & Minze",
                    "Lavendelcreme", "Waldtürkis", "Minimal-Kino", "Amethyst-Dämmerung"}),
            Map.entry("fr", new String[]{"Champagne lunaire", "Menthe brumeuse", "Rose vintage", "Menthe bleu glacier",
                    "Crème de lavande", "Vert forêt", "Cinéma minimaliste", "Crépuscule améthyste"}),
            Map.entry("pt-BR", new String[]{"Champanhe ao Luar", "Menta Nebulosa", "Rosa Vintage", "Menta azul-gelo",
                    "Creme de lavanda", "Verde-floresta", "Cinema Minimalista", "Crepúsculo ametista"})
    );

    /**
     * indexOf uses record equality over all six components, so a preset built with the same values
     * as an entry in ALL also resolves. Any other preset is rejected.
     */
    public static String name(String language, Preset preset) {
        int index = ALL.indexOf(preset);
        if (index < 0) throw new IllegalArgumentException("Unknown preset");
        return NAMES.getOrDefault(language, NAMES.get("en"))[index];
    }

    /**
     * Returns null when the palette's colours match no preset, for example after the user has
     * edited a colour by hand.
     */
    public static Preset match(CaptionAppearancePalette palette) {
        for (Preset preset : ALL) {
            if (preset.matches(palette)) return preset;
        }
        return null;
    }
}
