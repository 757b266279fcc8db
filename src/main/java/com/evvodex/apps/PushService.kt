/*
 * Handles Firebase push tokens and data messages. A new token is always saved locally, but it is
 * posted to the devices endpoint, with the current reminder permission, only when logged in. Any
 * error from that post is swallowed. For a logged-in user, an incoming message may clear queued
 * local reminders, then hands its ids and text to PushSyncWorker as unique work that needs a
 * network connection.
 */
package com.evvodex.apps

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val api = AppApi(this)
        // Saved before the login check, so the token is kept even without a session.
        api.vault.put("fcm_token", token)
        if (!api.loggedIn()) return
        try {
            api.call(
                "devices",
                "POST",
                JSONObject().put("token", token).put("enabled", Reminders.permitted(this))
            )
        } catch (_: Exception) {
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val api = AppApi(this)
        if (!api.loggedIn()) return
        // Only these two event values clear work tagged local_reminder; other events leave
        // reminders queued.
        if (message.data["event"] in listOf("cancelled", "rescheduled")) {
            WorkManager.getInstance(this).cancelAllWorkByTag("local_reminder")
        }
        // A missing or non-numeric inbox id becomes 0, so all such messages share the name
        // push_sync_0.
        val inboxId = message.data["inbox_id"]?.toIntOrNull() ?: 0
        val input = Data.Builder()
            .putInt("appointment", message.data["appointment_id"]?.toIntOrNull() ?: 0)
            .putInt("inbox", inboxId)
            .putString("title", message.data["title"])
            .putString("body", message.data["body"])
            .build()
        // With REPLACE, a later push with the same inbox id, such as two with inbox_id 7 named
        // push_sync_7, replaces the earlier work and keeps the newest input.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "push_sync_$inboxId",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(PushSyncWorker::class.java)
                .setInputData(input)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        )
    }
}
