/*
 * Saves the whole week by copying each of the seven days from the hours state, trimming its four
 * time keys to HH:MM, and sending the result as a PUT to schedules under hours. Success is
 * reported with a short toast, and any exception with a long toast instead of propagating.
 */
package com.evvodex.apps

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SaveAvailabilityHours(private val hours: MutableState<JSONObject>, private val store: AppStore, private val context: Context) {
    suspend operator fun invoke() {
        try {
            val normalized = JSONObject()
            for (day in 1..7) {
                // Parsing the string form yields a separate object, so the trimming below leaves
                // the state in hours unchanged.
                val item = JSONObject(obj(hours.value, day.toString()).toString())
                listOf("opens", "closes", "break_start", "break_end").forEach { key -> item.put(key, text(item, key).take(5)) }
                normalized.put(day.toString(), item)
            }
            store.mutate("schedules", "PUT", JSONObject().put("hours", normalized))
            Toast.makeText(context, "Haftalık plan kaydedildi.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
