package com.melvenix.android.account;

import java.util.Set;

/** The website's pricing page for a UI language. */
public final class AndroidPricingUrl {
    private static final String SITE = "https://www.app-home.example";
    /** The UI languages other than English, each with its own page. */
    private static final Set<String> LOCALIZED =
            Set.of("zh-CN", "zh-Hant", "ja", "es", "ko", "hi", "de", "fr", "pt-BR");

    private AndroidPricingUrl() {}

    /** English for any tag outside the UI languages; no query or fragment, callers append one. */
    public static String forLocale(String uiLanguage) {
        return uiLanguage != null && LOCALIZED.contains(uiLanguage)
                ? SITE + "/" + uiLanguage + "/pricing"
                : SITE + "/pricing";
    }
}
