/*
 * Picks the update prompt texts for the app's UI language. The tag returned by
 * options.uiLanguage() is matched exactly, and any other tag falls back to English. Each branch
 * passes seven strings by position in the order of the AndroidUpdateCopy fields: notice, update,
 * downloading, cancel, failed, installerError, settingsHint. A new language must keep that order,
 * or texts land in the wrong fields without any compile error.
 */
package com.melvenix.android.update

import com.melvenix.android.shared.AndroidLanguageOptions

/**
 * Matching is exact and case sensitive, so tags such as "zh-TW" or "fr-CA" match no branch and get
 * the English copy. Every notice holds exactly one %s, so formatting it with the version as its
 * single argument works in each language. Only the Chinese notices end without a full stop.
 */
internal fun androidUpdateCopy(options: AndroidLanguageOptions): AndroidUpdateCopy =
    when (options.uiLanguage()) {
        "zh-CN" -> AndroidUpdateCopy(
            "有新版本 %s 可以下载，您可以", "更新版本", "正在下载更新", "取消",
            "下载失败，请稍后重试。", "无法打开安装程序，请检查系统设置。", "也可以在设置中更新。",
        )
        "zh-Hant" -> AndroidUpdateCopy(
            "新版本 %s 已可下載，您可以", "更新版本", "正在下載更新", "取消",
            "下載失敗，請稍後再試。", "無法開啟安裝程式，請檢查系統設定。", "也可以在設定中更新。",
        )
        "pt-BR" -> AndroidUpdateCopy(
            "Uma nova versão %s está disponível.", "Atualizar", "Baixando atualização", "Cancelar",
            "Falha no download.", "Não foi possível abrir o instalador.", "Você também pode atualizar nas configurações.",
        )
        "fr" -> AndroidUpdateCopy(
            "Une nouvelle version %s est disponible.", "Mettre à jour", "Téléchargement de la mise à jour", "Annuler",
            "Échec du téléchargement.", "Impossible d’ouvrir l’installateur.", "Vous pouvez aussi mettre à jour depuis les paramètres.",
        )
        "ja" -> AndroidUpdateCopy(
            "新しいバージョン %s をダウンロードできます。", "更新する", "更新をダウンロード中", "キャンセル",
            "ダウンロードに失敗しました。", "インストーラーを開けません。", "設定からも更新できます。",
        )
        "ko" -> AndroidUpdateCopy(
            "새 버전 %s을(를) 다운로드할 수 있습니다.", "업데이트", "업데이트 다운로드 중", "취소",
            "다운로드에 실패했습니다.", "설치 프로그램을 열 수 없습니다.", "설정에서도 업데이트할 수 있습니다.",
        )
        "hi" -> AndroidUpdateCopy(
            "नया संस्करण %s उपलब्ध है।", "अपडेट करें", "अपडेट डाउनलोड हो रहा है", "रद्द करें",
            "डाउनलोड विफल हुआ।", "इंस्टॉलर नहीं खुल सका।", "सेटिंग में भी अपडेट कर सकते हैं।",
        )
        "es" -> AndroidUpdateCopy(
            "Hay una nueva versión %s disponible.", "Actualizar", "Descargando actualización", "Cancelar",
            "Error al descargar la actualización.", "No se pudo abrir el instalador.", "También puedes actualizar desde Ajustes.",
        )
        "de" -> AndroidUpdateCopy(
            "Eine neue Version %s ist verfügbar.", "Aktualisieren", "Update wird geladen", "Abbrechen",
            "Download fehlgeschlagen.", "Installationsprogramm konnte nicht geöffnet werden.", "Du kannst auch in den Einstellungen aktualisieren.",
        )
        else -> AndroidUpdateCopy(
            "A new version %s is available.", "Update now", "Downloading update", "Cancel",
            "Download failed. Please try again.", "Unable to open the installer.", "You can also update from Settings.",
        )
    }
