/*
 * Supplies one-sentence descriptions for four optional player features in ten languages. Each
 * language tag maps to a four-element string array. get picks the array for a tag, falling back to
 * English, then indexes it by the Key's ordinal. The arrays and the enum are therefore tied by
 * position: the nth string in every array describes the nth Key constant.
 */
package com.melvenix.android.appearance;

import java.util.Map;

public final class OptionalFeatureDescriptionStrings {

    /**
     * An immutable Map.of with ten entries, the maximum Map.of allows, so adding a language means
     * switching to Map.ofEntries. Every array must list its strings in Key declaration order and
     * hold one string per constant. Each array currently has four.
     */
    private static final Map<String, String[]> TEXTS = Map.of(
            "en", new String[] {
                    "Adds a button to view saved words and their meanings in context.",
                    "Adds a button to hide or show translations at any time.",
                    "If the video already has embedded subtitles, you can turn off the floating subtitles.",
                    "Adds a convenient play/pause button."
            },
            "zh-CN", new String[] {
                    "添加一个查看保存的词语句意解释的按钮。",
                    "添加一个随时可以隐藏/开启翻译的按钮。",
                    "如果视频已有内嵌字幕，可以关闭字幕。",
                    "添加一个便捷的播放暂停按钮。"
            },
            "zh-Hant", new String[] {
                    "新增一個查看已儲存詞語及其語境釋義的按鈕。",
                    "新增一個可隨時隱藏／顯示翻譯的按鈕。",
                    "如果影片已有內嵌字幕，可以關閉浮動字幕。",
                    "新增一個方便播放或暫停的按鈕。"
            },
            "ja", new String[] {
                    "保存した単語と文脈に沿った意味の説明を確認するボタンを追加します。",
                    "翻訳をいつでも非表示・表示に切り替えられるボタンを追加します。",
                    "動画に字幕が埋め込まれている場合は、フローティング字幕をオフにできます。",
                    "再生・一時停止を簡単に切り替えられるボタンを追加します。"
            },
            "es", new String[] {
                    "Añade un botón para consultar las palabras guardadas y su significado en contexto.",
                    "Añade un botón para ocultar o mostrar la traducción en cualquier momento.",
                    "Si el vídeo ya incluye subtítulos integrados, puedes desactivar los subtítulos flotantes.",
                    "Añade un práctico botón para reproducir o pausar."
            },
            "ko", new String[] {
                    "저장한 단어와 문맥에 따른 뜻풀이를 확인하는 버튼을 추가합니다.",
                    "번역을 언제든 숨기거나 표시하는 버튼을 추가합니다.",
                    "동영상에 이미 삽입된 자막이 있다면 플로팅 자막을 끌 수 있습니다.",
                    "재생과 일시정지를 간편하게 전환하는 버튼을 추가합니다."
            },
            "hi", new String[] {
                    "सहेजे गए शब्दों और वाक्य के संदर्भ में उनके अर्थ देखने के लिए एक बटन जोड़ता है।",
                    "अनुवाद को कभी भी छिपाने या दिखाने के लिए एक बटन जोड़ता है।",
                    "अगर वीडियो में पहले से ही अंतर्निहित सबटाइटल हैं, तो फ़्लोटिंग सबटाइटल बंद कर सकते हैं।",
                    "वीडियो चलाने या रोकने के लिए एक सुविधाजनक बटन जोड़ता है।"
            },
            "de", new String[] {
                    "Fügt eine Schaltfläche hinzu, um gespeicherte Wörter und ihre Bedeutung im Kontext anzusehen.",
                    "Fügt eine Schaltfläche hinzu, mit der du Übersetzungen jederzeit ein- oder ausblenden kannst.",
                    "Wenn das Video bereits eingebettete Untertitel hat, kannst du die schwebenden Untertitel ausschalten.",
                    "Fügt eine praktische Schaltfläche zum Abspielen und Pausieren hinzu."
            },
            "fr", new String[] {
                    "Ajoute un bouton pour consulter les mots enregistrés et leur sens dans le contexte.",
                    "Ajoute un bouton pour masquer ou afficher la traduction à tout moment.",
                    "Si la vidéo comporte déjà des sous-titres intégrés, vous pouvez désactiver les sous-titres flottants.",
                    "Ajoute un bouton pratique pour lire ou mettre en pause la vidéo."
            },
            "pt-BR", new String[] {
                    "Adiciona um botão para consultar as palavras salvas e seus significados no contexto.",
                    "Adiciona um botão para ocultar ou mostrar a tradução a qualquer momento.",
                    "Se o vídeo já tiver legendas incorporadas, você pode desativar as legendas flutuantes.",
                    "Adiciona um botão prático para reproduzir ou pausar."
            }
    );

    private OptionalFeatureDescriptionStrings() {
    }

    /**
     * The tag must match exactly, so unlisted tags and regional variants such as "en-GB" or
     * "zh-TW" get the English array. A null key fails with NullPointerException at the ordinal
     * call.
     */
    public static String get(String language, Key key) {
        String[] values = TEXTS.getOrDefault(language, TEXTS.get("en"));
        // For example, FLOATING_CAPTIONS has ordinal 2, so the third string is returned; in the
        // English array that is the embedded-subtitles sentence. A new Key constant added without
        // extending every array throws ArrayIndexOutOfBoundsException for that constant.
        // Reordering the constants silently returns the wrong description.
        return values[key.ordinal()];
    }

    /**
     * Declaration order is the array index. Append new constants at the end and add their string
     * to each language's array at the same position.
     */
    public enum Key {
        WORDBOOK,
        HIDE_TRANSLATION,
        FLOATING_CAPTIONS,
        QUICK_PLAY_PAUSE
    }
}
