/*
 * Submits a points redemption and writes the outcome into the given Compose state. busy is set for
 * the duration of the call. On success the wallet is replaced, the points field clears and a fresh
 * request key is made. On failure only the message changes.
 */
package com.evvodex.apps

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

internal suspend fun redeemReward(
    store: AppStore, busy: MutableState<Boolean>, points: MutableState<String>, request: MutableState<String>,
    wallet: MutableState<JSONObject>, message: MutableState<String>
) {
    busy.value = true
    try {
        val body = JSONObject()
            .put("points", points.value.toInt())
            .put("request_key", request.value)
        val payload = store.request("rewards/redeem", "POST", body)
        wallet.value = obj(payload, "wallet")
        message.value = "İndirim kuponunuz hazır."
        points.value = ""
        // The key changes only after success, so retrying a failed request resends the same key.
        request.value = UUID.randomUUID().toString().replace("-", "")
    } catch (error: Exception) {
        message.value = error.message ?: "İşlem tamamlanamadı."
    } finally {
        busy.value = false
    }
}
