package com.melvenix.android.account

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * The installation's anonymous AI identity: a token that carries the free AI allowance until the
 * person signs in, and the latest release manifest that comes with it.
 */
class AndroidAiIdentity(context: Context, private val secrets: AndroidAccountSecrets) {
    /**
     * Gets the anonymous token, or renews it once expired, and keeps it. Returns the latest release
     * manifest of the same reply, or null. Throws on a network failure.
     */
    fun initialize(): JSONObject? {
        val kept = secrets.read(IDENTITY)
        val installationId = kept?.optString("installationId")?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        val data = request("/identity", JSONObject().put("installationId", installationId), anonymousToken())
        secrets.save(
            IDENTITY,
            JSONObject()
                .put("installationId", installationId)
                .put("token", data.getString("token"))
                .put("expiresAt", data.getString("expiresAt")),
        )
        return data.optJSONObject("release")
    }

    /** The kept anonymous token while unexpired, else null. */
    fun anonymousToken(): String? {
        val kept = secrets.read(IDENTITY) ?: return null
        val expires = try { Instant.parse(kept.getString("expiresAt")).toEpochMilli() } catch (_: Exception) { 0L }
        return kept.optString("token").takeIf { it.isNotBlank() && expires > System.currentTimeMillis() }
    }

    /** Moves this installation's anonymous allowance to the signed-in account, once per session. */
    fun linkAccount(accessToken: String, sessionId: String) {
        if (secrets.read(LINKED)?.optString("sessionId") == sessionId) return
        val installationId = secrets.read(IDENTITY)?.optString("installationId").orEmpty()
        request(
            "/identity/link",
            JSONObject().put("installationId", installationId).put("anonymousToken", anonymousToken() ?: JSONObject.NULL),
            accessToken,
        )
        secrets.save(LINKED, JSONObject().put("sessionId", sessionId))
    }

    /** Returns the data of a 200 {success, data} reply; throws otherwise. */
    private fun request(path: String, body: JSONObject, bearer: String?): JSONObject {
        val connection = URL(API + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8_000; connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val envelope = try { JSONObject(stream?.bufferedReader()?.use { it.readText() }.orEmpty()) } catch (_: Exception) { JSONObject() }
            val data = envelope.optJSONObject("data")
            if (status != 200 || !envelope.optBoolean("success") || data == null) {
                throw IllegalStateException("AI identity $path failed status=$status code=${envelope.optString("code")}")
            }
            return data
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val API = "https://api.sample-vendor.example/api/android/ai"
        const val IDENTITY = "aiIdentity"
        const val LINKED = "linked"
    }
}
