/*
 * Refreshes the signed-in session's bootstrap data in the background and keeps it in the vault
 * under "cache". It then reschedules local appointment reminders from that data. It passes the
 * data to Reminders.observe only when a positive "inbox" id is given and that entry is present.
 * Responses of 401, 403 and 404 end the work, and any other failure asks WorkManager to retry.
 */
package com.evvodex.apps

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PushSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    /**
     * The channel is created first so the foreground notification posted on "appointments_v4" has
     * a channel to appear in.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        Reminders.channel(applicationContext)
        return ForegroundInfo(
            91001,
            NotificationCompat.Builder(
                applicationContext,
                "appointments_v4",
            )
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Randevu bilgileri eşitleniyor")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build(),
        )
    }

    override suspend fun doWork(): Result = withContext(
        Dispatchers.IO,
    ) {
        val api = AppApi(applicationContext)
        // A signed-out session counts as success, so WorkManager neither retries nor reschedules
        // it.
        if (!api.loggedIn()) return@withContext Result.success()
        try {
            val data = api.call("bootstrap")
            api.vault.put("cache", data.toString())
            Reminders.sync(applicationContext, data)
            val inbox = inputData.getInt("inbox", 0)
            val actor = data.obj("actor")
            val preferences = actor.obj("preferences")
            val config = data.obj("config")

            // "enabled" defaults to false while both feature and preference flags default to true.
            // A missing "inbox" input reads as 0 and skips notifying, as does an id absent from
            // the fetched inbox list.
            if (
                inbox > 0 &&
                config.optBoolean("enabled") &&
                config.obj("features").optBoolean("notification_push", true) &&
                preferences.optBoolean("notifications", true) &&
                data.list("inbox").any { it.optInt("id") == inbox }
            ) {
                Reminders.observe(applicationContext, data)
            }
            Result.success()
        } catch (exception: ApiError) {
            // 401, 403 ve 404 yanıtlarında iş yeniden denenmez.
            if (exception.status in listOf(401, 403, 404)) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (exception: Exception) {
            Result.retry()
        }
    }
}
