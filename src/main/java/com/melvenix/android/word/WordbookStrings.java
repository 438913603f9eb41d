/*
 * Supplies the wordbook's fixed interface text in ten language tags, looked up through one static
 * method by language and by a Key constant. Most keys index a per-language array by the constant's
 * ordinal, so the enum order and each array's order must stay in step. The last key has its own
 * map and is handled before the array lookup. Any language tag missing from the maps falls back to
 * English.
 */
package com.melvenix.android.word;

import java.util.Map;

public final class WordbookStrings {
    /**
     * Each array holds 21 texts in the same order as the first 21 Key constants. Adding a language
     * means supplying all 21 in that order, because a shorter array makes some keys throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final Map<String, String[]> VALUES = Map.of(
            "en", new String[]{"Optional features", "Vocabulary", "Saved to vocabulary", "Removed from vocabulary", "Unable to load vocabulary", "Connect your account to save words", "No saved words yet", "Loading…", "Retry", "Remove", "Expand", "Collapse", "Close", "Manage", "Done", "Read sentence aloud", "Selected", "Delete selected words?", "Cancel", "Some words could not be removed", "Read word or phrase aloud"},
            "zh-CN", new String[]{"可选功能", "生词本", "收藏成功", "已取消收藏", "生词本加载失败", "请先同步账号，再收藏生词", "暂无收藏的生词", "正在加载…", "重试", "删除", "展开", "收起", "关闭", "管理", "完成", "朗读整句", "已选择", "删除选中的生词？", "取消", "部分生词删除失败", "朗读单词或词组"},
            "zh-Hant", new String[]{"可選功能", "生詞本", "收藏成功", "已取消收藏", "生詞本載入失敗", "請先同步帳號，再收藏生詞", "尚無收藏的生詞", "載入中…", "重試", "刪除", "展開", "收起", "關閉", "管理", "完成", "朗讀整句", "已選取", "刪除選取的生詞？", "取消", "部分生詞刪除失敗", "朗讀單字或詞組"},
            "ja", new String[]{"オプション機能", "単語帳", "単語帳に保存しました", "保存を解除しました", "単語帳を読み込めません", "単語の保存にはアカウント連携が必要です", "保存した単語はありません", "読み込み中…", "再試行", "削除", "展開", "折りたたむ", "閉じる", "管理", "完了", "文を読み上げる", "選択済み", "選択した単語を削除しますか？", "キャンセル", "一部の単語を削除できませんでした", "単語・フレーズを読み上げる"},
            "es", new String[]{"Funciones opcionales", "Vocabulario", "Guardado en vocabulario", "Eliminado del vocabulario", "No se pudo cargar el vocabulario", "Vincula tu cuenta para guardar palabras", "Todavía no hay palabras guardadas", "Cargando…", "Reintentar", "Eliminar", "Expandir", "Contraer", "Cerrar", "Gestionar", "Listo", "Leer frase en voz alta", "Seleccionadas", "¿Eliminar las palabras seleccionadas?", "Cancelar", "No se pudieron eliminar algunas palabras", "Leer palabra o expresión"},
            "ko", new String[]{"선택적 기능", "단어장", "단어장에 저장됨", "저장 취소됨", "단어장을 불러올 수 없습니다", "단어를 저장하려면 계정을 연결하세요", "저장된 단어가 없습니다", "불러오는 중…", "다시 시도", "삭제", "펼치기", "접기", "닫기", "관리", "완료", "문장 읽기", "선택됨", "선택한 단어를 삭제할까요?", "취소", "일부 단어를 삭제하지 못했습니다", "단어 또는 구절 읽기"},
            "hi", new String[]{"वैकल्पिक सुविधाएँ", "शब्दावली", "शब्द सहेजा गया", "सहेजा हुआ शब्द हटाया गया", "शब्दावली लोड नहीं हुई", "शब्द सहेजने के लिए खाता जोड़ें", "अभी कोई शब्द सहेजा नहीं गया", "लोड हो रहा है…", "पुनः प्रयास", "हटाएँ", "विस्तार", "सिकोड़ें", "बंद करें", "प्रबंधित करें", "हो गया", "पूरा वाक्य सुनें", "चयनित", "चयनित शब्द हटाएँ?", "रद्द करें", "कुछ शब्द नहीं हट पाए", "शब्द या वाक्यांश सुनें"},
            "de", new String[]{"Optionale Funktionen", "Vokabeln", "Vokabel gespeichert", "Vokabel entfernt", "Vokabeln konnten nicht geladen werden", "Verbinde dein Konto zum Speichern", "Noch keine gespeicherten Vokabeln", "Wird geladen…", "Erneut versuchen", "Entfernen", "Erweitern", "Einklappen", "Schließen", "Verwalten", "Fertig", "Satz vorlesen", "Ausgewählt", "Ausgewählte Wörter löschen?", "Abbrechen", "Einige Wörter konnten nicht gelöscht werden", "Wort oder Wendung vorlesen"},
            "fr", new String[]{"Fonctions optionnelles", "Vocabulaire", "Mot enregistré", "Mot supprimé", "Impossible de charger le vocabulaire", "Connectez votre compte pour enregistrer des mots", "Aucun mot enregistré", "Chargement…", "Réessayer", "Supprimer", "Développer", "Réduire", "Fermer", "Gérer", "Terminé", "Lire la phrase", "Sélectionnés", "Supprimer les mots sélectionnés ?", "Annuler", "Certains mots n'ont pas pu être supprimés", "Lire le mot ou l'expression"},
            "pt-BR", new String[]{"Recursos opcionais", "Vocabulário", "Palavra salva", "Palavra removida", "Não foi possível carregar o vocabulário", "Conecte sua conta para salvar palavras", "Nenhuma palavra salva ainda", "Carregando…", "Tentar novamente", "Remover", "Expandir", "Recolher", "Fechar", "Gerenciar", "Concluir", "Ler frase em voz alta", "Selecionadas", "Excluir palavras selecionadas?", "Cancelar", "Não foi possível excluir algumas palavras", "Ler palavra ou expressão"}
    );
    /**
     * Holds the text for LOAD_MORE_ERROR alone, so this key needs no slot in the arrays above.
     * Every language in VALUES has an entry here as well.
     */
    private static final Map<String, String> LOAD_MORE_ERRORS = Map.ofEntries(
            Map.entry("en", "Could not load more words · tap to retry"),
            Map.entry("zh-CN", "加载更多生词失败，点击重试"),
            Map.entry("zh-Hant", "載入更多生詞失敗，點擊重試"),
            Map.entry("ja", "続きの読み込みに失敗しました。タップして再試行"),
            Map.entry("es", "No se pudieron cargar más palabras · toca para reintentar"),
            Map.entry("ko", "단어를 더 불러오지 못했습니다 · 탭하여 재시도"),
            Map.entry("hi", "और शब्द लोड नहीं हो पाए · फिर प्रयास करने के लिए टैप करें"),
            Map.entry("de", "Weitere Wörter konnten nicht geladen werden · erneut tippen"),
            Map.entry("fr", "Chargement des mots suivants impossible · toucher pour réessayer"),
            Map.entry("pt-BR", "Não foi possível carregar mais palavras · toque para tentar novamente")
    );

    /**
     * Ordinals 0 to 20 index the arrays in VALUES; for example RETRY is ordinal 8, so get("ja",
     * RETRY) returns "再試行". Reordering or inserting constants before LOAD_MORE_ERROR silently
     * shifts every text after the change.
     */
    public enum Key {
        SPECIAL,
        WORDS,
        SAVED,
        REMOVED,
        ERROR,
        SIGN_IN,
        EMPTY,
        LOADING,
        RETRY,
        DELETE,
        EXPAND,
        COLLAPSE,
        CLOSE,
        MANAGE,
        DONE,
        SPEAK_SENTENCE,
        SELECTED,
        DELETE_CONFIRM,
        CANCEL,
        PARTIAL_DELETE,
        SPEAK_WORD,
        /**
         * As the last constant, ordinal 21 lies past the end of the 21-element arrays, so it is
         * served only by the early return in get. New array-backed keys belong above this one.
         */
        LOAD_MORE_ERROR
    }

    /**
     * Only the static lookup is meant to be used, so instances are blocked.
     */
    private WordbookStrings() {}

    /**
     * Matching on language is exact and case-sensitive, so a tag such as "en-US" or "zh-TW" finds
     * no entry and falls back to English. A null key throws NullPointerException when its ordinal
     * is read.
     */
    public static String get(String language, Key key) {
        // This check must run before the array lookup, since indexing an array with this key's
        // ordinal would go out of bounds.
        if (key == Key.LOAD_MORE_ERROR) return LOAD_MORE_ERRORS.getOrDefault(language, LOAD_MORE_ERRORS.get("en"));
        String[] text = VALUES.getOrDefault(language, VALUES.get("en"));
        // The ordinal is the array position; for example SAVED is ordinal 2, giving "Saved to
        // vocabulary" for "en".
        return text[key.ordinal()];
    }
}
