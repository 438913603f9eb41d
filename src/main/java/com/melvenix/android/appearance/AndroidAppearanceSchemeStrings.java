/*
 * Supplies localized labels for the scheme-management UI, looked up by locale tag and Key. Unknown
 * locales fall back to English.
 */
package com.melvenix.android.appearance;

import java.util.Map;

public final class AndroidAppearanceSchemeStrings {
    /**
     * The order of the constants must match the position of each string in every array in VALUES,
     * because lookup is by ordinal.
     */
    public enum Key { DEFAULT, PREFIX, CREATE, SAVE, RENAME, DELETE, CANCEL, LIMIT, INVALID, LONG_PRESS }

    /**
     * Some PREFIX values end in a space, so appending a number gives "Style 1", while others join
     * the number directly.
     */
    private static final Map<String, String[]> VALUES = Map.of(
            "en", new String[] {"Default", "Style ", "Save current style", "Save", "Rename", "Delete", "Cancel", "Maximum 12 saved styles", "Invalid or duplicate name", "Long press to rename or delete"},
            "zh-CN", new String[] {"默认", "风格", "收藏当前风格", "保存", "重命名", "删除", "取消", "最多收藏12个风格", "名称无效或已存在", "长按可重命名或删除"},
            "zh-Hant", new String[] {"預設", "風格", "儲存目前風格", "儲存", "重新命名", "刪除", "取消", "最多儲存12個風格", "名稱無效或已存在", "長按可重新命名或刪除"},
            "ja", new String[] {"デフォルト", "スタイル", "現在のスタイルを保存", "保存", "名前を変更", "削除", "キャンセル", "保存できるスタイルは最大12個です", "名前が無効か重複しています", "長押しで名前の変更・削除"},
            "ko", new String[] {"기본", "스타일", "현재 스타일 저장", "저장", "이름 변경", "삭제", "취소", "스타일은 최대 12개까지 저장할 수 있습니다", "유효하지 않거나 중복된 이름입니다", "길게 눌러 이름 변경 또는 삭제"},
            "es", new String[] {"Predeterminado", "Estilo ", "Guardar estilo actual", "Guardar", "Renombrar", "Eliminar", "Cancelar", "Máximo 12 estilos guardados", "Nombre no válido o duplicado", "Mantén pulsado para renombrar o eliminar"},
            "fr", new String[] {"Par défaut", "Style ", "Enregistrer le style actuel", "Enregistrer", "Renommer", "Supprimer", "Annuler", "12 styles enregistrés maximum", "Nom invalide ou déjà utilisé", "Appui long pour renommer ou supprimer"},
            "de", new String[] {"Standard", "Stil ", "Aktuellen Stil speichern", "Speichern", "Umbenennen", "Löschen", "Abbrechen", "Maximal 12 gespeicherte Stile", "Ungültiger oder doppelter Name", "Lange drücken zum Umbenennen oder Löschen"},
            "hi", new String[] {"डिफ़ॉल्ट", "शैली ", "मौजूदा शैली सहेजें", "सहेजें", "नाम बदलें", "मिटाएँ", "रद्द करें", "अधिकतम 12 शैलियाँ सहेज सकते हैं", "नाम अमान्य है या पहले से मौजूद है", "नाम बदलने या मिटाने के लिए देर तक दबाएँ"},
            "pt-BR", new String[] {"Padrão", "Estilo ", "Salvar estilo atual", "Salvar", "Renomear", "Excluir", "Cancelar", "No máximo 12 estilos salvos", "Nome inválido ou duplicado", "Toque e segure para renomear ou excluir"}
    );

    public static String get(String locale, Key key) {
        // The locale must match a map key exactly, so a tag such as "zh-TW" gets English. An array
        // shorter than Key would throw for the missing keys.
        return VALUES.getOrDefault(locale, VALUES.get("en"))[key.ordinal()];
    }

    /**
     * Prevents instantiation, since the class only offers static lookup.
     */
    private AndroidAppearanceSchemeStrings() {}
}
