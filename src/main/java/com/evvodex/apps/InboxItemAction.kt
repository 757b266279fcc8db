/*
 * Click handler for one inbox row that runs its network calls in the given coroutine scope, so it
 * can be passed wherever a no-argument callback is expected.
 */
package com.evvodex.apps

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Marks the notification as read, then opens its appointment if it has one.
internal class InboxItemAction(
    private val scope: CoroutineScope,
    private val store: AppStore,
    private val notification: JSONObject,
    private val open: (JSONObject) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // The read call runs only while the store reports this feature on, and optInt
                // sends 0 when id is missing.
                if (store.feature("notification_read")) store.mutate("inbox/read", "POST", JSONObject().put("id", notification.optInt("id")))
                // A missing or non-positive appointment_id skips the fetch.
                if (notification.optInt("appointment_id") > 0) open(store.request("appointments/${notification.optInt("appointment_id")}").obj("appointment"))
            } catch (e: Exception) {
                // A failure in either step ends the sequence and shows the exception message.
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
