/*
 * Manages appointment notifications: the channel, posting notifications, inbox polling, one-off
 * local reminder jobs and push registration. PushSyncWorker calls sync to rebuild reminder jobs
 * from fresh data and observe to notify about unseen inbox entries. observe tracks which inbox ids
 * were already handled in the vault key "notification_seen". firebase sets up the default
 * FirebaseApp from server config, then registers the device token through sendToken on a separate
 * thread.
 */
package com.evvodex.apps

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit

object Reminders {
    /**
     * Called before every post. Re-creating an existing channel id only refreshes its name and
     * description, so the importance and vibration set here apply only when the channel is first
     * made.
     */
    fun channel(context: Context) {
        val manager =
            context.getSystemService(
                Context.NOTIFICATION_SERVICE,
            ) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                    "appointments_v4",
                    "Randevu bildirimleri",
                    NotificationManager.IMPORTANCE_HIGH,
                )
                .apply {
                    description = "Randevu ve hatırlatma güncellemeleri"
                    lockscreenVisibility =
                        NotificationCompat.VISIBILITY_PRIVATE
                    enableVibration(true)
                },
        )
    }

    /**
     * Below Android 13 there is no runtime notification permission, so this is true there without
     * any check.
     */
    fun permitted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * The notification id doubles as the PendingIntent request code, so each id gets its own
     * PendingIntent. FLAG_UPDATE_CURRENT overwrites the "appointment_id" extra on one that already
     * exists for that id.
     */
    fun notify(
        context: Context,
        id: Int,
        title: String,
        body: String,
        appointment: Int = 0,
    ) {
        if (!permitted(context)) return
        channel(context)
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("appointment_id", appointment)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        val pending =
            PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val notification =
            NotificationCompat.Builder(context, "appointments_v4")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(
                    NotificationCompat.VISIBILITY_PRIVATE,
                )
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // Android izni iptal ettiyse randevu akışı yerel bildirim olmadan çalışmaya devam eder.
        }
    }

    /**
     * Cancels every scheduled local reminder, stops inbox polling and removes all notifications
     * this app has posted.
     */
    fun clear(context: Context) {
        WorkManager.getInstance(context)
            .cancelAllWorkByTag("local_reminder")
        WorkManager.getInstance(context).cancelUniqueWork("inbox_poll")
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * Synchronized on the object so concurrent callers cannot interleave the read and write of
     * "notification_seen" and lose ids.
     */
    @Synchronized
    fun observe(
        context: Context,
        data: JSONObject,
        ) {
        val api = AppApi(context)
        if (!api.loggedIn()) return
        val previous = api.vault.get("notification_seen")
        // A blank value marks the first run; unparsable JSON falls back to an empty set.
        val seen = if (previous.isBlank()) {
            mutableSetOf<Int>()
        } else {
            runCatching {
                JSONArray(previous)
            }.getOrDefault(JSONArray()).let { saved ->
                (0 until saved.length()).map { saved.optInt(it) }.toMutableSet()
            }
        }

        val actor = data.obj("actor")
        val preferences = actor.obj("preferences")
        // Without an "events" array the allowed list is empty, so no inbox item passes the event
        // check below.
        val allowed = preferences.optJSONArray("events")?.let { events ->
            (0 until events.length()).map { events.optString(it) }
        } ?: emptyList()

        data.list("inbox").forEach { item ->
            val id = item.optInt("id")
            // İlk çalıştırmada bildirim gösterilmez; her kayıt yalnızca bir kez bildirilir.
            if (
                previous.isNotBlank() &&
                id !in seen &&
                item.isNull("read_at") &&
                preferences.optBoolean("notifications", true) &&
                allowed.contains(item.text("event")) &&
                data.obj("config").obj("features")
                    .optBoolean("notification_push", true)
            ) {
                // Offsetting keeps these ids apart from other notification ids; inbox id 7 becomes
                // 200007.
                notify(
                    context,
                    200_000 + id,
                    data.obj("config").text("business", "Randevu"),
                    "Randevu bilginiz güncellendi. Ayrıntılar için uygulamayı açın.",
                    item.optInt("appointment_id"),
                )
            }
            // Every processed id is recorded, notified or not, so the first run silently seeds the
            // set. Filtered-out items are never reconsidered.
            seen.add(id)
        }

        // Only the 300 largest ids are kept. With 350 stored ids, the 50 smallest are dropped and
        // would count as unseen if they appeared again.
        api.vault.put(
            "notification_seen",
            JSONArray(seen.sorted().takeLast(300))
                .toString(),
        )
    }

    /**
     * Keeps one periodic job named "inbox_poll" running every 15 minutes while a network is
     * connected. UPDATE applies the new request to an existing schedule instead of enqueuing a
     * duplicate.
     */
    fun poll(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "inbox_poll",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<InboxPollWorker>(
                15,
                TimeUnit.MINUTES,
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            ).build(),
        )
    }

    /**
     * All tagged reminders are cancelled before the checks, so turning reminders or notifications
     * off also removes reminders already scheduled. Cancelled or changed appointments never keep
     * stale jobs.
     */
    fun sync(context: Context, data: JSONObject) {
        val work = WorkManager.getInstance(context)
        work.cancelAllWorkByTag("local_reminder")
        val actor = data.obj("actor")
        val preferences = actor.obj("preferences")
        if (
            !preferences.optBoolean("local_reminders", true) ||
            !preferences.optBoolean("notifications", true) ||
            !data.obj("config").obj("features")
                .optBoolean("customer_local_reminders", true)
        )
            return

        data.list("appointments")
            .filter { it.text("status") == "confirmed" }
            .forEach { appointment ->
                val start =
                    try {
                        // A missing or non-ISO offset start time skips just that appointment.
                        OffsetDateTime.parse(
                            appointment.text("start"),
                            ).toInstant().toEpochMilli()
                    } catch (e: Exception) {
                        return@forEach
                    }
                // Each entry is minutes before the start. For a 10:00 start and a 30-minute offset
                // the job fires at 9:30; if it is already 9:40 the delay is negative and nothing
                // is scheduled.
                appointment.ints("reminders").forEach { minutes ->
                    val delay =
                        start - minutes * 60_000L -
                            System.currentTimeMillis()
                    if (delay <= 0L) return@forEach
                    val request = OneTimeWorkRequestBuilder<LocalReminderWorker>()
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .setInputData(
                            workDataOf(
                                "appointment" to appointment.optInt("id"),
                                "start"
                                    to start,
                                "offset" to minutes,
                                "brand"
                                    to data.obj("config")
                                    .text("business"),
                            ),
                        )
                        .addTag("local_reminder")
                        .build()
                    // The unique name combines appointment id and offset, e.g. "reminder_42_60",
                    // so a repeated sync replaces a job instead of adding a second one.
                    work.enqueueUniqueWork(
                        "reminder_${appointment.optInt("id")}_$minutes",
                        ExistingWorkPolicy.REPLACE,
                        request,
                    )
                }
            }
    }

    suspend fun firebase(
        context: Context,
        config: JSONObject,
        api: AppApi,
        ) {
        // The four keys feed FirebaseOptions below; a single blank one stops setup and leaves a
        // status message instead.
        val firebase = config.obj("firebase")
        if (
            !firebase.optBoolean("enabled") ||
            listOf("appId", "apiKey", "projectId", "messagingSenderId")
                .any { firebase.text(it).isBlank() }
        ) {
            api.vault.put(
                "fcm_status",
                "İşletme Firebase ayarları eksik veya kapalı.",
            )
            return
        }
        try {
            // Only the first configuration in a process is used; later config changes do not
            // re-initialize an existing default app.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(
                    context,
                    FirebaseOptions.Builder()
                        .setApplicationId(firebase.text("appId"))
                        .setApiKey(firebase.text("apiKey"))
                        .setProjectId(firebase.text("projectId"))
                        .setGcmSenderId(
                            firebase.text("messagingSenderId"),
                        )
                        .build(),
                )
            }
            // Firebase is still initialized when signed out, but no token is fetched or sent.
            if (!api.loggedIn()) return
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    // Android ağı ana döngüde izin vermez; Firebase çağrı dönüşünü arka iş parçacığında işle.
                    Thread { sendToken(api, token, context) }.start()
                }
                .addOnFailureListener {
                    api.vault.put(
                        "fcm_status",
                        "Firebase cihaz anahtarı alınamadı. Google Play hizmetlerini ve işletme ayarlarını kontrol edin.",
                    )
                }
        } catch (e: Exception) {
            // Catches errors from initialization and from obtaining the messaging instance;
            // listener failures are reported separately above.
            api.vault.put(
                "fcm_status",
                "Firebase başlatılamadı. İşletmenin uygulama kaydını kontrol edin.",
            )
        }
    }

    /**
     * Runs off the main thread because api.call performs network I/O. Token and success status are
     * stored only after the call returns without throwing. "enabled" reports the permission state
     * at registration time.
     */
    private fun sendToken(api: AppApi, token: String, context: Context) {
        try {
            api.call(
                "devices",
                "POST",
                JSONObject()
                    .put("token", token)
                    .put("enabled", permitted(context)),
            )
            api.vault.put("fcm_token", token)
            api.vault.put(
                "fcm_status",
                if (permitted(context)) "Cihaz anlık bildirim için kayıtlı."
                else "Telefon bildirim izni kapalı.",
            )
        } catch (e: Exception) {
            api.vault.put(
                "fcm_status",
                "Cihaz sunucuya kaydedilemedi. Bağlantıyı ve oturumu kontrol edin.",
            )
        }
    }
}
