/*
 * Collects a new booking in a modal bottom sheet and posts it to appointments. Service and barber
 * start from the draft's ids when they are positive, and every other field is local state
 * remembered across recompositions. A LaunchedEffect reloads the free slots whenever service,
 * barber or date changes. The first-free-time button asks the next endpoint and fills date and
 * time directly. Confirm is enabled only once all four choices are set. On success the server's
 * reply goes to done; on failure its message is shown in the sheet.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A new appointment: service, barber, date, one of the free times the server gives, and notes.
 * The draft's ids preselect a service or a barber; 0 means none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingSheet(store: AppStore, draft: JSONObject, dismiss: () -> Unit, done: (JSONObject) -> Unit) = ModalBottomSheet(dismiss, sheetState = rememberModalBottomSheetState(true)) {
    val scope = rememberCoroutineScope()
    // A draft service_id of 5 becomes "5", while 0, a negative value or a missing key becomes "",
    // which means nothing is chosen.
    var service by remember { mutableStateOf(draft.optInt("service_id").takeIf { it > 0 }?.toString().orEmpty()) }
    var barber by remember { mutableStateOf(draft.optInt("barber_id").takeIf { it > 0 }?.toString().orEmpty()) }
    var date by remember { mutableStateOf("") }
    var time by remember { mutableStateOf("") }
    var slots by remember { mutableStateOf(listOf<String>()) }
    var notes by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The query is rebuilt on every composition from the current strings. A blank choice gives for
    // example "service_id=&barber_id=3", which is never sent because the button using it is
    // disabled until both are set.
    val query = "service_id=$service&barber_id=$barber"
    // The free times follow the chosen service, barber and date.
    LaunchedEffect(service, barber, date) {
        // Clearing first means a slot list for an earlier choice never stays on screen.
        // LaunchedEffect also cancels the previous load when a key changes.
        slots = emptyList()
        // No request is made until service, barber and date are all set.
        if (service.isNotBlank() && barber.isNotBlank() && date.isNotBlank()) try {
            // A missing slots array gives an empty list, and each entry is read as a string with
            // optString.
            slots = store.request("slots?$query&date=$date").optJSONArray("slots")?.let { a -> (0 until a.length()).map(a::optString) } ?: emptyList()
            // The effect never clears message. It is cleared by picking a date or by pressing
            // either button.
            if (slots.isEmpty()) message = "Bu gün için boş saat yok."
        } catch (e: Exception) {
            message = e.message ?: "Saatler alınamadı."
        }
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionTitle("YENİ RANDEVU", "Zamanınızı planlayın.")
        // Picking another service or barber clears the time, since the chosen time belonged to the
        // old slot list.
        Choice("Hizmet", service, store.services.map { it.optInt("id").toString() to "${text(it, "title")} · ${it.optInt("duration")} dk" }) { service = it; time = "" }
        Choice("Kuaför", barber, store.barbers.map { it.optInt("id").toString() to text(it, "name") }) { barber = it; time = "" }
        // Offers 14 days, today through today plus 13. Each chip's value is the date's toString,
        // and its label is formatted as "d MMM EEE" in the Turkish locale.
        Choice("Tarih", date, (0L..13L).map { store.today().plusDays(it) }.map { it.toString() to it.format(DateTimeFormatter.ofPattern("d MMM EEE", Locale("tr"))) }) { date = it; time = ""; message = "" }
        OutlinedButton(onClick = {
            scope.launch {
                message = ""
                try {
                    val next = obj(store.request("next?$query"), "next")
                    // A blank date in the reply means nothing is free soon. Setting date restarts
                    // the effect, which reloads the slots; the effect does not touch time, so the
                    // suggested time stays chosen.
                    if (text(next, "date").isBlank()) message = "Yakında boş saat yok." else { date = text(next, "date"); time = text(next, "time") }
                } catch (e: Exception) {
                    message = e.message ?: "Saatler alınamadı."
                }
            }
        }, enabled = service.isNotBlank() && barber.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("İlk boş saati bul") }
        // Time chips appear only after slots arrive. A time set by the next lookup stays selected
        // in the meantime.
        if (slots.isNotEmpty()) Choice("Saat", time, slots.map { it to it }) { time = it }
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Not (isteğe bağlı)") }, maxLines = 4)
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = {
            scope.launch {
                // busy disables the confirm button while the request runs, which prevents a second
                // post from a double tap.
                busy = true; message = ""
                try {
                    // toInt relies on service and barber holding the numeric ids set by the chips
                    // or the draft; the enabled check guarantees only that they are non-blank.
                    done(store.mutate("appointments", "POST", JSONObject().put("service_id", service.toInt()).put("barber_id", barber.toInt()).put("date", date).put("time", time).put("notes", notes)))
                } catch (e: Exception) {
                    message = e.message ?: "Randevu oluşturulamadı."
                }
                // busy is reset after both success and failure. Closing the sheet after success is
                // left to done.
                busy = false
            }
        }, enabled = !busy && service.isNotBlank() && barber.isNotBlank() && date.isNotBlank() && time.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Randevuyu onayla") }
    }
}
