/*
 * Fetches the sessions document through the store's request and publishes it to the shared state;
 * any exception becomes a long toast showing its message.
 */
package com.evvodex.apps

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadSessions(
    store: AppStore,
    context: Context,
    sessions: MutableState<JSONObject?>
) {
    try {
        // A failure here leaves sessions at its previous value.
        sessions.value = store.request("sessions")
    } catch (error: Exception) {
        Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
    }
}
