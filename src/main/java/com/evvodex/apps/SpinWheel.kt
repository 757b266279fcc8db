/*
 * Requests a wheel spin and turns the returned prize into a target rotation, a result title and
 * refreshed wheel data. busy is held during the call. A new request key is made only after
 * success, and any failure only sets the message.
 */
package com.evvodex.apps

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject
import kotlin.math.floor

internal suspend fun spinWheel(
    store: AppStore, prizes: List<JSONObject>, step: Float, busy: MutableState<Boolean>,
    request: MutableState<String>, rotation: MutableFloatState, result: MutableState<String>,
    wheel: MutableState<JSONObject>, message: MutableState<String>
) {
    busy.value = true
    try {
        val body = JSONObject().put("request_key", request.value)
        val payload = store.request("wheel/spin", "POST", body)
        val outcome = obj(payload, "result")
        // An unmatched prize_id gives -1, clamped to slice 0. With rotation 100, step 60 and index
        // 2, the result is 4*360+270-150 = 1560.
        val selectedIndex = prizes.indexOfFirst { it.optInt("id") == outcome.optInt("prize_id") }
            .coerceAtLeast(0)
        // Four extra full turns, then stop with the winning slice centred at 270°.
        rotation.value = (floor(rotation.value / 360f) + 4) * 360f + 270f - (selectedIndex + 0.5f) * step
        result.value = text(outcome, "title")
        // Attaches the local prize list to the returned wheel, overwriting any prizes key in the
        // payload.
        wheel.value = obj(payload, "wheel").put("prizes", json(prizes))
        request.value = UUID.randomUUID().toString().replace("-", "")
        message.value = "Sonuç hesabınıza kaydedildi. Kupon ve puanlarınızı sadakat cüzdanından görebilirsiniz."
    } catch (error: Exception) {
        message.value = error.message ?: "Çark çevrilemedi."
    } finally {
        busy.value = false
    }
}
