/*
 * Holds the supported interface and target language lists and keeps the user's choice of each in
 * private shared preferences. Reads go through resolveLanguage, which returns the stored code if
 * the list has it, otherwise a code derived from the first system locale, otherwise en. Setters
 * drop codes not in the matching list, so only listed codes are ever written. indexOf turns a
 * resolved code back into a position in a list.
 */
package com.melvenix.android.shared;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

public final class AndroidLanguageOptions {
    public record Option(String code, String label) {}

    /**
     * Preference file name; the choices are stored under the keys ui and target.
     */
    private static final String STORE = "y2_reader_playback_languages_v1";
    /**
     * Both lists contain zh-CN, zh-Hant and pt-BR, which resolveLanguage can derive, and en, its
     * final fallback.
     */
    public static final List<Option> UI = List.of(
            new Option("en", "English"),
            new Option("zh-CN", "简体中文"),
            new Option("zh-Hant", "繁體中文"),
            new Option("ja", "日本語"),
            new Option("es", "Español"),
            new Option("ko", "한국어"),
            new Option("hi", "हिन्दी"),
            new Option("de", "Deutsch"),
            new Option("fr", "Français"),
            new Option("pt-BR", "Português (Brasil)")
    );
    /**
     * Only this list has pt-PT, which is why resolveLanguage checks for it before choosing it.
     */
    public static final List<Option> TARGET = List.of(
            new Option("en", "English"), new Option("zh-CN", "中文"), new Option("zh-Hant", "繁體中文"),
            new Option("ja", "日本語"), new Option("ko", "한국어"), new Option("es", "Español"),
            new Option("fr", "Français"), new Option("de", "Deutsch"), new Option("pt-BR", "Português (Brasil)"),
            new Option("pt-PT", "Português (Portugal)"), new Option("ru", "Русский"), new Option("it", "Italiano"),
            new Option("ar", "العربية"), new Option("hi", "हिन्दी"), new Option("th", "ไทย"),
            new Option("vi", "Tiếng Việt"), new Option("id", "Bahasa Indonesia"), new Option("af", "Afrikaans"),
            new Option("sq", "Shqip"), new Option("be", "Беларуская"), new Option("bn", "বাংলা"),
            new Option("bg", "Български"), new Option("ca", "Català"), new Option("hr", "Hrvatski"),
            new Option("cs", "Čeština"), new Option("da", "Dansk"), new Option("nl", "Nederlands"),
            new Option("eo", "Esperanto"), new Option("et", "Eesti"), new Option("fi", "Suomi"),
            new Option("gl", "Galego"), new Option("ka", "ქართული"), new Option("el", "Ελληνικά"),
            new Option("gu", "ગુજરાતી"), new Option("ht", "Kreyòl ayisyen"), new Option("he", "עברית"),
            new Option("hu", "Magyar"), new Option("is", "Íslenska"), new Option("ga", "Gaeilge"),
            new Option("kn", "ಕನ್ನಡ"), new Option("lv", "Latviešu"), new Option("lt", "Lietuvių"),
            new Option("mk", "Македонски"), new Option("ms", "Bahasa Melayu"), new Option("mt", "Malti"),
            new Option("mr", "मराठी"), new Option("no", "Norsk"), new Option("fa", "فارسی"),
            new Option("pl", "Polski"), new Option("ro", "Română"), new Option("sk", "Slovenčina"),
            new Option("sl", "Slovenščina"), new Option("sw", "Kiswahili"), new Option("sv", "Svenska"),
            new Option("tl", "Filipino (Tagalog)"), new Option("ta", "தமிழ்"), new Option("te", "తెలుగు"),
            new Option("tr", "Türkçe"), new Option("uk", "Українська"), new Option("ur", "اردو"),
            new Option("cy", "Cymraeg"));
    private final SharedPreferences prefs;
    private final Locale systemLocale;

    public AndroidLanguageOptions(Context context) {
        prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // Uses the first configured locale, falling back to the JVM default when the configuration
        // lists none.
        systemLocale = context.getResources().getConfiguration().getLocales().isEmpty()
                ? Locale.getDefault()
                : context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * An unset or unsupported stored value is resolved afresh from the system locale on each call
     * and is not written back.
     */
    public String uiLanguage() { return resolveLanguage(UI, prefs.getString("ui", null), systemLocale); }
    public String targetLanguage() { return resolveLanguage(TARGET, prefs.getString("target", null), systemLocale); }
    /**
     * A null or unknown code matches nothing and is ignored; apply updates the in-memory values at
     * once and writes to disk in the background.
     */
    public void setUiLanguage(String code) { if (UI.stream().anyMatch(option -> option.code().equals(code))) prefs.edit().putString("ui", code).apply(); }
    public void setTargetLanguage(String code) { if (TARGET.stream().anyMatch(option -> option.code().equals(code))) prefs.edit().putString("target", code).apply(); }

    /**
     * Resolves a stored language preference to a supported option, deriving
     * {@code zh-CN}, {@code zh-Hant} and {@code pt-PT/pt-BR} from the given
     * locale when the stored value is not supported; otherwise falls back to {@code en}.
     */
    static String resolveLanguage(List<Option> options, String stored, Locale locale) {
        // A null stored value never matches, because equals(null) is false, so it falls through to
        // locale derivation.
        if (options.stream().anyMatch(option -> option.code().equals(stored))) return stored;
        if (locale == null) return "en";
        String language = locale.getLanguage().toLowerCase(Locale.ROOT);
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        // Legacy and alternate codes of listed languages: iw, in, nb, nn and fil.
        language = switch (language) {
            case "iw" -> "he"; case "in" -> "id"; case "nb", "nn" -> "no"; case "fil" -> "tl";
            default -> language;
        };
        // Example: zh with script Hant, or with region TW, HK or MO, gives zh-Hant; zh_SG or plain
        // zh gives zh-CN.
        if ("zh".equals(language)) {
            language = "Hant".equalsIgnoreCase(locale.getScript()) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country) ? "zh-Hant" : "zh-CN";
        } else if ("pt".equals(language)) {
            // pt-PT needs region PT and a list that has it, so pt_PT resolves to pt-BR for UI but
            // pt-PT for TARGET.
            language = "PT".equals(country) && options.stream().anyMatch(option -> "pt-PT".equals(option.code())) ? "pt-PT" : "pt-BR";
        }
        // Copied to a final local because the lambda below needs an effectively final variable.
        final String resolved = language;
        // Example: de_AT gives de, which both lists have, while sw is only in TARGET and so gives
        // en for UI.
        return options.stream().anyMatch(option -> option.code().equals(resolved)) ? resolved : "en";
    }

    /**
     * A missing or null code gives 0, the en entry in both lists, so a bad code selects English
     * instead of failing.
     */
    public static int indexOf(List<Option> options, String code) {
        for (int i = 0; i < options.size(); i++) if (options.get(i).code().equals(code)) return i;
        return 0;
    }
}
