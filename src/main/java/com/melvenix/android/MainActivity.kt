/*
 * Hosts one YouTube mobile WebView in a FrameLayout and wires caption, punctuation, translation,
 * local ASR, account, word and appearance components around it through callbacks registered in
 * onCreate. Captions flow from PageCaptionReader to the punctuation coordinator, then to the
 * translation coordinator, then to the subtitle overlay, and YouTubePlaybackObserver feeds
 * playback to each of them unless the AI quota block is on. Lifecycle methods start and stop that
 * same set, gated by inForeground and viewingQuotaBlocked. Main-frame navigation goes through
 * routeNavigation, which tracks Google sign-in with a cookie poll on the main-thread handler. The
 * WebView is rebuilt after ASR changes or a renderer crash, so every binding is dropped before
 * destroy and re-added in createPage.
 */
package com.melvenix.android

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

import com.melvenix.android.account.AndroidAccountManager
import com.melvenix.android.account.AndroidAiQuotaBlock
import com.melvenix.android.account.AndroidPricingUrl
import com.melvenix.android.account.WebsitePricingTabs
import com.melvenix.android.appearance.FullscreenAppearanceControls
import com.melvenix.android.caption.CaptionPageCapture
import com.melvenix.android.caption.PageCaptionReader
import com.melvenix.android.caption.asr.AndroidAsrCoordinator
import com.melvenix.android.caption.asr.AndroidAsrModelStore
import com.melvenix.android.caption.asr.LocalAsrStrings
import com.melvenix.android.caption.ui.SubtitleOverlayHost
import com.melvenix.android.player.HIDE_YOUTUBE_OPEN_APP_SCRIPT
import com.melvenix.android.player.YouTubePlaybackObserver
import com.melvenix.android.player.YouTubeSignInFlow
import com.melvenix.android.player.YouTubeWatchDeepLink
import com.melvenix.android.punctuation.AndroidGlobalPunctuationCoordinator
import com.melvenix.android.shared.AndroidLanguageOptions
import com.melvenix.android.shared.AndroidUiStrings
import com.melvenix.android.translation.AndroidTranslationCoordinator
import com.melvenix.android.update.AndroidAppUpdater
import com.melvenix.android.word.AndroidWordSenseDialog
import com.melvenix.android.word.AndroidWordbookView
import com.melvenix.android.word.SpeechPlayback

import java.net.URI

class MainActivity : ComponentActivity() {
  private lateinit var root: FrameLayout
  private lateinit var subtitleOverlay: SubtitleOverlayHost
  private lateinit var appearanceControls: FullscreenAppearanceControls
  private lateinit var wordbookView: AndroidWordbookView
  private lateinit var wordSenseDialog: AndroidWordSenseDialog
  private lateinit var speechPlayback: SpeechPlayback
  /**
   * The current WebView; it is null between teardown and createPage (ASR rebuild, renderer loss,
   * onDestroy), so every use goes through page?.
   */
  private var page: WebView? = null
  /**
   * Set together with fullscreenCallback in showFullscreen and cleared in exitFullscreen; while
   * non-null, the inset listener removes the root padding.
   */
  private var fullscreenView: View? = null
  private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
  /**
   * Saved on entering fullscreen and restored on exit, so fullscreen's forced landscape does not
   * outlive the video.
   */
  private var priorOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  /**
   * The last YouTube URL seen by doUpdateVisitedHistory outside sign-in; it is the load target
   * when the page is recreated or reloaded after an error, and the sign-in return URL.
   */
  private var lastYouTubeUrl = HOME
  /**
   * Cleared in every onPageFinished, so the error view appears only after two renderer losses with
   * no finished page between them.
   */
  private var rendererRecoveredOnce = false
  /**
   * The error overlay; non-null means it is shown, and showPageError then does nothing.
   */
  private var pageError: View? = null
  /**
   * True between onResume and onPause; it gates the cookie poll, coordinator restarts in
   * setViewingQuotaBlocked and ASR start in enableLocalAsr.
   */
  private var inForeground = false
  private lateinit var translationCoordinator: AndroidTranslationCoordinator
  private lateinit var punctuationCoordinator: AndroidGlobalPunctuationCoordinator
  private lateinit var asrModels: AndroidAsrModelStore
  private lateinit var asrCoordinator: AndroidAsrCoordinator
  private lateinit var captionReader: PageCaptionReader
  private lateinit var captionCapture: CaptionPageCapture
  private lateinit var playbackObserver: YouTubePlaybackObserver
  private lateinit var accountManager: AndroidAccountManager
  private lateinit var appUpdater: AndroidAppUpdater
  private val aiQuotaBlock = AndroidAiQuotaBlock()
  /**
   * Cached result of aiQuotaBlock; change it only through setViewingQuotaBlocked, which propagates
   * it to the UI and the coordinators.
   */
  private var viewingQuotaBlocked = false
  private val youtubeSignIn = YouTubeSignInFlow()
  /**
   * Bound to the main looper, so the poll runs on the UI thread where the WebView and the other
   * components are used.
   */
  private val signInHandler = Handler(Looper.getMainLooper())
  // Polls the cookie store until the YouTube session appears or the sign-in times out.
  private val signInCookiePoll = object : Runnable {
    override fun run() {
      // Ends the chain quietly when backgrounded or no longer waiting; onResume and onPageFinished
      // post it again.
      if (!inForeground || !youtubeSignIn.isWaitingForCookies()) return
      val now = SystemClock.elapsedRealtime()
      // On timeout the flow is cancelled, and the URL it returns, if any, is loaded to leave the
      // Google pages.
      if (youtubeSignIn.hasTimedOut(now)) {
        val target = youtubeSignIn.cancel()
        Log.i(TAG, "YouTube sign-in timed out; restoring original page")
        if (target != null) page?.loadUrl(target)
        return
      }
      val cookies = CookieManager.getInstance()
      // A non-null result is the URL to go back to once the flow sees a YouTube session cookie on
      // either origin.
      val restore = youtubeSignIn.onCookieCheck(
        hasYouTubeSessionCookies(cookies),
        now,
      )
      if (restore != null) {
        Log.i(TAG, "YouTube session detected; restoring video")
        // Cookies are persisted before the navigation that relies on the new session.
        cookies.flush()
        page?.loadUrl(restore)
        return
      }
      // No session yet: check again after SIGN_IN_COOKIE_POLL_MS (500 ms).
      signInHandler.postDelayed(this, SIGN_IN_COOKIE_POLL_MS)
    }
  }

  /**
   * Construction order matters: the overlay exists before coordinators that take its method
   * references, and captionCapture exists before createPage registers it on the WebView.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    root = FrameLayout(this)
    setContentView(root)
    subtitleOverlay = SubtitleOverlayHost(this, root)
    // Translated text goes straight to the overlay via setTranslations.
    translationCoordinator = AndroidTranslationCoordinator(this, subtitleOverlay::setTranslations)
    translationCoordinator.setPresentationConsumer(subtitleOverlay::setTranslatedPresentation)
    translationCoordinator.setTargetLanguage(AndroidLanguageOptions(this).targetLanguage())
    // Punctuated presentations are handed to the translation coordinator, which is how captions
    // reach translation.
    punctuationCoordinator = AndroidGlobalPunctuationCoordinator(this) {
      translationCoordinator.onPresentation(it)
    }
    asrModels = AndroidAsrModelStore(this)
    // Acoustic timing from local ASR is fed into punctuation alongside caption timing.
    asrCoordinator = AndroidAsrCoordinator(this, root, asrModels) { timing ->
      punctuationCoordinator.onAcousticTiming(timing)
    }
    // Each caption document goes to punctuation, along with whether local ASR is enabled, and to
    // the ASR coordinator.
    captionReader = PageCaptionReader { document ->
      punctuationCoordinator.onDocument(document, asrModels.enabled())
      asrCoordinator.onDocument(document)
    }
    captionReader.setOnTimingUpgrade {
      punctuationCoordinator.onTimingUpgrade(it)
    }
    // Positional callbacks: appearance, track choice, target language, font scale and surface
    // effects. A target-language change is pushed to punctuation, translation and the overlay so
    // all three agree.
    appearanceControls = FullscreenAppearanceControls(
      this,
      root,
      { subtitleOverlay.setAppearance(it) },
      { captionReader.selectTrack(it) },
      { target ->
        punctuationCoordinator.setTargetLanguage(target)
        translationCoordinator.setTargetLanguage(target)
        subtitleOverlay.setTargetLanguage(target)
      },
      { subtitleOverlay.setFontScalePercent(it) },
      { subtitleOverlay.setSurfaceEffects(it) },
    )
    // Punctuation gets the stored target language here, matching what translation received in its
    // own setup above.
    punctuationCoordinator.setTargetLanguage(AndroidLanguageOptions(this).targetLanguage())
    appearanceControls.setOnReaderThemeChange {
      subtitleOverlay.setSurfaceTheme(it)
    }
    appearanceControls.setOnNaturalSentenceProcessingChange {
      punctuationCoordinator.setServerProcessingEnabled(it)
    }
    appearanceControls.setOnTranslationSourceChange {
      translationCoordinator.setTranslationSource(it)
    }
    // The first callback runs on account state changes, the second opens pricing and the third
    // offers an app release.
    accountManager = AndroidAccountManager(
      this,
      { plan, signedIn, email ->
        appearanceControls.setAccountState(plan, signedIn, email)
        // Per-account scope for cached processing; anonymous sessions share one scope.
        val scope =
          if (signedIn) {
            "account:${email.trim().lowercase()}:${plan.lowercase()}"
          } else {
            "anonymous"
          }
        punctuationCoordinator.setAccountScope(scope)
        // Server processing is re-applied after the scope change, using the current switch in the
        // controls.
        punctuationCoordinator.setServerProcessingEnabled(
          appearanceControls.naturalSentenceProcessingEnabled(),
        )
        // The quota block is evaluated for the new scope at the current time; a scope that differs
        // may lift or impose the block.
        setViewingQuotaBlocked(aiQuotaBlock.onAccount(scope, System.currentTimeMillis()))
      },
      { pricingUrl ->
        try {
          // The panel is closed only after the launch succeeds; both failure types log and show a
          // localized toast.
          WebsitePricingTabs.launch(this@MainActivity, pricingUrl)
          appearanceControls.closePanel()
        } catch (error: ActivityNotFoundException) {
          Log.e(TAG, "Pricing browser unavailable", error)
          showAccountError()
        } catch (error: SecurityException) {
          Log.e(TAG, "Pricing browser launch rejected", error)
          showAccountError()
        }
      },
      { release -> appUpdater.offerUpdate(release) },
    )
    // Suppliers are lambdas so each call reads the current bearer from accountManager, not a value
    // captured now.
    appearanceControls.setAppearanceSchemeBearerSupplier { accountManager.accountBearer() }
    punctuationCoordinator.setCredentialSupplier { accountManager.aiBearer() }
    // One SpeechPlayback is shared by the word dialog and the wordbook; onPause stops it and
    // onDestroy closes it.
    speechPlayback = SpeechPlayback(this)
    wordSenseDialog = AndroidWordSenseDialog(
      this,
      { accountManager.aiBearer() },
      { accountManager.accountBearer() },
      speechPlayback,
    )
    wordbookView = AndroidWordbookView(
      this,
      root,
      { accountManager.accountBearer() },
      { wordbookView.close() },
      speechPlayback,
    )
    appearanceControls.setOnWordbookEnabledChange {
      // Enabling the wordbook also passes the current action order from the controls.
      subtitleOverlay.setWordbookEnabled(it, appearanceControls.wordbookActionOrder())
    }
    appearanceControls.setOnTranslationOptionEnabledChange {
      subtitleOverlay.setTranslationVisibilityEnabled(
        it,
        appearanceControls.translationActionOrder(),
      )
    }
    appearanceControls.setOnTranslationHighlightEnabledChange {
      subtitleOverlay.setTranslationHighlightEnabled(it)
    }
    appearanceControls.setOnFloatingCaptionsEnabledChange {
      subtitleOverlay.setFloatingCaptionsEnabled(it)
    }
    appearanceControls.setOnCurrentWordEffectChange {
      subtitleOverlay.setCurrentWordEffectMode(it)
    }
    appearanceControls.setOnPortraitPlaybackControlEnabledChange {
      subtitleOverlay.setPortraitPlaybackControlEnabled(it)
    }
    appearanceControls.setOnAsrRequested {
      onAsrRequested()
    }
    // Show the stored state first, then confirm that the model files are actually ready.
    appearanceControls.setAsrStatus(asrModels.enabled(), -1, null)
    asrModels.checkInBackground { ready ->
      runOnUiThread {
        if (!isFinishing && !isDestroyed) {
          // Shown as enabled only when the stored flag is still on and the files checked ready.
          // The check result is dropped if the activity is finishing or destroyed.
          appearanceControls.setAsrStatus(
            asrModels.enabled() && ready,
            -1,
            null,
          )
        }
      }
    }
    subtitleOverlay.setOnPortraitPlaybackToggle {
      // Picks the first playing video, else the first with loaded data, else the first video at
      // all, then toggles it. A rejected play() promise is swallowed.
      page?.evaluateJavascript(
        """(function(){const videos=Array.from(document.querySelectorAll('video'));
                   const v=videos.find(v=>!v.paused&&!v.ended)||videos.find(v=>v.readyState>0)||videos[0];
                   if(!v)return;
                   if(v.paused){const p=v.play();if(p&&p.catch)p.catch(()=>{});}else{v.pause();}})()""",
        null,
      )
    }
    appearanceControls.setOnTranslationVisibilityClick {
      subtitleOverlay.toggleTranslationHidden()
    }
    subtitleOverlay.setOnTranslationHiddenChange {
      appearanceControls.setTranslationHidden(it)
    }
    subtitleOverlay.setOnWordbookRequested {
      // The panel and any word dialog are closed and the first video is paused before the wordbook
      // opens over the page.
      appearanceControls.closePanel()
      wordSenseDialog.dismiss()
      page?.evaluateJavascript(
        "(function(){const v=document.querySelector('video');if(v&&!v.paused)v.pause();})()",
        null,
      )
      wordbookView.open()
    }
    subtitleOverlay.setOnWordSenseLookup { wordSenseDialog.show(it) }
    subtitleOverlay.setOnWordSenseSelectionStart {
      // Pausing when a word selection starts keeps the caption under the selection from moving on.
      page?.evaluateJavascript(
        "(function(){const v=document.querySelector('video');if(v&&!v.paused)v.pause();})()",
        null,
      )
    }
    translationCoordinator.setContextBearerSupplier { accountManager.aiBearer() }
    translationCoordinator.setOnContextQuotaExhausted {
      // Both quota-exhaustion paths record the denial time in aiQuotaBlock and then block viewing.
      aiQuotaBlock.denied(System.currentTimeMillis())
      setViewingQuotaBlocked(true)
    }
    punctuationCoordinator.setOnQuotaExhausted {
      aiQuotaBlock.denied(System.currentTimeMillis())
      setViewingQuotaBlocked(true)
    }
    appearanceControls.setOnUpgradeRequested {
      Log.i(TAG, "Upgrade requested")
      accountManager.openPricing(it)
    }
    appearanceControls.setOnWebsiteRequested {
      try {
        // The channel is "debug" when the package name ends in .debug, otherwise "release", and it
        // is sent in the query string.
        val channel = if (packageName.endsWith(".debug")) "debug" else "release"
        WebsitePricingTabs.launch(this, "https://www.app-home.example/?y2_android=$channel")
      } catch (_: ActivityNotFoundException) {
        Log.w(TAG, "No browser available to open Y2 Reader")
      }
    }
    subtitleOverlay.setOnViewingQuotaUpgrade {
      accountManager.openPricing(AndroidPricingUrl.forLocale(AndroidLanguageOptions(this).uiLanguage()))
    }
    appearanceControls.setOnLogoutRequested {
      accountManager.logout()
    }
    captionReader.setOnTracks { appearanceControls.setAvailableTracks(it) }
    appearanceControls.setOnPortraitAppearancePreviewChange {
      subtitleOverlay.setPortraitAppearancePreviewVisible(it)
    }
    appearanceControls.setOnLandscapeAppearancePreviewChange {
      subtitleOverlay.setLandscapeAppearancePreviewPanelRight(it)
    }
    subtitleOverlay.setOnPortraitSettingsClick { appearanceControls.togglePortraitSettings(it) }
    subtitleOverlay.setOnPortraitVisibilityChange { appearanceControls.setPortraitAvailable(it) }
    subtitleOverlay.setOnArticleModeChanged {
      appearanceControls.closePanel()
      // Translation follows the overlay's article mode after each switch.
      translationCoordinator.setArticleMode(subtitleOverlay.isArticleMode)
    }
    subtitleOverlay.setOnArticleReadingAnchor {
      translationCoordinator.setArticleFocus(it)
    }
    subtitleOverlay.setOnArticleSeek { millis ->
      page?.evaluateJavascript(
        "(function(){const v=document.querySelector('video');if(v){v.currentTime=${millis / 1000.0};}})()",
        null,
      )
    }
    captionCapture = CaptionPageCapture(this)
    // Each playback event first re-checks the quota at the current time. The overlay always
    // receives the event; the caption and processing components get it only when viewing is not
    // blocked.
    playbackObserver = YouTubePlaybackObserver { playback ->
      setViewingQuotaBlocked(aiQuotaBlock.blocked(System.currentTimeMillis()))
      subtitleOverlay.onPlayback(playback)
      if (!viewingQuotaBlocked) {
        captionReader.onPlayback(playback)
        punctuationCoordinator.onPlayback(playback)
        translationCoordinator.onPlayback(playback)
        asrCoordinator.onPlayback(playback)
      }
    }
    applySystemBarInsets()

    // Passing the saved state lets createPage restore the WebView history instead of loading
    // lastYouTubeUrl.
    createPage(savedInstanceState)
    appUpdater = AndroidAppUpdater(this, root, appearanceControls)
    appearanceControls.setOnUiLanguageChange {
      subtitleOverlay.setUiLanguage(it)
      appUpdater.onUiLanguageChanged()
    }
    // Only a fresh start loads a shared or opened link; after recreation the restored history is
    // kept.
    if (savedInstanceState == null) incomingYouTubeUrl(intent)?.let { page?.loadUrl(it) }

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      // The callback is always enabled, so every system back press goes through navigateBack.
      override fun handleOnBackPressed() = navigateBack()
    })
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Storing the new intent makes later getIntent calls see it instead of the launch intent.
    setIntent(intent)
    incomingYouTubeUrl(intent)?.let {
      wordbookView.close()
      // Any sign-in in progress is cancelled first, so its return URL cannot override the new
      // link.
      cancelYouTubeSignIn()
      page?.loadUrl(it)
    }
  }

  private fun showAccountError() {
    Toast.makeText(
      this,
      AndroidUiStrings.get(AndroidLanguageOptions(this).uiLanguage(), "openPricingFailed"),
      Toast.LENGTH_LONG,
    ).show()
  }

  private fun onAsrRequested() {
    // Ignored while a download or a readiness check is running.
    if (asrModels.downloading()) return
    if (asrModels.checking()) return
    val host = this
    val language = AndroidLanguageOptions(host).uiLanguage()
    val choices = arrayOf(
      LocalAsrStrings.get(language, 3),
      LocalAsrStrings.modelChoice(language, "int8"),
      LocalAsrStrings.modelChoice(language, "fp32"),
    )
    // Preselects option 0 when ASR is off, 2 for the fp32 variant, and 1 otherwise.
    val checkedPosition = when {
      !asrModels.enabled() -> 0
      asrModels.variant() == "fp32" -> 2
      else -> 1
    }
    // Sizes below are dp values multiplied by density, for example 16 dp at density 2.0 is 32 px.
    val density = resources.displayMetrics.density
    val group = RadioGroup(host).apply {
      orientation = RadioGroup.VERTICAL
      setPadding((16 * density).toInt(), (4 * density).toInt(), (16 * density).toInt(), 0)
    }
    val buttons = choices.map { label ->
      RadioButton(host).apply {
        id = View.generateViewId()
        text = label
        textSize = 14f
        gravity = Gravity.CENTER_VERTICAL
        minHeight = (54 * density).toInt()
        setPadding((4 * density).toInt(), (6 * density).toInt(), (4 * density).toInt(), (6 * density).toInt())
      }.also {
        group.addView(it, RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT))
      }
    }
    group.check(buttons[checkedPosition].id)
    // Download hint shown under the choices.
    val note = TextView(host).apply {
      text = LocalAsrStrings.modelDownloadHint(language)
      setTextAppearance(android.R.style.TextAppearance_Small)
      alpha = 0.75f
      setPadding((24 * density).toInt(), (8 * density).toInt(), (24 * density).toInt(), (16 * density).toInt())
    }
    val layout = android.widget.LinearLayout(host).apply {
      orientation = android.widget.LinearLayout.VERTICAL
      addView(group)
      addView(note)
    }
    val dialog = AlertDialog.Builder(host)
      .setTitle(LocalAsrStrings.get(language, 0))
      .setView(layout)
      .setNegativeButton(LocalAsrStrings.get(language, 7), null)
      .create()
    // Each choice closes the dialog, turns local ASR off and rebuilds the page without the audio
    // bridge. Choice 0 stops there; the others select a variant, check its files in the background
    // and then run prepareSelectedAsrModel on the UI thread.
    buttons.forEachIndexed { index, button ->
      button.setOnClickListener {
      dialog.dismiss()
      // Turn local ASR off before switching the model variant.
      asrCoordinator.disable()
      asrModels.setEnabled(false)
      appearanceControls.setAsrStatus(false, -1, null)
      // The audio bridge is installed only when a page is created, so rebuild the page.
      rebuildPlayerForAsr()
      if (index == 0) return@setOnClickListener
      asrModels.selectVariant(if (index == 2) "fp32" else "int8")
      asrModels.checkInBackground {
        runOnUiThread {
          if (!isFinishing && !isDestroyed) prepareSelectedAsrModel()
        }
      }
      }
    }
    dialog.show()
  }

  /**
   * Files already verified are enabled at once. Otherwise ASR stays off and a dialog offers the
   * download.
   */
  private fun prepareSelectedAsrModel() {
    if (asrModels.verifiedReady()) { enableLocalAsr(); return }
    asrModels.setEnabled(false)
    val host = this
    val language = AndroidLanguageOptions(host).uiLanguage()
    AlertDialog.Builder(host)
      .setTitle(LocalAsrStrings.get(language, 0))
      .setMessage(LocalAsrStrings.get(language, 5).replace("117", asrModels.downloadMegabytes().toString()))
      .setPositiveButton(LocalAsrStrings.get(language, 6)) { _, _ ->
        appearanceControls.setAsrStatus(false, 0, null)
        // Progress is reported with 0 at start and then each percent. An error shows in the
        // controls, and 100 enables ASR. Callbacks after the activity finishes are ignored.
        asrModels.download { percent, error ->
          runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            if (error != null) appearanceControls.setAsrStatus(false, -1, error)
            else if (percent == 100) enableLocalAsr()
            else appearanceControls.setAsrStatus(false, percent, null)
          }
        }
      }
      .setNegativeButton(LocalAsrStrings.get(language, 7), null)
      .show()
  }

  private fun enableLocalAsr() {
    // The enabled flag is set before the rebuild, so the new page installs the audio bridge in
    // createPage.
    asrModels.setEnabled(true)
    appearanceControls.setAsrStatus(true, -1, null)
    // ASR starts only while in the foreground and not quota-blocked; onResume starts it otherwise.
    if (inForeground && !viewingQuotaBlocked) asrCoordinator.start()
    rebuildPlayerForAsr()
  }

  private fun rebuildPlayerForAsr() {
    val old = page ?: return
    // The current URL is kept only if it is a YouTube page; otherwise the page returns to
    // lastYouTubeUrl.
    val target = old.url?.takeIf(Companion::isYouTubePage) ?: lastYouTubeUrl
    // Fullscreen is left and every component is unbound before the old WebView is destroyed, so
    // none of them keeps using it.
    if (fullscreenView != null) exitFullscreen()
    playbackObserver.bind(null)
    captionReader.bind(null)
    asrCoordinator.bindPlayer(null)
    root.removeView(old)
    old.stopLoading()
    old.destroy()
    page = null
    lastYouTubeUrl = target
    // A new capture object is created because createPage registers captionCapture on the new
    // WebView.
    captionCapture = CaptionPageCapture(this)
    createPage()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Insets and layouts are recomputed for the new configuration, and translation is told whether
    // the overlay is now in article mode.
    applySystemBarInsets()
    subtitleOverlay.refreshLayout()
    translationCoordinator.setArticleMode(subtitleOverlay.isArticleMode)
    appearanceControls.refreshLayout()
  }

  private fun incomingYouTubeUrl(intent: Intent?): String? {
    val rawUrl = when (intent?.action) {
      Intent.ACTION_VIEW -> intent.dataString
      Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)?.split("\\s+".toRegex())?.firstOrNull {
        it.startsWith("https://")
      }
      else -> null
    } ?: return null
    return normalizeYouTubeUrl(rawUrl)
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun createPage(savedInstanceState: Bundle? = null) {
    val webView = WebView(this)
    page = webView
    webView.apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      setBackgroundColor(Color.BLACK)
      settings.apply {
        // JavaScript is needed for the scripts this activity evaluates on the page.
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        safeBrowsingEnabled = true
        // Videos do not autoplay without a user gesture; the scripts here call play() only from an
        // overlay tap.
        mediaPlaybackRequiresUserGesture = true
        setSupportMultipleWindows(false)
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        useWideViewPort = false
        loadWithOverviewMode = false
        textZoom = 100
      }
      CookieManager.getInstance().apply {
        setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView as well as first-party ones.
        setAcceptThirdPartyCookies(webView, true)
      }
      // Capture and the optional audio bridge are attached before any URL loads. The bridge is
      // added only if ASR is enabled now, which is why changing ASR rebuilds the page.
      captionCapture.register(this)
      if (asrModels.enabled()) asrCoordinator.installAudioBridge(this)
      webChromeClient = object : WebChromeClient() {
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
          showFullscreen(view, callback)
        }

        override fun onHideCustomView() = exitFullscreen()
      }
      webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          // Only main-frame navigations are routed; subframes always load normally.
          if (!request.isForMainFrame) return false
          return routeNavigation(request.url.toString())
        }

        @Deprecated("Needed on older WebView versions")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = routeNavigation(url)

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
          super.doUpdateVisitedHistory(view, url, isReload)
          // Only YouTube pages outside a sign-in update lastYouTubeUrl. A URL different from the
          // stored one resets the observer, caption reader and ASR; the same URL does not.
          if (isYouTubePage(url.orEmpty()) && !youtubeSignIn.isActive()) {
            if (url != lastYouTubeUrl) {
              playbackObserver.onPageNavigation()
              captionReader.onPageNavigation()
              asrCoordinator.onPageNavigation()
            }
            lastYouTubeUrl = url!!
            CookieManager.getInstance().flush()
          }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
          // Routing is checked again here. A URL the router takes over (opened outside or blocked)
          // is stopped before any state is reset.
          if (url != null && routeNavigation(url)) {
            view.stopLoading()
            return
          }
          hidePageError()
          playbackObserver.onPageNavigation()
          captionReader.onPageNavigation()
          asrCoordinator.onPageNavigation()
          super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String?) {
          super.onPageFinished(view, url)
          // A finished page resets the crash guard. On YouTube pages the sign-in flow is told the
          // URL, caption capture is reinstalled if needed and the open-app script runs.
          rendererRecoveredOnce = false
          if (isYouTubePage(url.orEmpty())) {
            youtubeSignIn.onYouTubePageFinished(url!!)
            captionCapture.ensureInstalled(view)
            view.evaluateJavascript(HIDE_YOUTUBE_OPEN_APP_SCRIPT, null)
          }
          CookieManager.getInstance().flush()
          // A sign-in waiting for cookies is polled at once after each finished page.
          if (youtubeSignIn.isWaitingForCookies() && inForeground) {
            scheduleSignInCookiePoll(immediate = true)
          }
        }

        override fun onReceivedError(
          view: WebView,
          request: WebResourceRequest,
          error: WebResourceError,
        ) {
          // Subresource failures are ignored; only main-frame failures show the error view.
          if (request.isForMainFrame) showPageError()
        }

        override fun onReceivedHttpError(
          view: WebView,
          request: WebResourceRequest,
          errorResponse: WebResourceResponse,
        ) {
          // Main-frame HTTP statuses of 400 and above also show the error view.
          if (request.isForMainFrame && errorResponse.statusCode >= 400) showPageError()
        }

        // Sign-in, fullscreen and all bindings are dropped before the dead view is destroyed.
        // Returning true tells WebView the app handled the loss, so the app process is not killed.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
          Log.w(TAG, "WebView renderer gone; crashed=${detail.didCrash()}")
          cancelYouTubeSignIn()
          exitFullscreen()
          playbackObserver.bind(null)
          captionReader.bind(null)
          asrCoordinator.bindPlayer(null)
          root.removeView(view)
          // Cleared only if this view is still the current page, not one already replaced.
          if (page === view) page = null
          view.destroy()
          // Recreate the page once; a second crash before a page finishes shows the error view.
          if (!rendererRecoveredOnce) {
            rendererRecoveredOnce = true
            createPage()
          } else showPageError()
          return true
        }
      }
    }
    // Index 0 keeps the WebView beneath the overlay and other views added to root.
    root.addView(webView, 0)
    subtitleOverlay.bindWebView(webView)
    playbackObserver.bind(webView)
    captionReader.bind(webView)
    asrCoordinator.bindPlayer(webView)
    // Restore the saved history, or open the last YouTube page.
    val restored = savedInstanceState?.let(webView::restoreState)
    if (restored == null) webView.loadUrl(lastYouTubeUrl)
  }

  private fun hasYouTubeSessionCookies(cookies: CookieManager): Boolean {
    // True if either YouTube origin's cookie string holds a session cookie.
    return YOUTUBE_COOKIE_ORIGINS.any { origin ->
      YouTubeSignInFlow.hasYouTubeSessionCookie(cookies.getCookie(origin))
    }
  }

  private fun scheduleSignInCookiePoll(immediate: Boolean = false) {
    // Pending posts are removed first, so at most one poll is queued. The delay is 0 when
    // immediate, else 500 ms.
    signInHandler.removeCallbacks(signInCookiePoll)
    if (inForeground && youtubeSignIn.isWaitingForCookies()) {
      signInHandler.postDelayed(signInCookiePoll, if (immediate) 0L else SIGN_IN_COOKIE_POLL_MS)
    }
  }

  private fun cancelYouTubeSignIn(): String? {
    signInHandler.removeCallbacks(signInCookiePoll)
    // Returns the URL the flow would go back to, or null when none.
    return youtubeSignIn.cancel()
  }

  /**
   * Returns true when the WebView must not load the URL itself.
   */
  private fun routeNavigation(url: String): Boolean {
    when (YouTubeSignInFlow.classifyUrl(url)) {
      YouTubeSignInFlow.Destination.YOUTUBE -> return false
      YouTubeSignInFlow.Destination.GOOGLE_SIGN_IN -> {
        // Signing out ends any sign-in flow but still loads in the WebView.
        if (YouTubeSignInFlow.isGoogleSignOutUrl(url)) {
          cancelYouTubeSignIn()
          return false
        }
        if (!youtubeSignIn.isActive()) {
          val cookies = CookieManager.getInstance()
          // Starts once per flow, with lastYouTubeUrl as the return target and whether a session
          // already exists. Polling begins only if the flow accepts. Google pages always load in
          // the WebView.
          val started = youtubeSignIn.start(
            lastYouTubeUrl,
            hasYouTubeSessionCookies(cookies),
            SystemClock.elapsedRealtime(),
          )
          if (started) {
            Log.i(TAG, "YouTube Google sign-in started inside WebView")
            scheduleSignInCookiePoll()
          }
        }
        return false
      }
      YouTubeSignInFlow.Destination.EXTERNAL_HTTPS -> {
        // During sign-in the flow may keep an https redirect in the WebView. Otherwise the link
        // goes to another app, and true is returned even when none is found, so it never loads
        // here.
        if (youtubeSignIn.keepHttpsRedirectInsideApp(SystemClock.elapsedRealtime())) {
          return false
        }
        try {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
          Log.w(TAG, "No system browser for external link")
        }
        return true
      }
      YouTubeSignInFlow.Destination.BLOCK -> return true
    }
  }

  private fun showFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
    // An existing fullscreen view is closed first so its callback is still notified.
    if (fullscreenView != null) exitFullscreen()
    fullscreenView = view
    fullscreenCallback = callback
    priorOrientation = requestedOrientation
    (view.parent as? ViewGroup)?.removeView(view)
    root.addView(
      view,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      ),
    )
    view.bringToFront()
    subtitleOverlay.setFullscreen(true)
    appearanceControls.setFullscreen(true)
    // Landscape follows the sensor while fullscreen; the earlier request was saved above.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    setVideoImmersive(true)
    // Insets are re-applied so the fullscreen check drops the root padding.
    applySystemBarInsets()
  }

  private fun exitFullscreen() {
    // Does nothing when not fullscreen, so teardown paths can call it unconditionally.
    val view = fullscreenView ?: return
    fullscreenView = null
    root.removeView(view)
    subtitleOverlay.setFullscreen(false)
    appearanceControls.setFullscreen(false)
    // WebView is told the custom view is gone after it leaves root, then orientation and system
    // bars are restored.
    fullscreenCallback?.onCustomViewHidden()
    fullscreenCallback = null
    requestedOrientation = priorOrientation
    setVideoImmersive(false)
    applySystemBarInsets()
  }

  @Suppress("DEPRECATION")
  private fun setVideoImmersive(enabled: Boolean) {
    // On R and later the insets controller hides the bars and shows them briefly on swipe. Older
    // versions use the deprecated visibility flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val controller = window.insetsController ?: return
      if (enabled) {
        controller.hide(WindowInsets.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      } else {
        controller.show(WindowInsets.Type.systemBars())
      }
    } else {
      window.decorView.systemUiVisibility = if (enabled) {
        View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      } else {
        View.SYSTEM_UI_FLAG_VISIBLE
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun applySystemBarInsets() {
    // Each call replaces the listener. Root is padded by the system bars except in fullscreen, and
    // the insets are returned so children still receive them.
    root.setOnApplyWindowInsetsListener { _, insets ->
      if (fullscreenView != null) {
        root.setPadding(0, 0, 0, 0)
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        root.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      } else {
        root.setPadding(
          insets.systemWindowInsetLeft,
          insets.systemWindowInsetTop,
          insets.systemWindowInsetRight,
          insets.systemWindowInsetBottom,
        )
      }
      insets
    }
    // Asks for a new inset pass so the padding updates now, not at the next system change.
    root.requestApplyInsets()
  }

  private fun showPageError() {
    // Only one error view exists at a time.
    if (pageError != null) return
    val errorView = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(32, 32, 32, 32)
      setBackgroundColor(Color.WHITE)
      addView(
        TextView(this@MainActivity).apply {
          val language = AndroidLanguageOptions(this@MainActivity).uiLanguage()
          text = AndroidUiStrings.get(language, "pageError") + "\n" +
            AndroidUiStrings.get(language, "browserError")
          gravity = Gravity.CENTER
          textSize = 17f
        },
      )
      addView(
        Button(this@MainActivity).apply {
          text = AndroidUiStrings.get(AndroidLanguageOptions(this@MainActivity).uiLanguage(), "reloadPage")
          setOnClickListener {
            hidePageError()
            val current = page
            // Reload targets the current YouTube URL or lastYouTubeUrl; with no page left after
            // two renderer losses, a new page is created instead.
            val target = current?.url?.takeIf(Companion::isYouTubePage) ?: lastYouTubeUrl
            if (current == null) createPage() else current.loadUrl(target)
          }
        },
      )
    }
    root.addView(errorView, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    pageError = errorView
  }

  private fun hidePageError() {
    pageError?.let(root::removeView)
    pageError = null
  }

  private fun navigateBack() {
    // Back closes, in order: the wordbook, the controls panel, article mode, fullscreen, then the
    // sign-in flow by returning to its URL, then WebView history; with nothing left the task moves
    // to the back.
    if (wordbookView.isOpen) {
      wordbookView.close()
      return
    }
    if (appearanceControls.isPanelOpen) {
      appearanceControls.handleBack()
      return
    }
    if (subtitleOverlay.closeArticleMode()) return
    if (fullscreenView != null) exitFullscreen() else if (youtubeSignIn.isActive()) {
      // When the flow is active but returns no URL, the press only cancels the flow.
      cancelYouTubeSignIn()?.let { returnUrl ->
        page?.loadUrl(returnUrl)
        return
      }
    } else if (page?.canGoBack() == true) page?.goBack() else moveTaskToBack(true)
  }

  override fun onResume() {
    super.onResume()
    // The quota is checked before inForeground is set, so this call updates the UI but does not
    // start or stop the coordinators; they are started just below.
    setViewingQuotaBlocked(aiQuotaBlock.blocked(System.currentTimeMillis()))
    inForeground = true
    // Resumes a sign-in poll that onPause removed.
    scheduleSignInCookiePoll(immediate = true)
    appUpdater.onResume()
    accountManager.resume()
    page?.onResume()
    if (!viewingQuotaBlocked) {
      punctuationCoordinator.start()
      translationCoordinator.start()
      captionReader.start()
      asrCoordinator.start()
    }
    // The playback observer runs even when blocked, so the per-event quota check can lift the
    // block.
    playbackObserver.start()
  }

  private fun setViewingQuotaBlocked(exhausted: Boolean) {
    // Only a change is applied, so repeated calls with the same value do nothing.
    if (viewingQuotaBlocked == exhausted) return
    viewingQuotaBlocked = exhausted
    subtitleOverlay.setViewingQuotaExhausted(exhausted)
    appearanceControls.setViewingQuotaExhausted(exhausted)
    // In the background only the UI state changes; onResume starts or skips the coordinators
    // later.
    if (!inForeground) return
    if (exhausted) {
      // captionReader, the source feeding the others, is stopped first and started last.
      captionReader.stop()
      punctuationCoordinator.stop()
      translationCoordinator.stop()
      asrCoordinator.stop()
    } else {
      punctuationCoordinator.start()
      translationCoordinator.start()
      captionReader.start()
      asrCoordinator.start()
    }
  }

  override fun onPause() {
    // Cleared first so callbacks arriving during the pause do not restart polling or coordinators.
    inForeground = false
    speechPlayback.stop()
    signInHandler.removeCallbacks(signInCookiePoll)
    appUpdater.onPause()
    playbackObserver.stop()
    captionReader.stop()
    punctuationCoordinator.stop()
    translationCoordinator.stop()
    asrCoordinator.stop()
    page?.onPause()
    // Cookies are written to storage while the app may be killed.
    CookieManager.getInstance().flush()
    super.onPause()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // The WebView history goes into the bundle and is restored by createPage.
    page?.saveState(outState)
    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    // Removes any queued cookie poll before the components it uses are disposed.
    cancelYouTubeSignIn()
    appearanceControls.dispose()
    wordbookView.dispose()
    wordSenseDialog.dispose()
    speechPlayback.close()
    appUpdater.dispose()
    accountManager.dispose()
    playbackObserver.stop()
    captionReader.dispose()
    punctuationCoordinator.dispose()
    translationCoordinator.dispose()
    asrCoordinator.dispose()
    asrModels.close()
    // Fullscreen is left before the page is destroyed, then the WebView is removed and destroyed.
    exitFullscreen()
    page?.let {
      root.removeView(it)
      it.stopLoading()
      it.destroy()
    }
    page = null
    super.onDestroy()
  }

  companion object {
    private const val TAG = "Y2ReaderWebView"
    /**
     * The first page loaded when there is no saved state or incoming link.
     */
    private const val HOME = "https://m.youtube.com/"
    /**
     * Delay between cookie checks during sign-in.
     */
    private const val SIGN_IN_COOKIE_POLL_MS = 500L
    private val YOUTUBE_COOKIE_ORIGINS = listOf("https://www.youtube.com", "https://m.youtube.com")

    private fun isYouTubePage(url: String) = YouTubeSignInFlow.isYouTubeUrl(url)

    // Accepts only https YouTube links and rewrites them to the mobile site.
    private fun normalizeYouTubeUrl(raw: String): String? {
      // The watch deep-link helper is tried first. Otherwise only https URLs with no user info and
      // the default port (-1 or 443) are accepted.
      YouTubeWatchDeepLink.toMobileWatchUrl(raw)?.let { return it }
      val parsed = try { URI(raw.trim()) } catch (_: Exception) { return null }
      if (parsed.scheme != "https" || parsed.rawUserInfo != null || parsed.port !in setOf(-1, 443)) return null
      val host = parsed.host?.lowercase() ?: return null
      if (host == "youtu.be") {
        val videoId = parsed.path?.trim('/') ?: return null
        if (!Regex("[A-Za-z0-9_-]{11}").matches(videoId)) return null
        return "https://m.youtube.com/watch?v=$videoId"
      }
      if (host != "youtube.com" && host != "www.youtube.com" && host != "m.youtube.com") return null
      val path = parsed.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
      val query = parsed.rawQuery?.let { "?$it" }.orEmpty()
      val fragment = parsed.rawFragment?.let { "#$it" }.orEmpty()
      return "https://m.youtube.com$path$query$fragment"
    }
  }
}
