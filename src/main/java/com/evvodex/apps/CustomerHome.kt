/*
 * The customer's home tab, built as one lazy list from store state. SignatureWelcome comes first.
 * Signed-in users then see up to three pending or confirmed appointments with a link to all of
 * them. Everyone sees the services, each row opening the catalogue, and guests also get a sign-in
 * card. A last row asks the caller through setExtra to show the locations. The screen holds no
 * state of its own and is rebuilt from store on each recomposition.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The customers' first tab: the welcome card, the next appointments and the salon's services.
 */
@Composable
fun CustomerHome(
    store: AppStore,
    onBooking: () -> Unit,
    openDate: (JSONObject) -> Unit,
    openCatalog: () -> Unit,
    openAppointments: () -> Unit,
    openLogin: () -> Unit,
    setExtra: (String) -> Unit,
) = LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    item { SignatureWelcome(store, onBooking) }
    if (store.authenticated) {
        // Only pending and confirmed count as upcoming. take(3) keeps the first three in store
        // order, so five matching appointments show the first three.
        val next = store.appointments.filter { text(it, "status") in listOf("pending", "confirmed") }.take(3)
        item { SectionTitle("YAKLAŞAN", "Sıradaki randevularınız.", "Tümü", openAppointments) }
        // The placeholder text is added as its own item while the items call below adds nothing.
        if (next.isEmpty()) item { Text("Yaklaşan randevunuz yok.", fontSize = 13.sp) }
        // The "appointment_" prefix keeps these keys apart from the "service_" keys further down.
        items(next, { "appointment_" + it.optInt("id") }) { AppointmentRow(it, openDate) }
    }
    item { SectionTitle("HİZMETLER", "${store.services.size} aktif hizmet.", "Katalog", openCatalog) }
    items(store.services, { "service_" + it.optInt("id") }) {
        // Every service row opens the whole catalogue; the tapped service is not passed on.
        SettingRow(Icons.Outlined.ContentCut, text(it, "title"), "${it.optInt("duration")} dk · ${text(it, "price")} TL", openCatalog)
    }
    if (!store.authenticated) item { EmptyCard(Icons.Outlined.Lock, "Hoş geldiniz", "Randevularınızı yönetmek için telefonunuzla giriş yapın.", openLogin, "Giriş yap") }
    // The key "locations" is handed to setExtra, and the caller decides what that shows.
    item { SettingRow(Icons.Outlined.LocationOn, "Salon konumları", "Adres, çalışma saatleri ve yol tarifi") { setExtra("locations") } }
}
