package com.melvenix.android.account

import android.content.Context
import org.json.JSONObject

/** The account's small secrets (tokens, the pending sign-in), each kept as JSON text in a private preferences file. */
class AndroidAccountSecrets(context: Context) {
    private val prefs = context.getSharedPreferences("y2_android_account_secrets", Context.MODE_PRIVATE)

    /** Null when absent or unreadable. */
    fun read(name: String): JSONObject? = prefs.getString(name, null)?.let {
        try { JSONObject(it) } catch (_: Exception) { null }
    }

    fun save(name: String, value: JSONObject) { prefs.edit().putString(name, value.toString()).commit() }

    fun clear(name: String) { prefs.edit().remove(name).commit() }
}
