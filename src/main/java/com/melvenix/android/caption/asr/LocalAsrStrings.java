/*
 * Supplies the display text for the on-device speech timing feature in ten locales: the setting
 * title, buttons, status labels, download confirmation, a two-paragraph description and the two
 * model choices. Every lookup takes a locale tag that must match a key exactly, such as "zh-CN" or
 * "pt-BR". Any other tag, including a plain "zh" or "pt", falls back to the English entry. Strings
 * are picked by fixed array positions, so statusLabel and modelChoice depend on the order of
 * entries inside each locale's array. All methods are static and read unmodifiable maps, so
 * callers need no setup or call order.
 */
package com.melvenix.android.caption.asr;

import java.util.Map;

/**
 * Holds only static tables and lookups, with no state that changes after class loading.
 */
public final class LocalAsrStrings {
    /**
     * Each locale maps to nine strings by position: 0 the setting title, 1 the enable button, 2
     * and 3 the on and off states, 4 the downloading label, 5 the download confirmation prompt, 6
     * and 7 its confirm and cancel buttons, and 8 the failure label. A new locale must supply all
     * nine in this order, because get indexes the array directly and statusLabel hard-codes
     * positions 2, 3, 4 and 8.
     */
    private static final Map<String, String[]> STRINGS = Map.ofEntries(
            Map.entry("en", new String[]{"Speech timing", "Download", "Enabled", "Disabled", "Downloading",
                    "Download local speech model (~117 MB)? The speech model is stored on this device and automatically deleted when you uninstall the app.", "Download", "Cancel", "Failed"}),
            Map.entry("zh-CN", new String[]{"语音时间校准", "下载并启用", "已启用", "关闭", "下载中", "下载本地语音模型（约 117 MB）？语音模型保存在本机，卸载应用时自动删除。", "下载", "取消", "失败"}),
            Map.entry("zh-Hant", new String[]{"語音時間校準", "下載並啟用", "已啟用", "關閉", "下載中", "下載本機語音模型（約 117 MB）？語音模型儲存在本機，解除安裝應用程式時會自動刪除。", "下載", "取消", "失敗"}),
            Map.entry("ja", new String[]{"音声タイミング補正", "ダウンロードして有効化", "有効", "無効", "ダウンロード中", "音声モデル（約117 MB）をダウンロードしますか？音声モデルは端末内に保存され、アプリをアンインストールすると自動的に削除されます。", "ダウンロード", "キャンセル", "失敗"}),
            Map.entry("es", new String[]{"Sincronización de voz", "Descargar y activar", "Activado", "Desactivar", "Descargando", "¿Descargar el modelo de voz local (117 MB)? El modelo de voz se guarda en este dispositivo y se elimina automáticamente al desinstalar la aplicación.", "Descargar", "Cancelar", "Error"}),
            Map.entry("ko", new String[]{"음성 타이밍 보정", "다운로드 및 켜기", "켜짐", "끄기", "다운로드 중", "음성 모델(약 117 MB)을 다운로드할까요? 음성 모델은 기기에 저장되며 앱을 삭제하면 자동으로 제거됩니다.", "다운로드", "취소", "실패"}),
            Map.entry("hi", new String[]{"आवाज़ समय मिलान", "डाउनलोड और चालू", "चालू", "बंद", "डाउनलोड हो रहा है", "स्थानीय वॉइस मॉडल (लगभग 117 MB) डाउनलोड करें? वॉइस मॉडल डिवाइस पर सहेजा जाता है और ऐप अनइंस्टॉल करने पर अपने आप हटा दिया जाता है।", "डाउनलोड", "रद्द करें", "विफल"}),
            Map.entry("de", new String[]{"Sprachzeit-Abgleich", "Laden & aktivieren", "Aktiv", "Deaktivieren", "Wird geladen", "Lokales Sprachmodell (~117 MB) laden? Das Sprachmodell wird auf diesem Gerät gespeichert und beim Deinstallieren der App automatisch gelöscht.", "Laden", "Abbrechen", "Fehler"}),
            Map.entry("fr", new String[]{"Calage vocal", "Télécharger et activer", "Activé", "Désactiver", "Téléchargement", "Télécharger le modèle vocal local (~117 Mo) ? Le modèle vocal est stocké sur cet appareil et supprimé automatiquement lors de la désinstallation de l'application.", "Télécharger", "Annuler", "Échec"}),
            Map.entry("pt-BR", new String[]{"Alinhamento de fala", "Baixar e ativar", "Ativado", "Desativar", "Baixando", "Baixar modelo de voz local (~117 MB)? O modelo de voz fica armazenado no dispositivo e é excluído automaticamente ao desinstalar o aplicativo.", "Baixar", "Cancelar", "Falha"}));

    /**
     * Two paragraphs per locale, read by description with index 0 or 1: the first says what the
     * feature does and that a model is downloaded on first use, the second says which videos it
     * suits and that processing stays on the device.
     */
    private static final Map<String, String[]> DESCRIPTIONS = Map.ofEntries(
            Map.entry("en", new String[]{"Subtitles out of sync with the audio? No word-by-word highlighting? Turn this on to analyze the video's audio and automatically calibrate subtitle timing and word-by-word highlighting. A speech model will be downloaded on first use.", "Best for videos without accurate word-level timing. Only the current video's audio is analyzed; the microphone is not used, and all audio processing happens on this device."}),
            Map.entry("zh-CN", new String[]{"字幕与声音不同步？没有逐词高亮？开启后，分析视频声音，自动校准字幕时间和逐词高亮。首次使用会下载语音模型。", "适合没有准确逐词时间的视频。仅分析当前视频音频，不使用麦克风，所有音频处理均在本机完成。"}),
            Map.entry("zh-Hant", new String[]{"字幕與聲音不同步？沒有逐詞高亮？開啟後，分析影片聲音，自動校準字幕時間和逐詞高亮。首次使用會下載語音模型。", "適合沒有準確逐詞時間的影片。僅分析目前影片的音訊，不使用麥克風，所有音訊處理均在本機完成。"}),
            Map.entry("ja", new String[]{"字幕と音声がずれていますか？単語ごとのハイライトがありませんか？オンにすると動画の音声を解析し、字幕のタイミングと単語ごとのハイライトを自動補正します。初回利用時に音声モデルをダウンロードします。", "正確な単語ごとのタイミング情報がない動画に適しています。解析するのは現在の動画の音声だけで、マイクは使用せず、すべての音声処理は端末内で行われます。"}),
            Map.entry("es", new String[]{"¿Los subtítulos no coinciden con el audio? ¿No hay resaltado palabra por palabra? Activa esta función para analizar el audio del vídeo y ajustar automáticamente los tiempos de los subtítulos y el resaltado palabra por palabra. La primera vez se descargará un modelo de voz.", "Ideal para vídeos sin tiempos precisos por palabra. Solo se analiza el audio del vídeo actual; no se usa el micrófono y todo el procesamiento de audio se realiza en el dispositivo."}),
            Map.entry("ko", new String[]{"자막과 소리가 맞지 않나요? 단어별 하이라이트가 없나요? 이 기능을 켜면 동영상의 소리를 분석해 자막 시간과 단어별 하이라이트를 자동으로 보정합니다. 처음 사용할 때 음성 모델을 다운로드합니다.", "정확한 단어별 시간 정보가 없는 동영상에 적합합니다. 현재 동영상의 오디오만 분석하며 마이크는 사용하지 않고 모든 오디오 처리는 기기에서 이루어집니다."}),
            Map.entry("hi", new String[]{"क्या सबटाइटल और आवाज़ का समय मेल नहीं खाता? क्या शब्द-दर-शब्द हाइलाइट नहीं हो रहा? इसे चालू करने पर वीडियो की आवाज़ का विश्लेषण करके सबटाइटल और शब्दों के समय को अपने आप ठीक किया जाता है। पहली बार इस्तेमाल करने पर वॉइस मॉडल डाउनलोड होगा।", "यह उन वीडियो के लिए उपयोगी है जिनमें शब्दों के समय सटीक नहीं हैं। केवल मौजूदा वीडियो के ऑडियो का विश्लेषण होता है, माइक्रोफ़ोन का उपयोग नहीं होता और सारी ऑडियो प्रोसेसिंग डिवाइस पर ही होती है।"}),
            Map.entry("de", new String[]{"Sind die Untertitel nicht mit dem Ton synchron? Fehlt die Wort-für-Wort-Hervorhebung? Aktiviere diese Funktion, um den Videoton zu analysieren und Untertitelzeiten sowie die Wort-für-Wort-Hervorhebung automatisch abzugleichen. Bei der ersten Nutzung wird ein Sprachmodell heruntergeladen.", "Geeignet für Videos ohne genaue Wort-Zeitangaben. Es wird nur der Ton des aktuellen Videos analysiert; das Mikrofon wird nicht verwendet und die gesamte Audioverarbeitung erfolgt auf diesem Gerät."}),
            Map.entry("fr", new String[]{"Les sous-titres sont décalés par rapport au son ? Pas de surlignage mot à mot ? Activez cette fonction pour analyser l'audio de la vidéo et ajuster automatiquement le minutage des sous-titres et le surlignage mot à mot. Un modèle vocal sera téléchargé lors de la première utilisation.", "Idéal pour les vidéos sans synchronisation précise des mots. Seul l'audio de la vidéo en cours est analysé ; le microphone n'est pas utilisé et tout le traitement audio s'effectue sur l'appareil."}),
            Map.entry("pt-BR", new String[]{"As legendas estão fora de sincronia com o áudio? Não há destaque palavra por palavra? Ative esta função para analisar o áudio do vídeo e ajustar automaticamente o tempo das legendas e o destaque palavra por palavra. Um modelo de voz será baixado no primeiro uso.", "Ideal para vídeos sem tempos precisos por palavra. Apenas o áudio do vídeo atual é analisado; o microfone não é usado e todo o processamento de áudio acontece no dispositivo."})
    );

    /**
     * Four entries per locale: the title and subtitle of the smaller model at 0 and 1, then those
     * of the larger model at 2 and 3. modelChoice inserts the download size between each title and
     * its subtitle.
     */
    private static final Map<String, String[]> MODEL_CHOICES = Map.ofEntries(
            Map.entry("en", new String[]{"Standard model", "Lower memory usage", "High-quality model", "Higher-precision model, better results"}),
            Map.entry("zh-CN", new String[]{"标准模型", "内存占用较低", "高质量模型", "高精度模型，效果更好"}),
            Map.entry("zh-Hant", new String[]{"標準模型", "記憶體占用較低", "高品質模型", "高精度模型，效果更好"}),
            Map.entry("ja", new String[]{"標準モデル", "メモリ使用量が少なめ", "高品質モデル", "高精度モデルで、より良い結果"}),
            Map.entry("es", new String[]{"Modelo estándar", "Menor uso de memoria", "Modelo de alta calidad", "Modelo de alta precisión, mejores resultados"}),
            Map.entry("ko", new String[]{"표준 모델", "낮은 메모리 사용량", "고품질 모델", "고정밀 모델로 더 나은 결과"}),
            Map.entry("hi", new String[]{"मानक मॉडल", "कम मेमोरी उपयोग", "उच्च-गुणवत्ता मॉडल", "उच्च-सटीकता मॉडल, बेहतर परिणाम"}),
            Map.entry("de", new String[]{"Standardmodell", "Geringerer Speicherbedarf", "Hochwertiges Modell", "Hochpräzises Modell, bessere Ergebnisse"}),
            Map.entry("fr", new String[]{"Modèle standard", "Utilise moins de mémoire", "Modèle haute qualité", "Modèle haute précision, meilleurs résultats"}),
            Map.entry("pt-BR", new String[]{"Modelo padrão", "Menor uso de memória", "Modelo de alta qualidade", "Modelo de alta precisão, melhores resultados"})
    );

    /**
     * One sentence per locale, unlike the other tables, so it is looked up by locale alone with no
     * index.
     */
    private static final Map<String, String> MODEL_DOWNLOAD_HINT = Map.ofEntries(
            Map.entry("en", "A speech model will be downloaded when first enabled."),
            Map.entry("zh-CN", "首次启用将会下载模型。"),
            Map.entry("zh-Hant", "首次啟用時會下載模型。"),
            Map.entry("ja", "初めて有効にするときにモデルをダウンロードします。"),
            Map.entry("es", "La primera vez que actives la función se descargará un modelo."),
            Map.entry("ko", "처음 활성화하면 모델을 다운로드합니다."),
            Map.entry("hi", "पहली बार चालू करने पर मॉडल डाउनलोड किया जाएगा।"),
            Map.entry("de", "Bei der ersten Aktivierung wird ein Modell heruntergeladen."),
            Map.entry("fr", "Un modèle sera téléchargé lors de la première activation."),
            Map.entry("pt-BR", "Um modelo será baixado na primeira ativação.")
    );

    /**
     * Returns entry number index from the locale's array, or from the English array when the
     * locale has no key. An index outside 0 to 8 throws ArrayIndexOutOfBoundsException instead of
     * falling back.
     */
    public static String get(String locale, int index) {
        return STRINGS.getOrDefault(locale, STRINGS.get("en"))[index];
    }

    /**
     * Chooses one status text from three inputs, in a fixed order of precedence: an active
     * download first, then failure, then the enabled flag.
     */
    public static String statusLabel(
            String locale, boolean enabled, int modelProgressPercent, boolean failed) {
        // Any progress from 0 to 99 means a download is running and wins over both failed and
        // enabled; for example 42 gives "Downloading 42%" in English. A negative value, or 100 and
        // above, falls through to the checks below, so a finished download shows the on or off
        // state.
        if (modelProgressPercent >= 0 && modelProgressPercent < 100) {
            return get(locale, 4) + " " + modelProgressPercent + "%";
        }
        // Checked before enabled, so a failed download shows the failure label even when enabled
        // is true.
        if (failed) return get(locale, 8);
        // Positions 2 and 3 hold the on and off labels, so true gives "Enabled" and false gives
        // "Disabled" in English.
        return get(locale, enabled ? 2 : 3);
    }

    public static String modelDownloadHint(String locale) {
        // Same fallback rule as get: an unlisted locale gets the English sentence.
        return MODEL_DOWNLOAD_HINT.getOrDefault(locale, MODEL_DOWNLOAD_HINT.get("en"));
    }

    public static String description(String locale, int paragraph) {
        // Only 0 and 1 exist; rejecting others here gives a clear IllegalArgumentException rather
        // than an array index error.
        if (paragraph < 0 || paragraph > 1) throw new IllegalArgumentException("paragraph");
        return DESCRIPTIONS.getOrDefault(locale, DESCRIPTIONS.get("en"))[paragraph];
    }

    public static String modelChoice(String locale, String modelVariant) {
        // An unlisted locale takes the English titles and subtitles.
        String[] choices = MODEL_CHOICES.getOrDefault(locale, MODEL_CHOICES.get("en"));
        // Each variant uses a title entry followed by its subtitle entry.
        int base = switch (modelVariant) {
            // The int8 variant maps to the "Standard model" pair at positions 0 and 1.
            case "int8" -> 0;
            // The fp32 variant maps to the "High-quality model" pair at positions 2 and 3.
            case "fp32" -> 2;
            // Any other variant string throws here, before any text is built; a null variant
            // throws NullPointerException, as a switch on a null String does.
            default -> throw new IllegalArgumentException("variant");
        };
        // Sizes are fixed text rather than measured values; because unknown variants already
        // threw, the second branch is reached only for fp32.
        String size = modelVariant.equals("int8")
                ? " \u00b7 117 MiB"
                : " \u00b7 221 MiB";
        // Builds a two-line label; for example "en" with "int8" gives "Standard model · 117 MiB"
        // followed by a newline and "Lower memory usage".
        return choices[base] + size + "\n"
                + choices[base + 1];
    }
}
