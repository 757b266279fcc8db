/*
 * Opens an editor for one weekday: invoking it builds an Editor titled with the Turkish day name,
 * fills its fields from the stored hours and passes it to the edit callback. Being a () -> Unit,
 * an instance can serve directly as a click handler. Break and closed-day fields appear only when
 * the store reports the matching feature.
 */
package com.evvodex.apps

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

internal class AvailabilityDayEditor(private val day: Int, private val dayHours: JSONObject, private val hours: MutableState<JSONObject>, private val store: AppStore, private val edit: (Editor) -> Unit) : () -> Unit {
    override fun invoke() {
        // 2026-10-05 is a Monday, so day 1 resolves to Monday's localized name.
        edit(Editor(LocalDate.of(2026, 10, 5).plusDays((day - 1).toLong()).dayOfWeek.getDisplayName(TextStyle.FULL, Locale("tr")), fields = buildList {
            add(InputField("opens", "Açılış", text(dayHours, "opens", "09:00").take(5), "time"))
            add(InputField("closes", "Kapanış", text(dayHours, "closes", "20:00").take(5), "time"))
            if (store.feature("staff_breaks")) {
                // ifBlank shows 12:00 instead of an empty time input when no break is stored.
                add(InputField("break_start", "Mola başlangıcı", text(dayHours, "break_start", "12:00").take(5).ifBlank { "12:00" }, "time"))
                add(InputField("break_end", "Mola bitişi", text(dayHours, "break_end", "13:00").take(5).ifBlank { "13:00" }, "time"))
                // The toggle starts on when break_start is blank, which is why the break inputs
                // above still get default times.
                add(InputField("no_break", "Mola yok", if (text(dayHours, "break_start").isBlank()) "1" else "0", "toggle"))
            }
            if (store.feature("staff_closed_weekday")) add(InputField("closed", "Bu gün çalışmıyorum", if (dayHours.optInt("closed") == 1 || dayHours.optBoolean("closed")) "1" else "0", "toggle"))
        }, save = AvailabilityDaySave(day, dayHours, hours)))
    }
}
