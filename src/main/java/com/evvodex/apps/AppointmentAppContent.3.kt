package com.evvodex.apps

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.CalendarContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppointmentApp(store: AppStore) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Only the tab index survives configuration changes. Open sheets, dialogs and drafts held with
    // remember are reset when the activity is recreated.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val booking = remember { mutableStateOf<JSONObject?>(null) }
    val editor = remember { mutableStateOf<Editor?>(null) }
    val pro = remember { mutableStateOf("") }
    val login = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf<JSONObject?>(null) }
    val sessions = remember { mutableStateOf<JSONObject?>(null) }
    // The permission result is ignored. The request is only a prompt, and nothing here depends on
    // whether it is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Runs once when this composable enters composition. The refresh button passes true instead.
    LaunchedEffect(Unit) { store.load(false) }
    AppTheme {
        // The first matching rule wins. "enabled" blocks only when the key is present and false,
        // so a config without it never blocks. A "min_version" above 5 blocks, and the default of
        // 1 never does.
        val blocked = when {
            store.config.has("enabled") && !store.config.optBoolean("enabled") -> "Uygulama erişimi kapalı."
            store.config.optBoolean("maintenance") -> store.config.text("maintenance_text")
            store.config.optInt("min_version", 1) > 5 -> "Devam etmek için uygulamayı güncelleyin."
            else -> ""
        }

        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                TopAppBar(
                    title = { Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (store.staff) "AI Patron Paneli" else "Salonum", fontWeight = FontWeight.SemiBold)
                        Text(" ${store.businessName}", color = PaperDim, fontWeight = FontWeight.Black)
                    } },
                    actions = {
                        val staffFeed = store.staff && store.can("operations.view")
                        IconButton(onClick = { tab.intValue = if (staffFeed) 4 else 3 }) { Icon(Icons.Outlined.Notifications, null) }
                        IconButton(onClick = { scope.launch { store.load(true) } }) {
                            Icon(Icons.Outlined.Refresh, null)
                        }
                    },
                )
            },
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // Staff tab indices are fixed. A tab hidden for lack of a permission leaves a
                    // gap rather than shifting the tabs after it.
                    if (store.staff) {
                        navItem(0, tab, Icons.Outlined.Home, "Ana Sayfa")
                        navItem(1, tab, Icons.Outlined.CalendarMonth, "Randevular")
                        if (store.can("customers.view")) navItem(2, tab, Icons.Outlined.People, "Müşteriler")
                        if (store.can("operations.view")) navItem(3, tab, Icons.Outlined.AccountBalance, "Operasyon")
                        navItem(4, tab, Icons.Outlined.Notifications, "Bildirimler")
                        if (store.can("barbers.view")) navItem(5, tab, Icons.Outlined.ContentCut, "Berberler")
                        if (store.can("services.view")) navItem(6, tab, Icons.AutoMirrored.Outlined.ReceiptLong, "Hizmetler")
                        if (store.can("branches.view")) navItem(7, tab, Icons.Outlined.Storefront, "Şubeler")
                        if (store.can("settings.view")) navItem(8, tab, Icons.Outlined.Settings, "Ayarlar")
                    } else {
                        navItem(0, tab, Icons.Outlined.Home, "Başlangıç")
                        navItem(1, tab, Icons.Outlined.ContentCut, "Hizmetler")
                        navItem(2, tab, Icons.Outlined.CalendarToday, "Randevular")
                        navItem(3, tab, Icons.Outlined.Notifications, "Bildirimler")
                    }
                }
            },
            floatingActionButton = {
                if (store.client || store.can("appointments.create")) {
                    // Clients can always book. Staff can book only with the appointments.create
                    // permission.
                    ExtendedFloatingActionButton(
                        onClick = { newBooking(store, booking, login) },
                        containerColor = Gold, contentColor = Ink, icon = { Icon(Icons.Outlined.EditCalendar, null) },
                        text = { Text("Randevu Al") },
                    )
                }
            },
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                // Order matters here. A blocking config hides everything, even a load error. The
                // loading state shows only while no appointments are held, so a refresh keeps the
                // current list visible.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (blocked.isNotBlank()) BlockedState(blocked)
                    else if (store.loading && store.appointments.length() == 0) LoadingState()
                    else if (store.error.isNotBlank()) BlockedState(store.error)
                    else when {
                        !store.staff && tab.intValue == 0 -> ClientHome(
                            store,
                            newBooking = { s, b -> newBooking(store, booking, login, s, b) }, login = { login.value = true }, tab = tab,
                        )
                        !store.staff && tab.intValue == 1 -> ColumnPane {
                            Heading("Hizmet Kataloğu", "${store.services.length()} aktif hizmet")
                            store.services.objects().forEach { ServiceSelectionCard(it) { newBooking(store, booking, login, it.optInt("id")) } }
                            OutlinedButton({ pro.value="https://salon.example/hakkimizda/" }, Modifier.fillMaxWidth()) { Text("Gizlilik politikası") }
                        }
                        !store.staff && tab.intValue == 2 -> ColumnPane {
                            Heading("Randevularım", "Güvenli müşteri oturumu")
                            store.appointments.objects().forEach { AppointmentCard(it) { openAppointment(scope, detail, store, context, it) } }
                        }
                        // For clients, any tab index other than 0 to 2 falls through to
                        // notifications.
                        !store.staff -> NotificationPage(store, load = true)
                        tab.intValue == 3 -> NotificationPage(store, load = true)
                        else -> Column(Modifier.fillMaxWidth()) {
                            when(tab.intValue){
                                1->CalendarPage(store,{detail.value=it},{booking.value=it},{editor.value=it},{pro.value="reschedule"})
                                2->CustomersPage(store){editor.value=it}; 4->OperationsPage(store){editor.value=it}
                                5->BarbersPage(store){editor.value=it}; 6->ServicesPage(store){editor.value=it}
                                7->BranchesPage(store){editor.value=it}; 8->SettingsPage(store){editor.value=it}
                                else->LandingPage(store,{pro.value=""},{pro.value="https://salon.example/#423f5506-4468-4130-9c18-9cd25f7040f0"}, tab)
                            }
                        }
                    }
                }
            }
        }

        // pro holds either a link or the "reschedule" marker. Setting it blank closes the sheet.
        if (pro.value.isNotBlank()) ProSheet(store, pro.value, { pro.value = "" }) {
            // Notification permission is only requested at runtime from API 33 on
            if (Build.VERSION.SDK_INT >= 33) permission.launch("android.permission.POST_NOTIFICATIONS")
        }
        if (login.value) LoginDialog(store) { login.value = false }
        // The booking sheet is held back while unauthenticated or while the login dialog is open,
        // but the draft in booking is kept until the sheet finishes or is dismissed.
        booking.value?.let {
            if (store.authenticated && !login.value) BookingSheet(store, it, { booking.value = null }) {
                // After a booking, staff return to the home tab and clients go to tab 2, their
                // appointment list.
                success.value = it; booking.value = null; tab.intValue = if (store.staff) 0 else 2
            }
        }
        // Rebooking from the detail sheet opens the booking sheet and closes the detail sheet
        // together, so only one of them is shown.
        detail.value?.let { AppointmentSheet(store, it, { detail.value = null }, { booking.value = it; detail.value = null }, { editor.value = it }) { detail.value = it } }
        editor.value?.let { EditorDialog(it) { editor.value = null } }
        // The calendar action passes only the result message as the event description. No start
        // time is supplied.
        success.value?.let { result ->
            AlertDialog(
                onDismissRequest = { success.value = null },
                title = { Text("İşlem başarılı") },
                text = { Text(result.text("message", "El işleminiz başarıyla tamamlandı.")) },
                icon = { Icon(Icons.Outlined.CheckCircle, null, tint = Gold) },
                confirmButton = { TextButton({ success.value = null }) { Text("Tamam") } },
                dismissButton = { TextButton({ context.startActivity(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.DESCRIPTION, result.text("message"))) }) { Text("Takvime ekle") } },
            )
        }
        sessions.value?.let { result ->
            AlertDialog(
                onDismissRequest = { sessions.value = null },
                title = { Text("Açık oturumlar") },
                text = {
                    val items = (result.optJSONArray("sessions") ?: JSONArray()).objects()
                    LazyColumn(Modifier.height((items.size.coerceAtMost(5) * 62).dp)) {
                        // After revoking, the whole session list is fetched again and replaces the
                        // dialog contents, so the revoked row disappears.
                        itemsIndexed(items) { i, s ->
                            SessionCard(s, { scope.launch { store.revokeSession(s.optInt("id")); sessions.value = store.request("sessions"); Toast.makeText(context, "Oturum kapatıldı.", Toast.LENGTH_SHORT).show() } })
                            // Dividers go only between rows, never after the last one.
                            if (i < items.size - 1) HorizontalDivider()
                        }
                    }
                },
                confirmButton = { TextButton({ sessions.value = null }) { Text("Kapat") } },
            )
        }
    }
}

/**
 * The summary row is shown at once. The full record from the server then replaces it. On failure
 * the summary stays open and the error message is toasted.
 */
private fun openAppointment(scope: CoroutineScope, detail: MutableState<JSONObject?>, store: AppStore, context: Context, a: JSONObject) {
    detail.value = a
    scope.launch {
        try { detail.value = store.request("appointments/${a.optInt("id")}").obj("appointment") }
        catch (e: Exception) { Toast.makeText(context, e.message, Toast.LENGTH_LONG).show() }
    }
}

/**
 * An id of 0 means nothing was preselected. The draft is stored before asking for login, so it
 * survives the login dialog and its sheet opens once the user is authenticated.
 */
private fun newBooking(store: AppStore, booking: MutableState<JSONObject?>, login: MutableState<Boolean>, service: Int = 0, barber: Int = 0) {
    booking.value = JSONObject().put("service_id", service).put("barber_id", barber)
    if (!store.authenticated) login.value = true
}
