/*
 * Shows one appointment in a modal bottom sheet and offers the actions that the item's
 * can_reschedule and can_cancel flags and store.staff allow. Every change follows one path: a
 * button builds an Editor whose submit lambda calls change. change POSTs to
 * appointments/{id}/{action} through store.mutate, takes the "appointment" object from the reply
 * and passes it to update. Only rescheduling asks the server for something before its editor
 * opens, to prefill the next free slot. Rebooking makes no request and hands rebook a draft that
 * carries the same service and barber ids.
 */
package com.evvodex.apps

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * An appointment's details and the actions its flags allow. Each change goes through an editor,
 * and the fresh appointment from the server is handed to update.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppointmentSheet(
    store: AppStore,
    item: JSONObject,
    dismiss: () -> Unit,
    rebook: (JSONObject) -> Unit,
    edit: (Editor) -> Unit,
    update: (JSONObject) -> Unit,
) = ModalBottomSheet(dismiss, sheetState = rememberModalBottomSheetState(true)) {
    // The scope is tied to the sheet's composition, so a next-slot lookup still running is
    // cancelled when the sheet leaves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The id is read with optInt, so an item without an id builds the path appointments/0.
    val path = "appointments/${item.optInt("id")}"
    // change catches nothing, so a failing mutate throws out to whatever runs the editor's submit
    // lambda, and update is then not called.
    suspend fun change(action: String, body: JSONObject) = update(obj(store.mutate("$path/$action", "POST", body), "appointment"))
    // Scrolling keeps a long history and every action button reachable.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(text(item, "reference"), text(item, "service"))
        Text("${text(item, "barber")} · ${text(item, "date")} ${text(item, "time")}–${text(item, "end_time")}")
        Text(statusLabel(text(item, "status")), color = Gold)
        if (text(item, "notes").isNotBlank()) Text("Not: ${text(item, "notes")}", fontSize = 13.sp)
        // Each history entry is one dim line made of its at and label values.
        list(item, "history").forEach { Text("${text(it, "at")} · ${text(it, "label")}", fontSize = 11.sp, color = PaperDim) }
        HorizontalDivider()
        // optBoolean gives false for a missing flag, so the reschedule button shows only when the
        // server sets can_reschedule to true.
        if (item.optBoolean("can_reschedule")) OutlinedButton(onClick = {
            scope.launch {
                try {
                    // The editor starts on the first free time of the same service and barber.
                    val next = obj(store.request("next?service_id=${item.optInt("service_id")}&barber_id=${item.optInt("barber_id")}"), "next")
                    // The date and time fields start from the server's suggestion. The body the
                    // editor submits goes to the reschedule action.
                    edit(Editor("Randevuyu ertele", "Yeni tarih ve saati seçin.", listOf(InputField("date", "Tarih", text(next, "date"), "date"), InputField("time", "Saat", text(next, "time"), "time")), "Ertele") { change("reschedule", it) })
                } catch (e: Exception) {
                    // A failed lookup only shows a toast with the exception message, and no editor
                    // opens.
                    Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Tarihi değiştir") }
        // Notes can always be edited. The single multiline field starts with the current notes,
        // and its body goes to the note action.
        OutlinedButton({ edit(Editor("Randevu notu", fields = listOf(InputField("notes", "Not", text(item, "notes"), "multiline"))) { change("note", it) }) }, Modifier.fillMaxWidth()) { Text("Not ekle") }
        // Only staff may change the status. The select field's options are statusLabels as
        // key-to-label pairs, starting from the current status.
        if (store.staff) OutlinedButton({
            edit(Editor("Randevu durumu", fields = listOf(InputField("status", "Durum", text(item, "status"), "select", statusLabels.toList()))) { change("status", it) })
        }, Modifier.fillMaxWidth()) { Text("Durumu değiştir") }
        // Rebooking passes a new draft with only the two ids, which BookingSheet uses to preselect
        // its service and barber choices.
        Button({ rebook(JSONObject().put("service_id", item.optInt("service_id")).put("barber_id", item.optInt("barber_id"))) }, Modifier.fillMaxWidth()) { Text("Tekrar randevu al") }
        // The cancel editor has no fields, so it acts as a confirmation step before the cancel
        // action is posted.
        if (item.optBoolean("can_cancel")) TextButton({ edit(Editor("Randevuyu iptal et", "Bu randevu iptal edilecek.", emptyList(), "İptal et") { change("cancel", it) }) }, Modifier.fillMaxWidth()) { Text("Randevuyu iptal et") }
    }
}
