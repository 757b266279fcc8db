package com.evvodex.apps

import android.content.Context

/**
 * Plain key-value storage in the app's private preferences; a missing key reads as "".
 */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    operator fun get(key: String): String = prefs.getString(key, "") ?: ""

    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun clear() = prefs.edit().clear().apply()
}
