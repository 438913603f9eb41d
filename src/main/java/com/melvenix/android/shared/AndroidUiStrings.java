/*
 * Turns a message key and a locale tag into display text for the subtitle and player interface,
 * using in-code tables instead of external resources. The text is split into five groups, each
 * made of a key array and a map from locale tag to a value array whose positions line up with the
 * keys. get searches the groups in a fixed order, finds the key's position, and reads that
 * position from the array for the requested locale, or from English when the tag is not in the
 * map. All tables are static finals built once when the class initializes, and nothing here writes
 * to them afterwards, so callers need no setup or call order.
 */
package com.melvenix.android.shared;

import java.util.Map;

public final class AndroidUiStrings {
    /**
     * Keys of the main group. A key's position here is the index that get reads from every locale
     * array in VALUES, so insert, remove or reorder entries only together with the same change in
     * all ten arrays. There are 41 keys, from title at index 0 to seekPlayback at index 40. Keys
     * should be unique: get scans this array without stopping, so a repeated key resolves to its
     * last position.
     */
    private static final String[] KEYS = {
            "title", "ui", "source", "target", "auto", "colors", "picker", "hint",
            "reset", "done", "pending", "read", "active", "background", "size", "appearance",
            "opacity", "shadow", "presets", "translation", "translationHighlight", "shortcuts",
            "captionEdgeGesture", "moveCaption", "doubleTapGesture", "adjustWidth", "articleView",
            "loadingCaptions", "themeStyle", "themeLight", "themePaper", "themeDark",
            "upgradePlan", "openPricingFailed", "accountLogin", "accountLogout",
            "accountLoginFailed", "updateAvailable", "updateNow", "singleTapGesture", "seekPlayback"
    };
    /**
     * Text for KEYS, keyed by exact locale tag: en, zh-CN, zh-Hant, ja, es, ko, hi, de, fr and
     * pt-BR. Tags are compared as whole strings, so "zh", "pt" or "en-US" match nothing and get
     * falls back to the en array. An array shorter than KEYS throws ArrayIndexOutOfBoundsException
     * only when a missing index is requested. A shifted array throws nothing and returns the text
     * of a neighbouring key. The updateAvailable entry keeps its %s placeholder because get does
     * no formatting. Map.of accepts at most ten pairs and all ten are used, so an eleventh locale
     * needs Map.ofEntries.
     */
    private static final Map<String, String[]> VALUES = Map.of(
            "en", new String[]{
                    "Subtitle settings", "Interface language", "Subtitle source", "Translate to", "Auto select",
                    "Text colors", "Color picker", "Live preview · saved automatically", "Reset colors", "Done",
                    "Unread text", "Read text", "Current word", "Word background", "Subtitle size",
                    "Change subtitle appearance  ›", "Subtitle background opacity", "Edge shadow", "Preset styles",
                    "Translation text", "Translation highlight", "Shortcuts", "Subtitle edge", "Move subtitles",
                    "Double-tap subtitles", "Adjust width", "Article", "Loading subtitles…", "Theme style",
                    "Light", "Paper", "Dark", "Upgrade", "Unable to open browser", "Sign in",
                    "Sign out", "Unable to connect account", "New version %s available", "Update version",
                    "Tap subtitles", "Seek and play"
            },
            "zh-CN", new String[]{
                    "字幕设置", "界面语言", "字幕源", "翻译为", "自动选择", "文字颜色", "调色板",
                    "实时预览 · 自动保存", "恢复默认", "完成", "未读文字", "已读文字", "当前词文字",
                    "当前词背景", "字幕字号", "更改字幕外观  ›", "字幕背景不透明度", "边缘阴影",
                    "预设风格", "译文文字", "译文高亮", "快捷操作", "字幕边缘", "移动字幕",
                    "双击字幕", "调整宽度", "文章", "正在加载字幕…", "主题风格", "浅色", "纸张",
                    "深色", "升级", "无法打开浏览器", "登录", "退出登录", "连接账户失败，请重试",
                    "发现新版本 %s", "更新版本", "单击字幕", "跳转播放"
            },
            "zh-Hant", new String[]{
                    "字幕設定", "介面語言", "字幕來源", "翻譯為", "自動選擇", "文字顏色", "調色盤",
                    "即時預覽 · 自動儲存", "恢復預設", "完成", "未讀文字", "已讀文字", "目前詞文字",
                    "目前詞背景", "字幕字號", "變更字幕外觀  ›", "字幕背景不透明度", "邊緣陰影",
                    "預設風格", "譯文文字", "譯文高亮", "快捷操作", "字幕邊緣", "移動字幕",
                    "雙擊字幕", "調整寬度", "文章", "正在載入字幕…", "主題風格", "淺色", "紙張",
                    "深色", "升級", "無法開啟瀏覽器", "登入", "登出", "無法連接帳號，請重試",
                    "發現新版本 %s", "更新版本", "單擊字幕", "跳轉播放"
            },
            "ja", new String[]{
                    "字幕設定", "表示言語", "字幕ソース", "翻訳先", "自動選択", "文字色",
                    "カラーピッカー", "変更を自動保存", "初期色に戻す", "完了", "未読", "既読",
                    "現在の単語", "単語の背景", "字幕サイズ", "字幕の外観を変更  ›",
                    "字幕背景の不透明度", "縁の影", "プリセットスタイル", "翻訳テキスト",
                    "翻訳ハイライト", "ショートカット", "字幕の端", "字幕を移動",
                    "字幕をダブルタップ", "幅を調整", "記事", "字幕を読み込み中…", "テーマ",
                    "ライト", "紙", "ダーク", "アップグレード", "ブラウザを開けません", "ログイン",
                    "ログアウト", "アカウントに接続できません", "新しいバージョン %s があります",
                    "更新する", "字幕をタップ", "移動して再生"
            },
            "es", new String[]{
                    "Ajustes de subtítulos", "Idioma de interfaz", "Fuente de subtítulos", "Traducir a",
                    "Automático", "Colores del texto", "Selector de color", "Vista previa y guardado",
                    "Restablecer", "Listo", "Sin leer", "Leído", "Palabra actual", "Fondo de palabra",
                    "Tamaño de subtítulos", "Cambiar apariencia  ›", "Opacidad del fondo", "Sombra de borde",
                    "Estilos predefinidos", "Texto traducido", "Resaltado de traducción", "Accesos rápidos",
                    "Borde del subtítulo", "Mover subtítulos", "Doble toque", "Ajustar ancho", "Artículo",
                    "Cargando subtítulos…", "Tema", "Claro", "Papel", "Oscuro", "Mejorar plan",
                    "No se pudo abrir el navegador", "Iniciar sesión", "Cerrar sesión",
                    "No se pudo conectar la cuenta", "Nueva versión %s disponible", "Actualizar",
                    "Tocar subtítulos", "Saltar y reproducir"
            },
            "ko", new String[]{
                    "자막 설정", "인터페이스 언어", "자막 소스", "번역 언어", "자동 선택", "글자 색상",
                    "색상 선택", "실시간 미리보기 및 저장", "초기화", "완료", "읽기 전", "읽음",
                    "현재 단어", "단어 배경", "자막 크기", "자막 모양 변경  ›", "자막 배경 불투명도",
                    "테두리 그림자", "프리셋 스타일", "번역 텍스트", "번역 강조", "바로가기",
                    "자막 가장자리", "자막 이동", "자막 두 번 탭", "너비 조절", "글 보기",
                    "자막 불러오는 중…", "테마 스타일", "라이트", "종이", "다크", "업그레이드",
                    "브라우저를 열 수 없습니다", "로그인", "로그아웃", "계정 연결에 실패했습니다",
                    "새 버전 %s 사용 가능", "업데이트", "자막 탭", "이동하여 재생"
            },
            "hi", new String[]{
                    "उपशीर्षक सेटिंग", "इंटरफ़ेस भाषा", "उपशीर्षक स्रोत", "इसमें अनुवाद",
                    "स्वतः चुनें", "पाठ रंग", "रंग चयन", "लाइव पूर्वावलोकन", "रीसेट", "हो गया",
                    "अपठित", "पढ़ा हुआ", "वर्तमान शब्द", "शब्द पृष्ठभूमि", "उपशीर्षक आकार",
                    "उपशीर्षक रूप बदलें  ›", "उपशीर्षक पृष्ठभूमि अपारदर्शिता", "किनारे की छाया",
                    "प्रीसेट शैली", "अनुवाद पाठ", "अनुवाद हाइलाइट", "शॉर्टकट",
                    "उपशीर्षक का किनारा", "सबटाइटल ले जाएँ", "दो बार टैप",
                    "चौड़ाई बदलें", "लेख", "उपशीर्षक लोड हो रहे हैं…", "थीम शैली", "हल्का",
                    "कागज़", "गहरा", "अपग्रेड करें", "ब्राउज़र नहीं खुल सका", "साइन इन",
                    "साइन आउट", "खाता नहीं जुड़ सका", "नया संस्करण %s उपलब्ध है",
                    "अपडेट करें", "उपशीर्षक पर टैप करें", "वहाँ से चलाएँ"
            },
            "de", new String[]{
                    "Untertitel-Einstellungen", "Oberflächensprache", "Untertitelquelle",
                    "Übersetzen in", "Automatisch", "Textfarben", "Farbauswahl",
                    "Live-Vorschau und Speichern", "Zurücksetzen", "Fertig", "Ungelesen",
                    "Gelesen", "Aktuelles Wort", "Worthintergrund", "Untertitelgröße",
                    "Untertitel-Aussehen ändern  ›", "Deckkraft des Hintergrunds", "Randschatten",
                    "Vorlagen", "Übersetzungstext", "Übersetzung hervorheben", "Kurzbefehle",
                    "Untertitelrand", "Untertitel bewegen", "Doppeltippen", "Breite anpassen",
                    "Artikel", "Untertitel werden geladen…", "Design", "Hell", "Papier",
                    "Dunkel", "Upgrade", "Browser konnte nicht geöffnet werden", "Anmelden",
                    "Abmelden", "Konto konnte nicht verbunden werden", "Neue Version %s verfügbar",
                    "Aktualisieren", "Untertitel antippen", "Springen und abspielen"
            },
            "fr", new String[]{
                    "Paramètres des sous-titres", "Langue de l'interface", "Source des sous-titres",
                    "Traduire vers", "Auto", "Couleurs du texte", "Sélecteur de couleur",
                    "Aperçu et sauvegarde", "Réinitialiser", "Terminé", "Non lu", "Lu",
                    "Mot actuel", "Fond du mot", "Taille des sous-titres", "Modifier apparence  ›",
                    "Opacité du fond", "Ombre des bords", "Styles prédéfinis", "Texte traduit",
                    "Surlignage de traduction", "Raccourcis", "Bord des sous-titres",
                    "Déplacer les sous-titres", "Double appui", "Ajuster la largeur", "Article",
                    "Chargement des sous-titres…", "Thème", "Clair", "Papier", "Sombre",
                    "Passer à Pro", "Impossible d'ouvrir le navigateur", "Connexion",
                    "Déconnexion", "Impossible de connecter le compte",
                    "Nouvelle version %s disponible", "Mettre à jour", "Appuyer sur les sous-titres",
                    "Aller et lire"
            },
            "pt-BR", new String[]{
                    "Configurações de legendas", "Idioma da interface", "Fonte das legendas",
                    "Traduzir para", "Automático", "Cores do texto", "Seletor de cores",
                    "Prévia e salvamento", "Restaurar", "Concluir", "Não lido", "Lido",
                    "Palavra atual", "Fundo da palavra", "Tamanho da legenda", "Alterar aparência  ›",
                    "Opacidade do fundo", "Sombra da borda", "Estilos predefinidos", "Texto traduzido",
                    "Destaque da tradução", "Atalhos", "Borda da legenda", "Mover legendas",
                    "Toque duplo", "Ajustar largura", "Artigo", "Carregando legendas…", "Tema",
                    "Claro", "Papel", "Escuro", "Fazer upgrade", "Não foi possível abrir o navegador",
                    "Entrar", "Sair", "Não foi possível conectar a conta", "Nova versão %s disponível",
                    "Atualizar", "Tocar na legenda", "Ir e reproduzir"
            }
    );

    /**
     * Second key group. get searches it only after the key is not found in KEYS, so a key listed
     * in both groups always resolves to its KEYS text. Its 14 positions index into each
     * EXTRA_VALUES array. Several keys have the same wording, for example fullscreenSettingsOpen
     * and portraitSettingsOpen in English. Lookup uses position, not text, so the identical
     * strings must still be kept as separate entries.
     */
    private static final String[] EXTRA_KEYS = {
            "pageError",
            "browserError",
            "reloadPage",
            "fullscreenSettingsOpen",
            "fullscreenSettingsClose",
            "settingsClose",
            "decreaseSubtitleSize",
            "increaseSubtitleSize",
            "appearanceOpen",
            "backSettings",
            "portraitSettingsOpen",
            "portraitPanelDismiss",
            "portraitPanelReopen",
            "floatingCaptions"
    };
    /**
     * Locale arrays for EXTRA_KEYS. They use the same ten locale tags as VALUES and fall back to
     * English in the same way. Each array must have 14 entries in the order of EXTRA_KEYS, because
     * get reads position i directly. For example, get("ja", "reloadPage") finds nothing in KEYS,
     * finds reloadPage at index 2 here, and returns the third Japanese string. Building the map
     * with a repeated locale tag would make Map.of throw IllegalArgumentException while the class
     * initializes.
     */
    private static final Map<String, String[]> EXTRA_VALUES = Map.of(
            "en", new String[]{
                    "Unable to open YouTube",
                    "A network or page loading error occurred. Check your connection and try again.",
                    "Retry",
                    "Open subtitle settings",
                    "Close subtitle settings",
                    "Close subtitle settings",
                    "Decrease subtitle size",
                    "Increase subtitle size",
                    "Change subtitle appearance",
                    "Back to subtitle settings",
                    "Open subtitle settings",
                    "Close the subtitle panel to view YouTube comments",
                    "Show subtitle panel again",
                    "Floating subtitles"
            },
            "zh-CN", new String[]{
                    "无法打开 YouTube 网页", "网络或网页加载失败，请检查连接后重试。", "重试",
                    "打开字幕设置", "关闭字幕设置", "关闭字幕设置", "缩小字幕字号", "放大字幕字号",
                    "更改字幕外观", "返回字幕设置", "打开字幕设置", "关闭字幕面板，查看 YouTube 评论", "重新显示字幕面板",
                    "浮动字幕"
            },
            "zh-Hant", new String[]{
                    "無法開啟 YouTube 網頁", "網路或網頁載入失敗，請檢查連線後重試。", "重試",
                    "開啟字幕設定", "關閉字幕設定", "關閉字幕設定", "縮小字幕字號", "放大字幕字號",
                    "變更字幕外觀", "返回字幕設定", "開啟字幕設定", "關閉字幕面板，查看 YouTube 留言", "重新顯示字幕面板",
                    "浮動字幕"
            },
            "ja", new String[]{
                    "YouTube を開けません",
                    "ネットワークまたはページの読み込みに失敗しました。接続を確認して再試行してください。",
                    "再試行",
                    "字幕設定を開く",
                    "字幕設定を閉じる",
                    "字幕設定を閉じる",
                    "字幕のサイズを小さくする",
                    "字幕のサイズを大きくする",
                    "字幕の外観を変更する",
                    "字幕設定に戻る",
                    "字幕設定を開く",
                    "字幕パネルを閉じて YouTube のコメントを表示する",
                    "字幕パネルを再表示する",
                    "フローティング字幕"
            },
            "es", new String[]{
                    "No se pudo abrir YouTube",
                    "Error de red o al cargar la página. Comprueba tu conexión e inténtalo de nuevo.",
                    "Reintentar",
                    "Abrir ajustes de subtítulos",
                    "Cerrar ajustes de subtítulos",
                    "Cerrar ajustes de subtítulos",
                    "Reducir el tamaño de los subtítulos",
                    "Aumentar el tamaño de los subtítulos",
                    "Cambiar la apariencia de los subtítulos",
                    "Volver a los ajustes de subtítulos",
                    "Abrir ajustes de subtítulos",
                    "Cerrar el panel de subtítulos para ver los comentarios de YouTube",
                    "Volver a mostrar el panel de subtítulos",
                    "Subtítulos flotantes"
            },
            "ko", new String[]{
                    "YouTube를 열 수 없습니다",
                    "네트워크 또는 페이지를 불러오는 중 오류가 발생했습니다. 연결을 확인하고 다시 시도하세요.",
                    "다시 시도",
                    "자막 설정 열기",
                    "자막 설정 닫기",
                    "자막 설정 닫기",
                    "자막 크기 줄이기",
                    "자막 크기 늘리기",
                    "자막 모양 변경",
                    "자막 설정으로 돌아가기",
                    "자막 설정 열기",
                    "자막 패널을 닫고 YouTube 댓글 보기",
                    "자막 패널 다시 표시",
                    "플로팅 자막"
            },
            "hi", new String[]{
                    "YouTube नहीं खुल सका",
                    "नेटवर्क या पेज लोड करने में समस्या हुई। अपना कनेक्शन जाँचें और फिर से कोशिश करें।",
                    "फिर से कोशिश करें",
                    "उपशीर्षक सेटिंग खोलें",
                    "उपशीर्षक सेटिंग बंद करें",
                    "उपशीर्षक सेटिंग बंद करें",
                    "उपशीर्षक का आकार घटाएँ",
                    "उपशीर्षक का आकार बढ़ाएँ",
                    "उपशीर्षक की दिखावट बदलें",
                    "उपशीर्षक सेटिंग पर वापस जाएँ",
                    "उपशीर्षक सेटिंग खोलें",
                    "YouTube की टिप्पणियाँ देखने के लिए उपशीर्षक पैनल बंद करें",
                    "उपशीर्षक पैनल फिर से दिखाएँ",
                    "फ़्लोटिंग उपशीर्षक"
            },
            "de", new String[]{
                    "YouTube konnte nicht geöffnet werden",
                    "Netzwerkfehler oder Seite konnte nicht geladen werden. Prüfe deine Verbindung und versuche es erneut.",
                    "Erneut versuchen",
                    "Untertitel-Einstellungen öffnen",
                    "Untertitel-Einstellungen schließen",
                    "Untertitel-Einstellungen schließen",
                    "Untertitel-Schrift verkleinern",
                    "Untertitel-Schrift vergrößern",
                    "Untertitel-Aussehen ändern",
                    "Zurück zu den Untertitel-Einstellungen",
                    "Untertitel-Einstellungen öffnen",
                    "Untertitelbereich schließen, um YouTube-Kommentare anzuzeigen",
                    "Untertitelbereich wieder einblenden",
                    "Schwebende Untertitel"
            },
            "fr", new String[]{
                    "Impossible d’ouvrir YouTube",
                    "Erreur réseau ou de chargement de la page. Vérifiez votre connexion et réessayez.",
                    "Réessayer",
                    "Ouvrir les paramètres des sous-titres",
                    "Fermer les paramètres des sous-titres",
                    "Fermer les paramètres des sous-titres",
                    "Réduire la taille des sous-titres",
                    "Augmenter la taille des sous-titres",
                    "Modifier l’apparence des sous-titres",
                    "Retour aux paramètres des sous-titres",
                    "Ouvrir les paramètres des sous-titres",
                    "Fermer le panneau des sous-titres pour voir les commentaires YouTube",
                    "Réafficher le panneau des sous-titres",
                    "Sous-titres flottants"
            },
            "pt-BR", new String[]{
                    "Não foi possível abrir o YouTube",
                    "Falha de rede ou ao carregar a página. Verifique sua conexão e tente novamente.",
                    "Tentar novamente",
                    "Abrir configurações de legendas",
                    "Fechar configurações de legendas",
                    "Fechar configurações de legendas",
                    "Diminuir o tamanho das legendas",
                    "Aumentar o tamanho das legendas",
                    "Alterar a aparência das legendas",
                    "Voltar às configurações de legendas",
                    "Abrir configurações de legendas",
                    "Fechar o painel de legendas para ver os comentários do YouTube",
                    "Mostrar o painel de legendas novamente",
                    "Legendas flutuantes"
            }
    );

    /**
     * Third group, searched after EXTRA_KEYS. Its four keys index into each
     * TRANSLATION_SOURCE_VALUES array. Index 1 is the same word in every locale, but it still
     * needs its own slot in every array, because get looks it up by position like any other entry.
     */
    private static final String[] TRANSLATION_SOURCE_KEYS = {
            "translationSource",
            "translationSourceGoogle",
            "translationSourceContext",
            "translationSourceProDescription"
    };
    /**
     * Four-entry arrays for the translation source keys, one per locale tag. An unknown tag falls
     * back to the en array, as in the other groups.
     */
    private static final Map<String, String[]> TRANSLATION_SOURCE_VALUES = Map.of(
            "en", new String[]{
                    "Translation source", "Google", "Context translation",
                    "Pro users can choose the translation source."
            },
            "zh-CN", new String[]{"翻译来源", "Google", "语境翻译", "Pro 用户可选翻译来源。"},
            "zh-Hant", new String[]{"翻譯來源", "Google", "語境翻譯", "Pro 使用者可選翻譯來源。"},
            "ja", new String[]{"翻訳ソース", "Google", "文脈翻訳", "Pro ユーザーは翻訳ソースを選択できます。"},
            "es", new String[]{"Fuente de traducción", "Google", "Traducción contextual", "Los usuarios Pro pueden elegir la fuente de traducción."},
            "ko", new String[]{"번역 소스", "Google", "문맥 번역", "Pro 사용자는 번역 소스를 선택할 수 있습니다."},
            "hi", new String[]{"अनुवाद स्रोत", "Google", "संदर्भ अनुवाद", "Pro उपयोगकर्ता अनुवाद स्रोत चुन सकते हैं।"},
            "de", new String[]{"Übersetzungsquelle", "Google", "Kontextübersetzung", "Pro-Nutzer können die Übersetzungsquelle auswählen."},
            "fr", new String[]{"Source de traduction", "Google", "Traduction contextuelle", "Les utilisateurs Pro peuvent choisir la source de traduction."},
            "pt-BR", new String[]{"Fonte da tradução", "Google", "Tradução contextual", "Usuários Pro podem escolher a fonte da tradução."}
    );

    /**
     * Last group that get searches, after ACCOUNT_LOGOUT_KEYS, even though it is declared earlier
     * in the file. Its three keys index into PORTRAIT_PLAYBACK_VALUES. A key added here that
     * already exists in an earlier group would never be reached.
     */
    private static final String[] PORTRAIT_PLAYBACK_KEYS = {
            "quickPlayPause", "playVideo", "pauseVideo"
    };
    /**
     * Three-entry arrays, in the order quickPlayPause, playVideo, pauseVideo. For example,
     * get("fr", "playVideo") misses the first four groups, finds index 1 in PORTRAIT_PLAYBACK_KEYS
     * and returns the French text at index 1.
     */
    private static final Map<String, String[]> PORTRAIT_PLAYBACK_VALUES = Map.of(
            "en", new String[]{"Quick play/pause", "Play video", "Pause video"},
            "zh-CN", new String[]{"便捷播放暂停", "播放视频", "暂停视频"},
            "zh-Hant", new String[]{"快速播放／暫停", "播放影片", "暫停影片"},
            "ja", new String[]{"再生／一時停止ボタン", "動画を再生", "動画を一時停止"},
            "es", new String[]{"Reproducir/pausar rápido", "Reproducir vídeo", "Pausar vídeo"},
            "ko", new String[]{"빠른 재생/일시정지", "동영상 재생", "동영상 일시정지"},
            "hi", new String[]{"त्वरित चलाएँ/रोकें", "वीडियो चलाएँ", "वीडियो रोकें"},
            "de", new String[]{"Schnell abspielen/pausieren", "Video abspielen", "Video pausieren"},
            "fr", new String[]{"Lecture/pause rapide", "Lire la vidéo", "Mettre la vidéo en pause"},
            "pt-BR", new String[]{"Reproduzir/pausar rápido", "Reproduzir vídeo", "Pausar vídeo"}
    );

    /**
     * Fourth group in search order, placed before the portrait playback group. Its four keys cover
     * the long-press hint and the sign-out confirmation dialog, and their positions index into
     * ACCOUNT_LOGOUT_VALUES.
     */
    private static final String[] ACCOUNT_LOGOUT_KEYS = {
            "accountEmailLongPressHint", "accountLogoutConfirmTitle", "accountLogoutConfirmMessage", "accountLogoutCancel"
    };
    /**
     * Four-entry arrays for the account logout keys, in the order hint, dialog title, dialog
     * message, cancel label. The same fallback to en applies when a locale tag is not one of the
     * ten keys.
     */
    private static final Map<String, String[]> ACCOUNT_LOGOUT_VALUES = Map.of(
            "en", new String[]{
                    "Long press the email for account actions",
                    "Sign out?",
                    "Are you sure you want to sign out of this account?",
                    "Cancel"
            },
            "zh-CN", new String[]{"长按邮箱以管理账号", "确认退出登录？", "确定要退出当前账号吗？", "取消"},
            "zh-Hant", new String[]{"長按電子郵件地址以管理帳號", "確認登出？", "確定要登出目前帳號嗎？", "取消"},
            "ja", new String[]{"メールアドレスを長押ししてアカウント操作を表示", "ログアウトしますか？", "このアカウントからログアウトしますか？", "キャンセル"},
            "es", new String[]{"Mantén pulsado el correo para gestionar la cuenta", "¿Cerrar sesión?", "¿Seguro que quieres cerrar sesión en esta cuenta?", "Cancelar"},
            "ko", new String[]{"이메일을 길게 눌러 계정 메뉴 열기", "로그아웃할까요?", "이 계정에서 로그아웃하시겠습니까?", "취소"},
            "hi", new String[]{"खाता विकल्पों के लिए ईमेल को देर तक दबाएँ", "साइन आउट करें?", "क्या आप वाकई इस खाते से साइन आउट करना चाहते हैं?", "रद्द करें"},
            "de", new String[]{"E-Mail-Adresse gedrückt halten, um Kontoaktionen anzuzeigen", "Abmelden?", "Möchtest du dich wirklich von diesem Konto abmelden?", "Abbrechen"},
            "fr", new String[]{"Maintenez l’adresse e-mail pour gérer le compte", "Se déconnecter ?", "Voulez-vous vraiment vous déconnecter de ce compte ?", "Annuler"},
            "pt-BR", new String[]{"Pressione e segure o e-mail para gerenciar a conta", "Sair da conta?", "Tem certeza de que deseja sair desta conta?", "Cancelar"}
    );

    /**
     * The class holds only static tables and one static lookup, so the private constructor keeps
     * it from being instantiated.
     */
    private AndroidUiStrings() {}

    /**
     * Returns the text for key in locale, checking the groups in the order main, extra,
     * translation source, account logout, portrait playback. The first group that contains the key
     * decides the result, and an unknown locale tag uses that group's English array. A key that is
     * in no group throws IllegalArgumentException rather than returning null or the key. A null
     * key never equals any entry, so it ends in the same exception with "null" in the message.
     * Each call is a linear scan of at most 66 keys, with no caching.
     */
    public static String get(String locale, String key) {
        // -1 marks that the key is not in KEYS. Any real match is between 0 and 40, which is why
        // the check below is index >= 0.
        int index = -1;
        // This loop has no break, so it always visits all 41 keys, and if a key were repeated the
        // later position would replace the earlier one. Calling equals on the array entry instead
        // of on key means a null key just fails to match instead of throwing.
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) index = i;
        // The English array is fetched on every call as the getOrDefault default, even when the
        // locale is found. For example, get("pt", "done") matches index 9, finds no "pt" tag, uses
        // the en array and returns "Done". get("pt-BR", "done") returns "Concluir".
        if (index >= 0) return VALUES.getOrDefault(locale, VALUES.get("en"))[index];
        // Unlike the first loop, this one and the three below return at the first matching
        // position. A key repeated within any of these groups therefore resolves to its earliest
        // position.
        for (int i = 0; i < EXTRA_KEYS.length; i++) {
            // The index i comes from EXTRA_KEYS, so it is only correct if the chosen locale array
            // has the same length and order. For example, get("de", "floatingCaptions") matches i
            // = 13 and returns the last German entry.
            if (EXTRA_KEYS[i].equals(key)) return EXTRA_VALUES.getOrDefault(locale, EXTRA_VALUES.get("en"))[i];
        }
        // Reached only when the key is in neither KEYS nor EXTRA_KEYS.
        for (int i = 0; i < TRANSLATION_SOURCE_KEYS.length; i++) {
            if (TRANSLATION_SOURCE_KEYS[i].equals(key)) {
                // Falls back to English in the same way as the groups above, and returns the entry
                // at the matching index.
                return TRANSLATION_SOURCE_VALUES.getOrDefault(locale, TRANSLATION_SOURCE_VALUES.get("en"))[i];
            }
        }
        // The account logout group is checked before the portrait playback group, which is the
        // reverse of the order the fields are declared in.
        for (int i = 0; i < ACCOUNT_LOGOUT_KEYS.length; i++) {
            if (ACCOUNT_LOGOUT_KEYS[i].equals(key)) {
                // i indexes a four-entry array. For example, get("ko", "accountLogoutCancel")
                // matches i = 3 and returns the Korean cancel label.
                return ACCOUNT_LOGOUT_VALUES.getOrDefault(locale, ACCOUNT_LOGOUT_VALUES.get("en"))[i];
            }
        }
        // This is the final group. If a key misses here, it was found in none of the five groups.
        for (int i = 0; i < PORTRAIT_PLAYBACK_KEYS.length; i++) {
            if (PORTRAIT_PLAYBACK_KEYS[i].equals(key)) {
                // Reads the matching position from the locale's three-entry array, or from English
                // if the tag is unknown.
                return PORTRAIT_PLAYBACK_VALUES.getOrDefault(locale, PORTRAIT_PLAYBACK_VALUES.get("en"))[i];
            }
        }
        // Failing loudly makes a misspelled or missing key show up the first time it is looked up
        // instead of showing blank text. The message includes the key as given, including "null"
        // for a null key.
        throw new IllegalArgumentException("Unknown UI message " + key);
    }
}
