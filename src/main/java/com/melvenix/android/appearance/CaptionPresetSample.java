/*
 * Holds a fixed sample caption for previewing presets. The sentence is split into the text before
 * the active word, the active word and the text after it, so a preview can colour each part. It
 * also supplies the sentence's translation for a language tag.
 */
package com.melvenix.android.appearance;

import java.util.Map;

public final class CaptionPresetSample {
    public static final String ORIGINAL = "Enjoy your journey.";
    public static final String BEFORE = "Enjoy ";
    public static final String ACTIVE = "your";
    public static final String AFTER = " journey.";

    private static final Map<String, String> TRANSLATIONS = Map.ofEntries(
            Map.entry("en", ORIGINAL),
            Map.entry("zh-CN", "祝你旅途愉快！"),
            Map.entry("zh-Hant", "祝你旅途愉快！"),
            Map.entry("ja", "旅を楽しんでください。"),
            Map.entry("ko", "즐거운 여행 되세요."),
            Map.entry("es", "Disfruta tu viaje."),
            Map.entry("fr", "Bon voyage !"),
            Map.entry("de", "Genieß deine Reise."),
            Map.entry("pt-BR", "Aproveite sua viagem."),
            Map.entry("pt-PT", "Aproveita a tua viagem."),
            Map.entry("ru", "Наслаждайтесь своим путешествием!"),
            Map.entry("it", "Buon viaggio!"),
            Map.entry("ar", "استمتع برحلتك!"),
            Map.entry("hi", "अपनी यात्रा का आनंद लें।"),
            Map.entry("th", "ขอให้สนุกกับการเดินทาง"),
            Map.entry("vi", "Chúc bạn chuyến đi vui vẻ!"),
            Map.entry("id", "Nikmati perjalanan Anda!")
    );

    private CaptionPresetSample() {
    }

    /**
     * BEFORE is 6 characters long, so the active word "your" spans offsets 6 to 10 of ORIGINAL,
     * with the end exclusive. These offsets stay right only while BEFORE + ACTIVE + AFTER spells
     * ORIGINAL exactly.
     */
    public static int activeStart() {
        return BEFORE.length();
    }

    public static int activeEnd() {
        return BEFORE.length() + ACTIVE.length();
    }

    /**
     * Tags are matched exactly, so a tag not in the table, such as "pt" or "zh-TW", gets the
     * English sentence.
     */
    public static String translation(String language) {
        return TRANSLATIONS.getOrDefault(language, TRANSLATIONS.get("en"));
    }
}
