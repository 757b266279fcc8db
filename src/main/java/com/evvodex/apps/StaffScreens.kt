/*
 * Staff-side screens for the appointment calendar and for weekly availability, built from the
 * store's appointments and its "schedules" data. StaffCalendar filters the appointments, sorts
 * them and groups them by date into one lazy list. AvailabilityScreen holds the working week in a
 * MutableState keyed by weekday number. AvailabilityDaySave replaces one day of that state at a
 * time from the values of an editor. Closures, by contrast, are created or changed one at a time
 * on the server through availabilityScreenClosure, which posts new ones and puts edited ones to
 * their own path.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The staff's appointments by day; the filtered form leaves out cancelled ones.
 */
@Composable
fun StaffCalendar(store: AppStore, filtered: Boolean, open: (JSONObject) -> Unit) {
    // The sort key is the date text followed by the time text. It is compared as a string, so
    // "09:30" comes before "14:00" only because both are zero-padded to a fixed width. groupBy
    // keeps the sorted order, so days and their rows both come out ascending. Without the filter,
    // cancelled appointments stay in the list.
    val days = store.appointments.filter { !filtered || text(it, "status") != "cancelled" }.sortedBy { text(it, "date") + text(it, "time") }.groupBy { text(it, "date") }
    // The empty card also shows when every appointment was cancelled and the filter removed them
    // all.
    if (days.isEmpty()) return EmptyCard(Icons.Outlined.CalendarMonth, "Takvim boş", "Randevu geldiğinde burada görünür.")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        days.forEach { (day, items) ->
            item { SectionTitle("${items.size} RANDEVU", day) }
            // Every day's rows share one LazyColumn, so appointment ids must be unique across the
            // whole list, not just within a day.
            items(items, { it.optInt("id") }) { AppointmentRow(it, open) }
        }
    }
}

/**
 * The staff's week, saved as a whole, and their closures.
 */
@Composable
fun AvailabilityScreen(store: AppStore, edit: (Editor) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val schedules = obj(store.data, "schedules")
    // The week is held by weekday number until it is saved.
    val hours = remember(schedules.toString()) { mutableStateOf(JSONObject().apply { list(schedules, "hours").forEach { put(it.optInt("weekday").toString(), it) } }) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { SectionTitle("HAFTALIK PLAN", "Çalışma saatleriniz.") }
        // All seven weekdays always get a card, including days for which the server sent no hours
        // row.
        items((1..7).toList()) { day ->
            val dayHours = obj(hours.value, day.toString())
            // Card's first argument is its click handler, so tapping a day opens that day's
            // editor.
            Card(AvailabilityDayEditor(day, dayHours, hours, store, edit), Modifier.fillMaxWidth(), shape = RoundedCornerShape(proRadius(20).dp)) { with(AvailabilityDayContent(day, dayHours)) { invoke() } }
        }
        // The button gets the same hours state that the day editors write into, so it saves every
        // edit made so far.
        item { AvailabilityHoursButton(scope, hours, store, context)(this) }
        item { AvailabilitySectionTitle(store, edit)(this) }
        // Closure rows are keyed by id and read straight from the server data, unlike the week,
        // which is held locally.
        items(list(schedules, "closures"), { it.optInt("id") }) { r ->
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(proRadius(20).dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Shown as date · start–end.
                        Text("${text(r, "date")} · ${text(r, "start")}–${text(r, "end")}", fontSize = 15.sp)
                        Text(text(r, "reason"), fontSize = 12.sp)
                    }
                    TextButton(ClosureEditAction(r, store, edit)) { Text("Düzenle") }
                    TextButton(ClosureRemoveAction(edit, store, r)) { Text("Kaldır") }
                }
            }
        }
    }
}

/**
 * Writes one day's editor values back into the week; the week goes to the server with its save
 * button.
 */
internal class AvailabilityDaySave(private val day: Int, private val dayHours: JSONObject, private val hours: MutableState<JSONObject>) : suspend (JSONObject) -> Unit {
    override suspend fun invoke(values: JSONObject) {
        // Starting from a copy of the day's previous entry keeps the fields that the editor did
        // not send. Setting weekday gives a day that had no row on the server a complete entry.
        val item = JSONObject(dayHours.toString()).put("weekday", day)
        // Only the keys present in values overwrite the copy.
        listOf("opens", "closes", "break_start", "break_end").forEach { if (values.has(it)) item.put(it, text(values, it)) }
        // This runs after the loop, so "no_break" = "1" clears both break times even when the
        // editor also sent them.
        if (text(values, "no_break") == "1") item.put("break_start", "").put("break_end", "")
        // "closed" changes only when the editor sent it, and then only "1" means closed.
        if (values.has("closed")) item.put("closed", text(values, "closed") == "1")
        // A fresh JSONObject is assigned because putting into the same object and assigning the
        // same reference back would not be seen as a change, and nothing would recompose.
        hours.value = JSONObject(hours.value.toString()).put(day.toString(), item)
    }
}

/**
 * Opens the closure editor, new or for the given closure, and saves it on the server.
 */
fun availabilityScreenClosure(store: AppStore, edit: (Editor) -> Unit, closure: JSONObject? = null) {
    // A new closure reads from an empty object, so every field below falls back to its default.
    val r = closure ?: JSONObject()
    // A new closure defaults to today from 09:00 to 20:00 with an empty reason and is sent as a
    // POST to "closures". An edited one is sent as a PUT to "closures/<id>".
    edit(Editor(if (closure == null) "Kapanış ekle" else "Kapanışı düzenle", fields = listOf(
        InputField("date", "Tarih", text(r, "date", store.today().toString()), "date"),
        InputField("start", "Başlangıç", text(r, "start", "09:00"), "time"),
        InputField("end", "Bitiş", text(r, "end", "20:00"), "time"),
        InputField("reason", "Açıklama", text(r, "reason")),
    )) { if (closure == null) store.mutate("closures", "POST", it) else store.mutate("closures/${closure.optInt("id")}", "PUT", it) })
}
