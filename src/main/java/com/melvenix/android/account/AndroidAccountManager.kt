/*
 * Keeps the app's sign-in, plan and email state in step with a remote auth API, and pairs the
 * device through a browser pricing page using a PKCE-style verifier and challenge. Every network
 * and secret-store step runs on one single-thread executor, so writes to the plan, signedIn and
 * email fields happen only there, and results reach the UI through callbacks posted to the main
 * looper. openPricing stores a pending attempt, resume polls it and exchanges it for tokens, and
 * synchronize refreshes and checks the session. The bearer getters block their caller for up to 22
 * seconds while the worker produces a token.
 */
package com.melvenix.android.account

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Account and entitlement state for the Android app. */
class AndroidAccountManager(
    context: Context,
    private val onAccountState: (String, Boolean, String) -> Unit,
    private val openWebsite: (String) -> Unit,
    private val onLatestRelease: (JSONObject) -> Unit,
) {
    /**
     * Status is always kept; data is set only when the response envelope reports success, so
     * callers branch on the status code.
     */
    private data class Result(val status: Int, val data: JSONObject?)
    /**
     * The single thread serializes pairing, refresh, logout and bearer lookups, so no two of them
     * ever interleave on the stored secrets.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val secrets = AndroidAccountSecrets(context.applicationContext)
    private val aiIdentity = AndroidAiIdentity(context.applicationContext, secrets)
    private val random = SecureRandom()
    /**
     * These defaults ("Free", false, empty) are what every sign-out path resets the fields to.
     */
    private var plan = "Free"
    private var signedIn = false
    private var email = ""

    init {
        // Runs at once, then 5 minutes after each run finishes, because the delay is fixed rather
        // than a fixed rate.
        worker.scheduleWithFixedDelay(
            { refreshIdentityAndRelease() },
            0,
            5,
            java.util.concurrent.TimeUnit.MINUTES,
        )
    }

    /**
     * Exceptions are caught here because a periodic task that throws stops all of its later runs.
     */
    private fun refreshIdentityAndRelease() = try {
        aiIdentity.initialize()?.let { release -> main.post { onLatestRelease(release) } }
    } catch (error: Exception) {
        Log.w(TAG, "Anonymous identity initialization deferred", error)
    }

    fun resume() {
        worker.execute {
            try {
                val pending = secrets.read("pending")
                if (pending != null) {
                    val status = request(
                        "GET",
                        "/status/${pending.getString("attemptId")}",
                        null,
                        pending.getString("pollSecret"),
                    )
                    // Only an approved attempt goes on to the exchange; any other 200 status keeps
                    // the pending record for a later resume.
                    if (status.status == 200 && status.data?.optString("status") == "approved") {
                        val exchange = request(
                            "POST",
                            "/exchange",
                            JSONObject()
                                .put("attemptId", pending.getString("attemptId"))
                                .put("codeVerifier", pending.getString("codeVerifier")),
                            pending.getString("pollSecret"),
                        )
                        if (exchange.status == 200 && exchange.data != null) {
                            secrets.save("token", exchange.data)
                            secrets.clear("pending")
                            // The fields are reset before synchronize so the new token, not stale
                            // state, decides what gets published.
                            signedIn = false
                            plan = "Free"
                            email = ""
                            synchronize()
                            return@execute
                        }
                        // A 4xx exchange means the attempt is dead and is dropped; a 5xx keeps it
                        // so the next resume can retry.
                        if (exchange.status in 400..499) {
                            secrets.clear("pending")
                            Log.w(TAG, "Android account link was rejected or expired")
                        }
                        synchronize()
                        return@execute
                    }
                    // 401 or 410 end the attempt; other statuses leave it pending.
                    if (status.status == 410 || status.status == 401) secrets.clear("pending")
                }
                synchronize()
            } catch (error: Exception) {
                Log.w(TAG, "Account session check deferred (offline or interrupted)", error)
                // Republishes the last known state so the UI still gets a callback when offline.
                publish()
            }
        }
    }

    fun openPricing(pricingUrl: String) {
        worker.execute {
            var target = pricingUrl
            Log.i(TAG, "Pricing pairing started")
            // Any earlier unfinished pairing is abandoned, so only one attempt is stored at a
            // time.
            secrets.clear("pending")
            try {
                // 32 random bytes encode to a 43-character base64url verifier with no padding.
                val verifierBytes = ByteArray(32)
                random.nextBytes(verifierBytes)
                val verifier = Base64.encodeToString(
                    verifierBytes,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                )
                // The challenge is base64url(SHA-256(verifier)); only the challenge goes to the
                // server, and the verifier stays local until /exchange.
                val challenge = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                )
                val result = request("POST", "/start", JSONObject().put("codeChallenge", challenge))
                val data = result.data
                if (result.status == 200 && data != null) {
                    val pending = JSONObject()
                        .put("attemptId", data.getString("attemptId"))
                        .put("pollSecret", data.getString("pollSecret"))
                        .put("codeVerifier", verifier)
                    secrets.save("pending", pending)
                    // The attempt id in the URL lets the web page tie the browser login to this
                    // stored attempt.
                    target += "?androidAuthAttempt=${data.getString("attemptId")}"
                    Log.i(TAG, "Pricing pairing saved")
                } else {
                    Log.w(TAG, "Pricing pairing unavailable status=${result.status} hasData=${data != null}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Account pairing unavailable; opening pricing without it", e)
            }
            Log.i(TAG, "Posting pricing launch paired=${target != pricingUrl}")
            // The website opens whether or not pairing succeeded.
            main.post { openWebsite(target) }
        }
    }

    fun logout() {
        worker.execute {
            // The token is read before it is cleared so it can still be used to revoke the session
            // remotely.
            val token = secrets.read("token")
            secrets.clear("token")
            secrets.clear("pending")
            secrets.clear("linked")
            signedIn = false; plan = "Free"; email = ""
            // Local state is cleared and published before the network call, so logout shows at
            // once even offline.
            publish()
            if (token != null) try {
                request("POST", "/revoke", JSONObject().put("refreshToken", token.getString("pluginRefreshToken")), token.getString("pluginAccessToken"))
            } catch (error: Exception) {
                Log.w(TAG, "Remote revocation unavailable; local session removed", error)
            }
        }
    }

    private fun synchronize() {
        var token = secrets.read("token")
        if (token == null) {
            signedIn = false; plan = "Free"; email = ""; publish(); return
        }
        // A missing or unparsable expiry becomes 0, which forces a refresh.
        val expiresAt = try { Instant.parse(token.getString("pluginAccessTokenExpiresAt")).toEpochMilli() } catch (error: Exception) { 0L }
        // Refreshes when less than 5 minutes remain; for example, an expiry 4 minutes ahead gives
        // 240000 < 300000, so it refreshes.
        if (expiresAt < System.currentTimeMillis() + REFRESH_SKEW_MS) {
            val refresh = request("POST", "/refresh", JSONObject().put("refreshToken", token.getString("pluginRefreshToken")))
            if (refresh.status == 200 && refresh.data != null) { token = refresh.data; secrets.save("token", token) }
            else if (refresh.status == 401) { secrets.clear("token"); signedIn = false; plan = "Free"; email = ""; publish(); return }
            else if (expiresAt < System.currentTimeMillis()) { publish(); return }
        }
        val session = request("GET", "/session", null, token.getString("pluginAccessToken"))
        // Only 401 and 403 sign the user out; other failures keep the fields as they were and
        // republish them.
        if (session.status == 401 || session.status == 403) {
            secrets.clear("token"); signedIn = false; plan = "Free"; email = ""
        } else if (session.status == 200) {
            signedIn = true
            // A missing or blank plan name shows as "Free".
            plan = session.data?.optString("planName")?.takeIf { it.isNotBlank() } ?: "Free"
            email = session.data?.optString("email").orEmpty()
            try {
                val linkedToken = token.getString("pluginAccessToken")
                val linkedSession = token.optString("pluginSessionId")
                // A failure to link the anonymous AI identity is logged and does not undo the
                // sign-in.
                aiIdentity.linkAccount(linkedToken, linkedSession)
            } catch (error: Exception) {
                Log.w(TAG, "Anonymous quota link deferred; account remains active", error)
            }
        }
        publish()
    }

    /** Returns the account bearer while it is still valid, otherwise the anonymous AI identity token. */
    fun aiBearer(): String? = try {
        // Calling this from a task on the worker itself would wait the full 22 seconds, because
        // the single thread is already busy.
        worker.submit<String?> {
            secrets.read("token")?.let { account ->
                var current: JSONObject? = account
                val expires = try { Instant.parse(account.getString("pluginAccessTokenExpiresAt")).toEpochMilli() } catch (_: Exception) { 0L }
                // synchronize may save a refreshed token or clear it, so the token is read again
                // afterwards.
                if (expires <= System.currentTimeMillis() + REFRESH_SKEW_MS) {
                    try { synchronize() } catch (_: Exception) {}
                    current = secrets.read("token")
                }
                current?.let { refreshed ->
                    val refreshedExpires = try { Instant.parse(refreshed.getString("pluginAccessTokenExpiresAt")).toEpochMilli() } catch (_: Exception) { 0L }
                    // The account token is used only with more than 10 seconds left; otherwise
                    // this falls back to the anonymous identity.
                    if (refreshedExpires > System.currentTimeMillis() + 10_000L) {
                        return@submit refreshed.getString("pluginAccessToken")
                    }
                }
            }
            // If no anonymous token exists yet, it tries initialize once and reads again,
            // discarding any release info it returns.
            aiIdentity.anonymousToken()
                ?: try { aiIdentity.initialize() } catch (_: Exception) {}.let { aiIdentity.anonymousToken() }
        }.get(22, TimeUnit.SECONDS)
    } catch (e: Exception) {
        Log.w(TAG, "Android AI identity not yet available", e)
        null
    }

    // Captures the current state before handing it to the main thread.
    private fun publish() {
        // Copying on the worker gives the main thread a matching plan, sign-in and email, even if
        // later tasks change the fields.
        val currentPlan = plan
        val currentSignedIn = signedIn
        val currentEmail = email
        main.post { onAccountState(currentPlan, currentSignedIn, currentEmail) }
    }

    private fun request(method: String, path: String, body: JSONObject? = null, bearer: String? = null): Result {
        val connection = URL(API + path).openConnection() as HttpURLConnection
        val started = SystemClock.elapsedRealtime()
        // Status paths collapse to "/status" so attempt ids never reach the logs.
        val endpoint = if (path.startsWith("/status/")) "/status" else path
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000; connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Non-2xx responses read the error stream, which may be null and is then read as an
            // empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not JSON becomes an empty envelope, so data ends up null.
            val envelope = try { JSONObject(raw) } catch (error: Exception) { JSONObject() }
            val elapsed = SystemClock.elapsedRealtime() - started
            Log.i(TAG, "Account HTTP method=$method endpoint=$endpoint status=$status success=${envelope.optBoolean("success")} elapsedMs=$elapsed")
            return Result(status, if (envelope.optBoolean("success")) envelope.optJSONObject("data") else null)
        } catch (error: Exception) {
            val elapsed = SystemClock.elapsedRealtime() - started
            Log.w(TAG, "Account HTTP failed method=$method endpoint=$endpoint elapsedMs=$elapsed", error)
            // Rethrown after logging so each caller's own catch decides how to recover.
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /** Returns the connected-account bearer, refreshing it when near expiry, or null. */
    fun accountBearer(): String? = try {
        worker.submit<String?> {
            // With no stored token it returns null without any network call.
            var account = secrets.read("token") ?: return@submit null
            var expires = try { Instant.parse(account.getString("pluginAccessTokenExpiresAt")).toEpochMilli() } catch (_: Exception) { 0L }
            if (expires <= System.currentTimeMillis() + REFRESH_SKEW_MS) {
                try { synchronize() } catch (_: Exception) {}
                account = secrets.read("token") ?: return@submit null
                expires = try { Instant.parse(account.getString("pluginAccessTokenExpiresAt")).toEpochMilli() } catch (_: Exception) { 0L }
            }
            if (expires > System.currentTimeMillis() + 10_000L) {
                // Unlike aiBearer, it has no anonymous fallback; a blank token also gives null.
                account.optString("pluginAccessToken").takeIf { it.isNotBlank() }
            } else null
        }.get(22, TimeUnit.SECONDS)
    } catch (_: Exception) { null }
    /**
     * Interrupts any running task and drops queued ones, including the periodic refresh; callbacks
     * already posted to the main thread may still run.
     */
    fun dispose() { worker.shutdownNow() }
    /**
     * REFRESH_SKEW_MS is 300000 ms, the 5-minute early-refresh window shared by synchronize and
     * both bearer getters.
     */
    companion object { private const val TAG = "Y2AndroidAccount"; private const val API = "https://api.app.example/api/android/auth"; private const val REFRESH_SKEW_MS = 5 * 60 * 1000L }
}
