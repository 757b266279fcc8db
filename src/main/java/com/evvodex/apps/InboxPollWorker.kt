/*
 * WorkManager job that runs only for a logged-in user and fetches bootstrap on the IO dispatcher.
 * It stores the reply in the vault under "cache". It then hands the reply to Reminders.observe
 * only when config.enabled is true and config.maintenance is false.
 */
package com.evvodex.apps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InboxPollWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val api = AppApi(applicationContext)
        if (!api.loggedIn()) return@withContext Result.success()
        try {
            val fresh = api.call("bootstrap")
            api.vault.put("cache", fresh.toString())
            if (fresh.obj("config").optBoolean("enabled") &&
                !fresh.obj("config").optBoolean("maintenance")
            ) {
                Reminders.observe(applicationContext, fresh)
            }
            Result.success()
        } catch (error: ApiError) {
            // A 401 or 403 ends the run as success instead of retrying; other failures retry.
            if (error.status in listOf(401, 403)) Result.success() else Result.retry()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
