/*
 * Runs a two-step phone change, and a blank change id decides which step runs. The first call
 * posts the new phone and keeps the returned change_id. The next call posts that id with the code
 * and then clears the form.
 */
package com.evvodex.apps

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun phonePanelSubmit(
    store: AppStore,
    working: MutableState<Boolean>,
    change: MutableState<String>,
    phone: MutableState<String>,
    message: MutableState<String>,
    code: MutableState<String>
) {
    working.value = true
    try {
        if (change.value.isBlank()) {
            val response = store.request(
                "profile/phone/start",
                "POST",
                JSONObject().put("phone", phone.value)
            )
            change.value = response.text("change_id")
            message.value = "Yeni telefonunuza kod gönderildi."
        } else {
            store.mutate(
                "profile/phone/confirm",
                "POST",
                JSONObject()
                    .put("change_id", change.value)
                    .put("code", code.value)
            )
            change.value = ""
            code.value = ""
            phone.value = ""
            message.value = "Telefonunuz doğrulanarak güncellendi."
        }
    } catch (e: Exception) {
        // A failure keeps change, phone and code as they were, so the same step can be retried.
        message.value = e.message ?: "İşlem tamamlanamadı."
    } finally {
        // This runs on success and on failure, so working never stays true.
        working.value = false
    }
}
