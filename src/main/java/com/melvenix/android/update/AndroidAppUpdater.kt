/*
 * Shows a notice at the bottom of the page offering a newer release, downloads and verifies that
 * release's APK on a background thread, and installs it through a PackageInstaller session whose
 * result comes back as a broadcast. offerUpdate parses the manifest and decides whether to offer.
 * start sends fetch to the single worker thread and posts the result back to the main handler,
 * which calls install. install can wait across onPause and onResume through installWaiting, or
 * send the person to the unknown-sources settings first. show redraws the notice for each Stage,
 * and dispose cancels the download, stops the worker and unregisters the receiver.
 */
package com.melvenix.android.update

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.melvenix.android.appearance.FullscreenAppearanceControls
import com.melvenix.android.shared.AndroidLanguageOptions
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * Offers a newer release from the release manifest: a small notice over the page and the settings
 * footer. The update downloads the APK, checks its size and SHA-256 against the manifest, and hands
 * it to the system installer through a PackageInstaller session.
 */
class AndroidAppUpdater(
    private val activity: Activity,
    private val root: FrameLayout,
    private val controls: FullscreenAppearanceControls,
) {
    /**
     * The stage picks the notice text and what the action does; DOWNLOADING blocks new offers and
     * a second start.
     */
    private enum class Stage { OFFERED, DOWNLOADING, FAILED, INSTALLER_ERROR }

    /**
     * Download results are posted here, so offered, downloaded and the views are updated on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One daemon thread runs downloads one at a time; it does not keep the process alive, and
     * dispose stops it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "Y2AppUpdate").apply { isDaemon = true } }
    private var copy = androidUpdateCopy(AndroidLanguageOptions(activity))
    /**
     * This is the release on offer, or null when there is none; the download callback compares
     * against it by identity to drop results for a replaced offer.
     */
    private var offered: AndroidReleaseInfo? = null
    /**
     * This is the release the person tapped away. show compares it by identity, so a different
     * release object is shown again.
     */
    private var dismissed: AndroidReleaseInfo? = null
    private var stage = Stage.OFFERED
    private var download: Future<*>? = null
    /**
     * This is the verified APK of the offered release, so a later tap installs without downloading
     * again; offerUpdate clears it for a new release.
     */
    private var downloaded: File? = null
    /**
     * This is set on every install request and stays true while paused or while the person is in
     * the unknown-sources settings, so onResume retries.
     */
    private var installWaiting = false
    private var paused = false
    private var disposed = false
    private val notice = LinearLayout(activity)
    private val message = TextView(activity)
    private val hint = TextView(activity)
    private val action = TextView(activity)
    /**
     * This receives the session result from the PendingIntent built in install.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
            // A status of PENDING_USER_ACTION carries the system's confirmation screen, which is
            // started here; if it cannot be started, the installer error is shown.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    try { confirm?.let { activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } } catch (error: Exception) { show(Stage.INSTALLER_ERROR) }
                }
                // Success hides the notice; any other status shows the installer error.
                PackageInstaller.STATUS_SUCCESS -> hideNotice()
                else -> show(Stage.INSTALLER_ERROR)
            }
        }
    }

    /**
     * The notice is built once (message, hint and action stacked vertically) and stays hidden
     * until show.
     */
    init {
        notice.orientation = LinearLayout.VERTICAL
        notice.setPadding(dp(14), dp(10), dp(14), dp(10))
        notice.background = GradientDrawable().apply { setColor(0xEE1F2937.toInt()); cornerRadius = dp(10).toFloat() }
        notice.elevation = dp(6).toFloat()
        message.setTextColor(Color.WHITE)
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        hint.setTextColor(0xFFCBD5E1.toInt())
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        action.setTextColor(0xFF71FBF6.toInt())
        action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        action.gravity = Gravity.END
        action.minHeight = dp(40)
        action.setPadding(dp(8), dp(8), dp(8), dp(8))
        notice.addView(message)
        notice.addView(hint)
        notice.addView(action)
        notice.visibility = View.GONE
        // A tap outside the action closes the offer until the next start; Settings keeps offering it.
        notice.setOnClickListener { dismissed = offered; hideNotice() }
        // The notice spans the width at the bottom of root; show later replaces bottomMargin
        // depending on orientation.
        root.addView(notice, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(dp(12), dp(12), dp(12), dp(24))
        })
        val filter = IntentFilter(INSTALL_STATUS)
        // From API 33 the receiver is registered as not exported; older versions have no such
        // flag.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else activity.registerReceiver(statusReceiver, filter)
    }

    /** A bad manifest is ignored; the same release offered again changes nothing. */
    fun offerUpdate(release: JSONObject) {
        if (disposed) return
        // A manifest that fails to parse is logged and dropped, and the current offer is kept.
        val info = try { AndroidReleaseInfo.parse(release) } catch (error: Exception) {
            Log.w(TAG, "Release manifest ignored", error)
            return
        }
        @Suppress("DEPRECATION")
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()
        }
        // This is not an update for this install. A current offer is withdrawn unless its download
        // is running, and the settings footer is cleared only when nothing stays offered.
        if (!info.isUpdateFor(installed, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS)) {
            if (offered != null && stage != Stage.DOWNLOADING) {
                offered = null
                hideNotice()
            }
            if (offered == null) controls.setAvailableUpdate(null, null)
            return
        }
        val current = offered
        // The same versionCode and checksum mean the same release, so the stage, downloaded file
        // and dismissal stay as they are.
        if (current != null && current.versionCode == info.versionCode && current.sha256 == info.sha256) return
        if (stage == Stage.DOWNLOADING) return
        // A new release drops the old APK and gives the settings footer the version name and a
        // start callback.
        offered = info
        downloaded = null
        controls.setAvailableUpdate(info.versionName) { start() }
        show(Stage.OFFERED)
    }

    fun onUiLanguageChanged() {
        copy = androidUpdateCopy(AndroidLanguageOptions(activity))
        // Only a visible notice is redrawn, in its current stage.
        if (notice.visibility == View.VISIBLE) show(stage)
    }

    fun onResume() {
        paused = false
        // This retries an install that was held while paused or while the person visited the
        // settings.
        if (installWaiting) downloaded?.let { install(it) }
    }

    /** Holds any installer launch until onResume. */
    fun onPause() {
        paused = true
    }

    fun dispose() {
        // disposed is set first, so posted download results, start and offerUpdate do nothing
        // afterwards.
        disposed = true
        download?.cancel(true)
        worker.shutdownNow()
        root.removeView(notice)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is ignored.
        try { activity.unregisterReceiver(statusReceiver) } catch (_: IllegalArgumentException) {}
    }

    private fun start() {
        val release = offered ?: return
        if (disposed || stage == Stage.DOWNLOADING) return
        // A verified file from an earlier download is installed directly.
        downloaded?.let { install(it); return }
        show(Stage.DOWNLOADING)
        // The file is named by versionCode under cache/updates, so a retry of the same release
        // overwrites the partial file.
        val target = File(File(activity.cacheDir, "updates"), "update-${release.versionCode}.apk")
        download = worker.submit {
            // Any exception from fetch counts as a failed download.
            val ok = try { fetch(release, target) } catch (error: Exception) {
                Log.w(TAG, "Update download failed", error)
                false
            }
            main.post {
                // The result is dropped after dispose or once a different release object is on
                // offer.
                if (disposed || offered !== release) return@post
                if (ok) {
                    downloaded = target
                    install(target)
                } else {
                    // The partial or unverified file is removed; FAILED keeps Update as the
                    // action, so a tap starts again.
                    target.delete()
                    show(Stage.FAILED)
                }
            }
        }
    }

    private fun cancel() {
        // cancel(true) interrupts the worker thread, which fetch checks between reads.
        download?.cancel(true)
        download = null
        show(Stage.OFFERED)
    }

    /** Downloads the APK and checks its size and SHA-256 against the manifest. */
    private fun fetch(release: AndroidReleaseInfo, target: File): Boolean {
        target.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        val connection = URL(release.apkUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            // Any status other than 200 fails before the file is opened.
            if (connection.responseCode != 200) return false
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // An interrupt from cancel or dispose ends the download as a failure.
                        if (Thread.currentThread().isInterrupted) return false
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // The download stops as soon as the byte count passes the manifest size:
                        // with a 1000-byte manifest, the chunk that reaches 1001 ends it.
                        if (size > release.sizeBytes) return false
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        // This gives lowercase hex, two digits per byte, so it matches the manifest only if the
        // manifest also writes lowercase.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        // A shorter body fails here even if the server closed the stream cleanly.
        return size == release.sizeBytes && hex == release.sha256
    }

    private fun install(apk: File) {
        // The flag is set before the checks, so a paused or disposed return leaves the install
        // pending for onResume.
        installWaiting = true
        if (paused || disposed) return
        // Without install permission, the person is sent to this app's unknown-sources settings,
        // and the flag stays set so onResume retries; if that screen cannot be opened, the flag is
        // cleared and the error is shown.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // The person allows installs in settings first; the install carries on at the next onResume.
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            } catch (error: Exception) {
                installWaiting = false
                show(Stage.INSTALLER_ERROR)
            }
            return
        }
        installWaiting = false
        try {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setSize(apk.length())
            val sessionId = installer.createSession(params)
            // The APK is copied into the session and synced to disk before commit.
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, apk.length()).use { output ->
                    apk.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
                // The session id serves as the request code; the PendingIntent is mutable so the
                // installer can add its status extras, and setPackage keeps the broadcast inside
                // this app.
                val status = PendingIntent.getBroadcast(
                    activity, sessionId, Intent(INSTALL_STATUS).setPackage(activity.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(status.intentSender)
            }
            // The notice returns to the offer while the installer runs; the outcome arrives at
            // statusReceiver.
            show(Stage.OFFERED)
        } catch (error: Exception) {
            Log.w(TAG, "Installer unavailable", error)
            show(Stage.INSTALLER_ERROR)
        }
    }

    private fun show(next: Stage) {
        // With no offer, the notice is only hidden and the stage stays as it was.
        val release = offered ?: return hideNotice()
        stage = next
        message.text = when (next) {
            Stage.OFFERED -> copy.notice.format(release.versionName)
            Stage.DOWNLOADING -> copy.downloading
            Stage.FAILED -> copy.failed
            Stage.INSTALLER_ERROR -> copy.installerError
        }
        hint.text = copy.settingsHint
        hint.visibility = if (next == Stage.OFFERED) View.VISIBLE else View.GONE
        action.text = if (next == Stage.DOWNLOADING) copy.cancel else copy.update
        // The listener reads stage at click time, so one listener serves both Cancel and Update.
        action.setOnClickListener { if (stage == Stage.DOWNLOADING) cancel() else start() }
        // In portrait the notice sits above the 48dp bottom toolbar and its 1dp divider.
        (notice.layoutParams as FrameLayout.LayoutParams).bottomMargin =
            dp(if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 24 + 49 else 24)
        // A dismissal hides only the OFFERED stage, so starting the download from Settings shows
        // the notice again.
        notice.visibility = if (next == Stage.OFFERED && dismissed === release) View.GONE else View.VISIBLE
        notice.bringToFront()
    }

    private fun hideNotice() {
        notice.visibility = View.GONE
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.75 is 38.5, which becomes 39.
     */
    private fun dp(value: Int): Int = Math.round(value * activity.resources.displayMetrics.density)

    private companion object {
        const val TAG = "Y2AppUpdate"
        // The same action string is used by the receiver's filter and the session's status intent.
        const val INSTALL_STATUS = "com.melvenix.android.update.INSTALL_STATUS"
    }
}
