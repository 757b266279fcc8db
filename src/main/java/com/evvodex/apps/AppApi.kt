/*
 * Sends JSON requests to the salon API and keeps the login tokens and the session cookie in a
 * Vault. call takes a lock shared by every instance and hands the stored access token to raw. On a
 * 401 with code TOKEN_EXPIRED, it posts the refresh token to auth/refresh, saves the new auth
 * object and repeats the request once. raw adds fixed client headers and stores any pendik_session
 * cookie the server sets. It turns non-2xx or unparseable replies into ApiError.
 */
package com.evvodex.apps

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AppApi(val context: Context) {
    val vault = Vault(context)
    /**
     * Read once per instance; raw updates both this copy and the vault.
     */
    private var cookie = vault.get("cookie")

    /**
     * A blank or unparseable stored value gives an empty object, so a missing token reads as "".
     */
    fun auth(): JSONObject = runCatching {
        JSONObject(vault.get("auth").ifBlank { "{}" })
    }.getOrDefault(JSONObject())

    /**
     * Checks only that an access token exists, not whether it has expired.
     */
    fun loggedIn() = auth().text("access_token").isNotBlank()

    fun saveAuth(value: JSONObject) = vault.put("auth", value.toString())

    fun clear() {
        vault.clear()
        cookie = ""
        Reminders.clear(context)
    }

    private fun raw(path: String, method: String, body: JSONObject?, token: String = ""): JSONObject {
        val base = apiBase().trimEnd('/')
        // Outside debug builds a non-https base fails before any connection opens.
        if (!BuildConfig.DEBUG && !base.startsWith("https://")) {
            throw ApiError(400, "HTTPS_REQUIRED", "Güvenli sunucu adresi gerekli.")
        }
        val connection = (URL("$base/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            requestMethod = method
            // A 3xx reply is not followed, so it ends up as a non-2xx ApiError.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Client", "kotlin_customer")
            setRequestProperty("X-App-Version", "5")
            setRequestProperty("X-Salon-ID", "pendik-kuafor")
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
        }
        // Every method except GET sends a body, and a null body is sent as "{}".
        if (method != "GET") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write((body ?: JSONObject()).toString().toByteArray())
            }
        }
        try {
            // Asking for a header sends the request. Cookie attributes after the first ";" are
            // dropped, and only a pendik_session value replaces the stored cookie.
            connection.getHeaderField("Set-Cookie")?.substringBefore(";")?.let {
                if (it.startsWith("pendik_session=")) {
                    cookie = it
                    vault.put("cookie", it)
                }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // An empty or missing body becomes "{}", so an error then carries code "" and the
            // default message.
            val content = stream?.bufferedReader()?.use { it.readText() }.orEmpty().ifEmpty { "{}" }
            // For example, a 502 with an HTML body becomes ApiError(502, "RESPONSE").
            val json = try { JSONObject(content) } catch (_: Exception) {
                throw ApiError(code, "RESPONSE", "Sunucu yanıtı okunamadı.")
            }
            if (code !in 200..299) {
                throw ApiError(code, json.text("code"), json.text("error", "İşlem tamamlanamadı."))
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        synchronized(lock) {
            try {
                raw(path, method, body, auth().text("access_token"))
            } catch (error: ApiError) {
                // The path check keeps a failing refresh call from trying to refresh itself.
                if (error.status != 401 || error.code != "TOKEN_EXPIRED" ||
                    auth().text("refresh_token").isBlank() || path == "auth/refresh"
                ) throw error
                // The refresh goes out without an access token. If the reply has no auth object,
                // an empty one is saved, and the retry sends no token. Errors from the retry
                // propagate.
                val refreshed = raw(
                    "auth/refresh",
                    "POST",
                    JSONObject().put("refresh_token", auth().text("refresh_token"))
                ).obj("auth")
                saveAuth(refreshed)
                raw(path, method, body, refreshed.text("access_token"))
            }
        }

    companion object {
        private val lock = Any()

        /**
         * The salon's API address; the system property salon.api points runs and tests at another one.
         */
        fun apiBase(): String = System.getProperty("salon.api") ?: BuildConfig.API_BASE
    }
}
