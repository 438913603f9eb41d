/*
 * Supplies the localized labels for the dictionary panel, looked up by a language tag and a label
 * index, with tags missing from the table falling back to the English row.
 */
package com.melvenix.android.word;

import java.util.Map;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class AndroidWordSenseStrings {
    private AndroidWordSenseStrings() {
    }
    // 索引：0 词典、1 句中语境标题、2 查询中、3 失败、4 配额、5 关闭。
    private static final Map<String, String[]> VALUES = Map.of(
            "en", new String[]{"Dictionary", "Meaning in this sentence", "Loading…", "Couldn't look up the meaning.", "Today's dictionary limit has been reached.", "Close"},
            "zh-CN", new String[]{"词典", "在句中的意思", "查询中…", "词义查询失败", "今天的词典次数已用完", "关闭"},
            "zh-Hant", new String[]{"詞典", "在句中的意思", "查詢中…", "詞義查詢失敗", "今天的詞典次數已用完", "關閉"},
            "ja", new String[]{"辞書", "この文での意味", "検索中…", "意味を取得できませんでした", "本日の辞書利用回数に達しました", "閉じる"},
            "es", new String[]{"Diccionario", "Significado en esta frase", "Consultando…", "No se pudo consultar.", "Has alcanzado el límite de consultas de hoy.", "Cerrar"},
            "ko", new String[]{"사전", "이 문장에서의 의미", "검색 중…", "뜻을 찾을 수 없습니다", "오늘의 사전 조회 횟수를 모두 사용했습니다", "닫기"},
            "hi", new String[]{"शब्दकोश", "इस वाक्य में अर्थ", "खोज रहे हैं…", "अर्थ नहीं मिल सका", "आज की शब्दकोश सीमा पूरी हो गई", "बंद करें"},
            "de", new String[]{"Wörterbuch", "Bedeutung in diesem Satz", "Wird geladen…", "Bedeutung konnte nicht geladen werden.", "Heutiges Wörterbuchlimit erreicht.", "Schließen"},
            "fr", new String[]{"Dictionnaire", "Sens dans cette phrase", "Recherche…", "Impossible de trouver le sens.", "Limite quotidienne du dictionnaire atteinte.", "Fermer"},
            "pt-BR", new String[]{"Dicionário", "Significado nesta frase", "Consultando…", "Não foi possível consultar.", "Limite diária do dicionário atingido.", "Fechar"});
    /**
     * The tag must match a key exactly, so "zh-TW" or "it" gets the English row; for example
     * get("fr", 5) returns "Fermer" and get("it", 1) returns "Meaning in this sentence". An index
     * outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public static String get(String language, int index) {
        return VALUES.getOrDefault(language, VALUES.get("en"))[index];
    }
}
