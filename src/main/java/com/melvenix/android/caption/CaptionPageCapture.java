/*
 * Builds one JavaScript string from bundled assets at construction and injects it into YouTube
 * pages. The constructor concatenates the acquisition and capture scripts, appends the ASR script
 * when the "enabled" flag in the "y2_asr" preferences is set, and prefixes two window debug flags.
 * register installs the string as a document-start script for YouTube origins where the WebView
 * supports it. ensureInstalled runs the same string in the page already loaded.
 */
package com.melvenix.android.caption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Registers the caption capture and acquisition instrumentation before YouTube loads. */
public final class CaptionPageCapture {
    private static final String TAG = "Y2CaptionCapture";
    private final String script;

    /** Loads the capture assets once so every subsequent registration uses identical script bytes. */
    public CaptionPageCapture(Context context) {
        String loadedScript = "";
        try (InputStream acquisition = context.getAssets().open("y2_caption_acquisition.js");
             InputStream capture = context.getAssets().open("y2_caption_capture.js")) {
            loadedScript = new String(acquisition.readAllBytes(), StandardCharsets.UTF_8)
                    + "\n" + new String(capture.readAllBytes(), StandardCharsets.UTF_8);
            // The preference is read only here, so changing it affects only instances constructed
            // afterwards.
            SharedPreferences asrPrefs = context.getSharedPreferences("y2_asr", Context.MODE_PRIVATE);
            if (asrPrefs.getBoolean("enabled", false)) {
                try (InputStream asr = context.getAssets().open("y2_asr_capture.js")) {
                    loadedScript = loadedScript + "\n"
                            + new String(asr.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException exception) {
            // If only the ASR asset fails, the two base scripts already read are kept, because
            // loadedScript was assigned before that read.
            Log.e(TAG, "Unable to load caption capture script", exception);
        }
        // The diagnostics flag is sampled once at construction, so the page sees the log level as
        // it was then.
        script = "window.__y2StartupDebug=false"
                + ";\nwindow.__y2CaptionDebug=" + CaptionTimingDiagnostics.enabled()
                + ";\n" + loadedScript;
    }

    /** Installs the script at document start on YouTube origins when supported. */
    public void register(WebView webView) {
        if (script.isEmpty()) return;
        // Without document-start support nothing is installed here, leaving ensureInstalled as the
        // way to get the script into a page.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The origin rules match the bare domain and any subdomain over HTTPS only.
            WebViewCompat.addDocumentStartJavaScript(webView, script,
                    Set.of("https://youtube.com", "https://*.youtube.com"));
        } else {
            Log.w(TAG, "Document-start scripts unsupported; using page-finished fallback");
        }
    }

    /** Provides a best-effort fallback for WebViews without document-start support. */
    public void ensureInstalled(WebView webView) {
        // This affects only the document currently loaded, so it must run again for each new page.
        if (!script.isEmpty()) webView.evaluateJavascript(script, null);
    }

}
