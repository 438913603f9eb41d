/*
 * Three public accessors share one lookup, each passing a fixed position into the per-language
 * array, so the order inside every array must stay notice, overlay message, upgrade link to match
 * settingsNotice, exhausted and upgrade.
 */
package com.melvenix.android.account;

import java.util.Map;

/**
 * UI text for a used-up viewing allowance, in the ten UI languages; English for any other tag.
 * Each array holds the settings notice, the overlay message and the upgrade link, in that order.
 */
public final class AndroidViewingQuotaStrings {
    /**
     * Keys must match the caller's tag exactly, so a tag such as "en-US" or "zh-TW" finds no entry
     * and gets English. Every array needs all three strings, or get throws
     * ArrayIndexOutOfBoundsException for the missing position. Map.ofEntries rejects duplicate
     * keys when the class loads.
     */
    private static final Map<String, String[]> STRINGS = Map.ofEntries(
            Map.entry("en", new String[]{"Today's free AI allowance is used up. Upgrade for more.",
                    "Today's free AI allowance is used up.", "Upgrade for more"}),
            Map.entry("zh-CN", new String[]{"今日免费 AI 额度已用完，升级以继续使用。", "今日免费 AI 额度已用完。", "升级以继续"}),
            Map.entry("zh-Hant", new String[]{"今日免費 AI 額度已用完，升級以繼續使用。", "今日免費 AI 額度已用完。", "升級以繼續"}),
            Map.entry("ja", new String[]{"本日の無料 AI 利用枠を使い切りました。アップグレードで続けられます。",
                    "本日の無料 AI 利用枠を使い切りました。", "アップグレード"}),
            Map.entry("es", new String[]{"Has agotado la cuota gratuita de IA de hoy. Mejora tu plan para seguir.",
                    "Has agotado la cuota gratuita de IA de hoy.", "Mejorar plan"}),
            Map.entry("ko", new String[]{"오늘의 무료 AI 사용량을 모두 사용했습니다. 업그레이드하여 계속하세요.",
                    "오늘의 무료 AI 사용량을 모두 사용했습니다.", "업그레이드"}),
            Map.entry("hi", new String[]{"आज की मुफ़्त AI सीमा पूरी हो गई है। जारी रखने के लिए अपग्रेड करें।",
                    "आज की मुफ़्त AI सीमा पूरी हो गई है।", "अपग्रेड करें"}),
            Map.entry("de", new String[]{"Das kostenlose KI-Kontingent für heute ist aufgebraucht. Upgrade für mehr.",
                    "Das kostenlose KI-Kontingent für heute ist aufgebraucht.", "Upgrade für mehr"}),
            Map.entry("fr", new String[]{"Le quota d'IA gratuit du jour est épuisé. Passez à l'offre supérieure pour continuer.",
                    "Le quota d'IA gratuit du jour est épuisé.", "Passer à l'offre supérieure"}),
            Map.entry("pt-BR", new String[]{"A cota gratuita de IA de hoje acabou. Faça upgrade para continuar.",
                    "A cota gratuita de IA de hoje acabou.", "Fazer upgrade"}));

    private AndroidViewingQuotaStrings() {}

    /**
     * Position 0: the longer text that adds the upgrade sentence after the used-up message.
     */
    public static String settingsNotice(String tag) { return get(tag, 0); }

    public static String exhausted(String tag) { return get(tag, 1); }

    public static String upgrade(String tag) { return get(tag, 2); }

    /**
     * Maps built by Map.ofEntries reject null keys, so a null tag is turned into a null array
     * before any lookup. Example: get("en-US", 1) finds no array, falls back to the "en" entry and
     * returns its overlay message.
     */
    private static String get(String tag, int index) {
        String[] strings = tag == null ? null : STRINGS.get(tag);
        return (strings == null ? STRINGS.get("en") : strings)[index];
    }
}
