/*
 * Lists the signed-in user's appointments from store.appointments. statusLabels maps the server's
 * status keys to Turkish labels, and statusLabel falls back to the raw key for any status not in
 * that map. AppointmentsScreen picks one of three states: a sign-in card when not authenticated, a
 * booking prompt when the list is empty, and otherwise a lazy list of AppointmentRow cards.
 * Tapping a card passes that appointment to openDate.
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
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The statuses that an appointment can have, with their labels.
 */
val statusLabels = mapOf(
    "pending" to "Onay bekliyor",
    "confirmed" to "Onaylandı",
    "completed" to "Tamamlandı",
    "cancelled" to "İptal edildi",
)

/**
 * For example, "completed" gives "Tamamlandı", while an unknown "no_show" is shown as "no_show".
 */
fun statusLabel(status: String) = statusLabels[status] ?: status

/**
 * One appointment as a card: service, barber, date, time and status; a tap opens it.
 */
@Composable
fun AppointmentRow(item: JSONObject, open: (JSONObject) -> Unit) =
    Card({ open(item) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(proRadius(20).dp)) {
        // The left column takes the free width, so the status label stays at the card's right
        // edge.
        Row(Modifier.padding(18.dp)) {
            Column(Modifier.weight(1f)) {
                Text(text(item, "service"), fontSize = 18.sp, fontFamily = LocalProHeading.current)
                Text(text(item, "barber"), fontSize = 12.sp)
                Text("${text(item, "date")} · ${text(item, "time")}", fontSize = 12.sp, color = PaperDim)
            }
            // The status is shown as its label and is not read from the item's flags.
            Text(statusLabel(text(item, "status")), fontSize = 11.sp, color = Gold)
        }
    }

@Composable
fun AppointmentsScreen(store: AppStore, openDate: (JSONObject) -> Unit, onBooking: () -> Unit, openLogin: () -> Unit) {
    // Returning the card's Unit ends the composable early, so nothing below reads the store for a
    // guest.
    if (!store.authenticated) return EmptyCard(Icons.Outlined.Lock, "Randevularınız", "Randevularınızı görmek için telefonunuzla giriş yapın.", openLogin, "Giriş yap")
    val items = store.appointments
    // An empty list offers booking through onBooking instead of showing an empty column.
    if (items.isEmpty()) return EmptyCard(Icons.Outlined.CalendarToday, "Henüz randevunuz yok", "Hizmetinizi ve kuaförünüzü seçip ilk randevunuzu alın.", onBooking, "Randevu al")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionTitle("RANDEVULARIM", "${items.size} randevu.") }
        // Rows are keyed by appointment id. LazyColumn needs keys to be unique, so two items with
        // the same id, or two without an id (both 0), would clash.
        items(items, { it.optInt("id") }) { AppointmentRow(it, openDate) }
    }
}
