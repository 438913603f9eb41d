/*
 * Holds the display text for the natural sentence processing setting in ten languages and returns
 * one set per language tag. The TEXT map pairs each tag with a Copy of four strings. get looks the
 * tag up and falls back to the English set. As a result, any non-null tag, listed or not, yields a
 * Copy while the "en" entry exists.
 */
package com.melvenix.android.appearance;

import java.util.Map;

public final class NaturalSentenceStrings {

    /**
     * Built with Map.of, so the map is immutable and holds exactly ten entries, which is the most
     * Map.of accepts; an eleventh language would need Map.ofEntries. Keys are matched as exact
     * strings, so callers must pass tags in the form used here (zh-CN, zh-Hant, pt-BR and so on).
     * Each Copy's arguments follow the record's field order: title, description, exhausted,
     * upgrade.
     */
    private static final Map<String, Copy> TEXT = Map.of(
            "zh-CN", new Copy(
                    "自然句处理",
                    "高级功能，可以为无标点符号的视频，产生稳定的标点符号，并且划分为自然句。该功能有一定免费额度，Pro 订阅可无限使用。",
                    "自然句处理额度已耗尽，等待7天后自然恢复，或者",
                    "升级 Pro"
            ),
            "zh-Hant", new Copy(
                    "自然句處理",
                    "進階功能，可為沒有標點符號的影片補上穩定的標點，並分成自然句。此功能有一定的免費額度，訂閱 Pro 可無限使用。",
                    "自然句處理額度已用盡，等待7天後自動恢復，或者",
                    "升級 Pro"
            ),
            "en", new Copy(
                    "Natural sentence processing",
                    "Advanced feature: restores stable punctuation in videos without punctuation and splits subtitles into natural sentences. Includes limited free usage; Pro subscribers can use it without this limit.",
                    "Natural sentence processing allowance is exhausted. It resets after 7 days, or",
                    "Upgrade to Pro"
            ),
            "ja", new Copy(
                    "自然文処理",
                    "高度な機能です。句読点のない動画に安定した句読点を補い、自然な文に区切ります。無料利用枠があり、Pro では制限なく利用できます。",
                    "自然文処理の無料利用枠を使い切りました。7日後に自動回復します。または",
                    "Pro にアップグレード"
            ),
            "ko", new Copy(
                    "자연스러운 문장 처리",
                    "고급 기능입니다. 문장부호가 없는 동영상에 안정적인 문장부호를 추가하고 자연스러운 문장으로 나눕니다. 무료 이용량이 일부 제공되며 Pro에서는 제한 없이 이용할 수 있습니다.",
                    "자연스러운 문장 처리 무료 이용량을 모두 사용했습니다. 7일 후 자동으로 복구됩니다. 또는",
                    "Pro로 업그레이드"
            ),
            "de", new Copy(
                    "Natürliche Satzverarbeitung",
                    "Erweiterte Funktion: Ergänzt bei Videos ohne Satzzeichen eine stabile Zeichensetzung und unterteilt Untertitel in natürliche Sätze. Eine begrenzte kostenlose Nutzung ist enthalten; mit Pro entfällt dieses Limit.",
                    "Das Gratislimit für die natürliche Satzverarbeitung ist aufgebraucht. Nach 7 Tagen wird es erneuert. Oder",
                    "Auf Pro upgraden"
            ),
            "fr", new Copy(
                    "Traitement en phrases naturelles",
                    "Fonction avancée : rétablit une ponctuation stable dans les vidéos sans ponctuation et découpe les sous-titres en phrases naturelles. Un quota gratuit est inclus ; Pro permet une utilisation sans cette limite.",
                    "Le quota gratuit de traitement en phrases naturelles est épuisé. Il se rétablit après 7 jours, ou",
                    "Passer à Pro"
            ),
            "es", new Copy(
                    "Procesamiento de frases naturales",
                    "Función avanzada: añade puntuación estable a los vídeos sin signos de puntuación y divide los subtítulos en frases naturales. Incluye un uso gratuito limitado; con Pro no se aplica este límite.",
                    "Se ha agotado la cuota gratuita de frases naturales. Se restablecerá después de 7 días, o",
                    "Actualizar a Pro"
            ),
            "hi", new Copy(
                    "स्वाभाविक वाक्य प्रोसेसिंग",
                    "उन्नत सुविधा: बिना विराम चिह्न वाले वीडियो में स्थिर विराम चिह्न जोड़ती है और उपशीर्षकों को स्वाभाविक वाक्यों में बाँटती है। कुछ मुफ्त उपयोग मिलता है; Pro में यह सीमा नहीं रहती।",
                    "स्वाभाविक वाक्य प्रोसेसिंग की मुफ्त सीमा समाप्त हो गई है। यह 7 दिन बाद अपने आप बहाल होगी, या",
                    "Pro में अपग्रेड करें"
            ),
            "pt-BR", new Copy(
                    "Processamento de frases naturais",
                    "Recurso avançado: adiciona pontuação estável a vídeos sem pontuação e divide as legendas em frases naturais. Há uma cota gratuita limitada; no Pro, esse limite não se aplica.",
                    "A cota gratuita de frases naturais acabou. Ela será restaurada após 7 dias, ou",
                    "Assine o Pro"
            )
    );

    /**
     * Only static access is intended; the private constructor prevents instances.
     */
    private NaturalSentenceStrings() {
    }

    /**
     * The lookup is exact and case-sensitive, and a tag is never reduced to its base language.
     * "ja" returns the Japanese set, but "ja-JP", "en-US", "zh-TW", "pt" and any unlisted language
     * find no key and receive the English set. The fallback is read from the map on every call, so
     * removing the "en" entry would make unknown tags return null.
     */
    public static Copy get(String language) {
        return TEXT.getOrDefault(language, TEXT.get("en"));
    }

    /**
     * Four display strings for one language. In every entry, exhausted ends on a connective ("or"
     * in the English copy), and upgrade holds the action text that completes that sentence, so the
     * two read as one message when shown together.
     */
    public record Copy(
            String title,
            String description,
            String exhausted,
            String upgrade
    ) {
    }
}
