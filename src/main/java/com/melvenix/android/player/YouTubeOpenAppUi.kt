/*
 * Holds a page script that hides YouTube links which would hand the user off to the native app.
 */
package com.melvenix.android.player

/**
 * Runs only on https youtube.com or its subdomains. The ${'$'} escape puts a literal regex end
 * anchor into the raw string. The style id check stops repeat runs from adding a second rule.
 */
internal val HIDE_YOUTUBE_OPEN_APP_SCRIPT =
    """
    (function () {
      if (location.protocol !== 'https:' ||
          !/(^|\.)youtube\.com${'$'}/i.test(location.hostname)) return;
      const id = 'y2-reader-hide-youtube-open-app';
      if (document.getElementById(id)) return;
      const css = [
        'a[href^="intent:"][href*="com.google.android.youtube"]',
        'a[href^="vnd.youtube:"]',
        'a[href*="mweb_c3_open_app"]',
        'a[href*="mweb_to_native_app"]'
      ].join(', ') + ' { display: none !important; }';
      const style = document.createElement('style');
      style.id = id;
      style.textContent = css;
      (document.head || document.documentElement).appendChild(style);
    })();
    """.trimIndent()
