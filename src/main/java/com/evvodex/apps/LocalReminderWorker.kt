/*
 * Background WorkManager job that decides whether to post one appointment reminder. It re-checks
 * the login, the appointment's status and start time, and the cached preferences before notifying,
 * and returns success on every skip so the job is not rerun.
 */
package com.evvodex.apps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LocalReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) { override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val api=AppApi(applicationContext)
    // A start at or before now is past, so it ends without any network call; a missing start reads
    // as 0 and also ends here.
    if(!api.loggedIn()||inputData.getLong("start",0L)<=System.currentTimeMillis()) return@withContext Result.success()
    try {
        val id=inputData.getInt("appointment",0)
        val appointment = obj(api.call("appointments/$id"),"appointment")
        val start=OffsetDateTime.parse(appointment.text("start")).toInstant().toEpochMilli()
        // A start differing from the scheduled one means the appointment moved, so this job stays
        // silent.
        if(appointment.text("status")!="confirmed"||start!=inputData.getLong("start",0L)) return@withContext Result.success()
        // A blank cache falls back to "{}", so both preference flags then default to true.
        val pref=obj(obj(JSONObject(api.vault["cache"].ifBlank{"{}"}),"actor"),"preferences")
        if(!pref.optBoolean("notifications",true)||!pref.optBoolean("local_reminders",true)) return@withContext Result.success()
        val minutes=inputData.getInt("offset",60)
        // 1500 gives "1 gün" by integer division, 120 gives "2 saat", and 90 gives "90 dakika".
        val label=if(minutes>=1440)"${minutes/1440} gün" else if(minutes%60==0)"${minutes/60} saat" else "$minutes dakika"
        // Notification id is offset from the appointment id to keep reminder notifications separate
        Reminders.notify(applicationContext,id+100000,inputData.getString("brand") ?: "Randevu","Randevunuza $label kaldı.",id)
        Result.success()
    } catch(e:ApiError){ if(e.status==401||e.status==403||e.status==404) Result.success() else Result.retry() } catch(e:Exception){ Result.retry() }
} }
