/*
 * Builds the app's root screen for both customers and staff. AppointmentApp creates the store and
 * every UI state holder once, runs the startup loading, derives a block message from the server
 * config, and lays out a Scaffold. The Scaffold's top bar, bottom bar, floating buttons and body
 * all share one tab index. The body passes through AppointmentAppContent, which picks the blocked
 * card, the error card or the content, and then through AppointmentAppBody.Content, which picks a
 * screen from the tab index and the role. Screens only write to the shared states; AppointmentApp
 * draws the matching sheet or dialog while a state is set, and closing it clears the state.
 */
package com.evvodex.apps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.CalendarContract
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the blocked card, the card of an error that the server answered, or the main content,
 * centred at the top and capped at 720dp wide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppointmentAppContent(
    padding: PaddingValues,
    blocked: String,
    context: Context,
    store: AppStore,
    scope: CoroutineScope,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    loginState: MutableState<Boolean>,
    tabState: MutableIntState,
    detailState: MutableState<JSONObject?>,
    bookingState: MutableState<JSONObject?>,
    extraState: MutableState<String?>,
    editorState: MutableState<Editor?>,
    sessionsState: MutableState<JSONObject?>,
) {
    // The Scaffold's padding is applied first, so every branch below sits between the top and
    // bottom bars.
    Box(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // A non-blank block message wins over a server error, so a blocked build never shows the
        // retry card. The remembered click lambdas read play_url or start the refresh only when
        // pressed. They keep the same instance while their keys stay equal.
        if (blocked.isNotBlank()) {
            // This build is blocked; send the user to the store listing instead.
            EmptyCard(
                Icons.Outlined.Update,
                blocked,
                "\u0130\u015fletmenin g\u00fcncel uygulama ba\u011flant\u0131s\u0131n\u0131 kullan\u0131n.",
                remember(context, store) { { external(context, store.config.text("play_url")) } },
                "Google Play",
            )
        } else if (store.error.isNotBlank() && !store.offline) {
            // The server refused the last refresh; offline has its own banner and keeps the tabs.
            EmptyCard(
                Icons.Outlined.ErrorOutline,
                store.error,
                "Tekrar denemek için yenileyin.",
                remember(store, scope) { { scope.launch { store.refresh() } } },
                "Yenile",
            )
        } else {
            // isRefreshing follows store.busy, so the indicator shows whenever the store reports
            // busy, whatever started the work. widthIn comes before fillMaxSize, so on a 1000dp
            // wide screen the box fills 720dp and the outer Box centres it.
            PullToRefreshBox(
                isRefreshing = store.busy,
                onRefresh = remember(store, scope) {
                    {
                        // With the pull_refresh feature off, the gesture starts nothing, and the
                        // indicator stays at whatever store.busy already holds.
                        if (store.feature("pull_refresh")) {
                            // The refresh runs in the scope made by rememberCoroutineScope in
                            // AppointmentApp, so it is cancelled if AppointmentApp leaves
                            // composition.
                            scope.launch { store.refresh() }
                        }
                    }
                },
                modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
            ) {
                // The state holders are handed on unchanged; Content only writes to them, and
                // AppointmentApp reacts by opening the matching sheet or dialog.
                AppointmentAppBody.Content(
                    store = store,
                    scope = scope,
                    context = context,
                    permission = permission,
                    login = loginState,
                    tab = tabState,
                    detail = detailState,
                    booking = bookingState,
                    extra = extraState,
                    editor = editorState,
                    sessions = sessionsState,
                )
            }
        }
    }
}

/**
 * The tab switch of the app's body and the opening of an appointment's detail.
 */
internal object AppointmentAppBody {
    /**
     * Picks the screen from the tab index and the role. Indexes 0, 1 and 2 differ for staff and
     * customers, and 3 shows InboxScreen to both. Every other value, including staff indexes 4 to
     * 8 from the bottom bar, shows ProfileScreen. Callbacks are wrapped in remember so the screens
     * get the same lambda while the keys stay equal.
     */
    @Composable
    fun Content(
        store: AppStore,
        scope: CoroutineScope,
        context: Context,
        permission: ManagedActivityResultLauncher<String, Boolean>,
        login: MutableState<Boolean>,
        tab: MutableIntState,
        detail: MutableState<JSONObject?>,
        booking: MutableState<JSONObject?>,
        extra: MutableState<String?>,
        editor: MutableState<Editor?>,
        sessions: MutableState<JSONObject?>,
    ) {
        // Staff see only the login page until authenticated, and the early return skips the tab
        // switch. Its callback raises the login flag, which makes AppointmentApp show LoginDialog.
        // Customers pass straight through and can browse without an account.
        if (store.staff && !store.authenticated) {
            LoginPage(store) { login.value = true }
            return
        }
        // Reading intValue here subscribes this composable, so any tab write from the bar, the top
        // bar actions or a booking result recomposes it.
        when (tab.intValue) {
            0 -> {
                if (store.staff) {
                    // Both staff calendars open an item through
                    // AppointmentAppBody.openAppointment: this one directly, and tab 1 through
                    // openAppointmentFromFilteredCalendar. The Boolean given to StaffCalendar is
                    // false here and true on tab 1.
                    val openDate = remember(scope, store, context) {
                        { item: JSONObject -> openAppointment(scope, detail, store, context, item) }
                    }
                    StaffCalendar(store, false, openDate)
                } else {
                    // With no ids given, newBooking stores service_id 0 and barber_id 0.
                    val onBooking = remember(store) { { newBooking(store, booking, login) } }
                    val openDate = remember(scope, store, context) {
                        OpenAppointmentFromHome(scope, detail, store, context)
                    }
                    // These remember calls need no keys: tab, login and extra stay the same state
                    // objects for as long as AppointmentApp stays composed, so the lambdas never
                    // hold a stale one.
                    val openCatalog = remember { { tab.intValue = 1 } }
                    val openAppointments = remember { { tab.intValue = 2 } }
                    val openLogin = remember { { login.value = true } }
                    val setExtra = remember { { value: String -> extra.value = value } }
                    CustomerHome(
                        store,
                        onBooking,
                        openDate,
                        openCatalog,
                        openAppointments,
                        openLogin,
                        setExtra,
                    )
                }
            }
            1 -> {
                if (store.staff) {
                    val openDate = remember(scope, store, context) {
                        { item: JSONObject -> openAppointmentFromFilteredCalendar(scope, detail, store, context, item) }
                    }
                    StaffCalendar(store, true, openDate)
                } else {
                    // Presets the chosen ids, so service 3 and barber 7 give a booking of
                    // {service_id: 3, barber_id: 7}. For a guest, newBooking also raises the login
                    // flag.
                    val openBooking = remember(store) {
                        { service: Int, barber: Int -> newBooking(store, booking, login, service, barber) }
                    }
                    CatalogScreen(store, openBooking)
                }
            }
            2 -> {
                if (store.staff) {
                    // A non-null editor makes AppointmentApp show EditorDialog until its dismiss
                    // sets it back to null.
                    val setEditor = remember { { it: Editor -> editor.value = it } }
                    AvailabilityScreen(store, setEditor)
                } else {
                    val openDate = remember(scope, store, context) {
                        OpenAppointmentFromList(scope, detail, store, context)
                    }
                    val onBooking = remember(store) { { newBooking(store, booking, login) } }
                    // The trailing lambda raises the login flag, so AppointmentApp shows
                    // LoginDialog.
                    AppointmentsScreen(store, openDate, onBooking) { login.value = true }
                }
            }
            3 -> {
                val openDate = remember(scope, store, context) {
                    OpenAppointmentFromInbox(scope, detail, store, context)
                }
                val openLogin = remember { { login.value = true } }
                // On API 33 and up this only launches the permission request; the launcher in
                // AppointmentApp has an empty result callback. Below that there is no runtime
                // grant, so reminders are synced at once in the composition's scope.
                val askNotifications = remember(permission, scope, context, store) {
                    {
                        // Android 13+ needs the runtime notification permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            scope.launch { syncReminders(context, store) }
                        }
                        // The if branches yield Unit and a Job. The explicit Unit makes the
                        // remembered lambda's inferred type () -> Unit instead of their common
                        // supertype.
                        Unit
                    }
                }
                InboxScreen(store, openDate, openLogin, askNotifications)
            }
            else -> {
                val setEditor = remember { { it: Editor -> editor.value = it } }
                val openLogin = remember { { login.value = true } }
                val refreshSessions = remember(scope, store, context) {
                    {
                        // loadSessions fills sessions, and a non-null value opens the sessions
                        // dialog in AppointmentApp.
                        scope.launch { loadSessions(store, context, sessions) }
                        // Keeps the lambda's type () -> Unit instead of returning the Job from
                        // launch.
                        Unit
                    }
                }
                val setNotifyPref = remember(scope, store) {
                    { given: Boolean ->
                        scope.launch { updateNotifyPref(store, given) }
                        // The Job from launch is dropped, so the lambda returns Unit.
                        Unit
                    }
                }
                // Behaves the same as the inbox tab's askNotifications. It is remembered
                // separately because this branch is a different part of the composition.
                val askNotifications = remember(permission, scope, context, store) {
                    {
                        // Android 13+ needs the runtime notification permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            scope.launch { syncReminders(context, store) }
                        }
                        Unit
                    }
                }
                val setExtra = remember { { value: String -> extra.value = value } }
                ProfileScreen(store, setEditor, openLogin, refreshSessions, setNotifyPref, askNotifications, setExtra)
            }
        }
    }

    /**
     * Opens the detail sheet at once with the JSON it is given, even a stub holding only an id,
     * then replaces it with the server's appointment object. A missing id reads as 0 through
     * optInt, which gives the path appointments/0. On any exception the JSON already shown stays,
     * and the message appears in a long toast.
     */
    fun openAppointment(scope: CoroutineScope, detail: MutableState<JSONObject?>, store: AppStore, context: Context, appointment: JSONObject) {
        detail.value = appointment
        scope.launch {
            try { detail.value = store.request("appointments/${appointment.optInt("id")}").obj("appointment") }
            catch (e: Exception) { Toast.makeText(context, e.message, Toast.LENGTH_LONG).show() }
        }
    }
}

/**
 * The app's root: makes the store for the activity, starts on the given tab and opens the given
 * appointment's detail when its id is above 0 (as a notification asks).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppointmentApp(initialTab: Int, appointmentId: Int, page: String, link: String) {
    val context = LocalContext.current
    // There is one AppStore per composition of AppointmentApp, and every screen, sheet and dialog
    // gets this instance.
    val store = remember { AppStore(context) }
    val scope = rememberCoroutineScope()
    // Only the tab index is saveable. After activity recreation the tab is restored, while the
    // store and every sheet and dialog state below start fresh.
    val tab = rememberSaveable { mutableIntStateOf(initialTab) }
    val detail = remember { mutableStateOf<JSONObject?>(null) }
    val booking = remember { mutableStateOf<JSONObject?>(null) }
    val editor = remember { mutableStateOf<Editor?>(null) }
    // Starts from page and falls back to link when page is blank, so a blank page with link x
    // gives x. If both are blank, the extra sheet stays closed.
    val pro = remember { mutableStateOf<String?>(page.ifBlank { link }) }
    val login = remember { mutableStateOf(false) }
    val success = remember { mutableStateOf<JSONObject?>(null) }
    val sessions = remember { mutableStateOf<JSONObject?>(null) }
    // Registered once here and shared by the inbox, the profile and the extra sheet; its result is
    // ignored.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Runs once when this composable enters composition. The refresh button refreshes instead.
    LaunchedEffect(Unit) {
        // init is called before the rest. openAppointment only launches its request, so
        // syncReminders and Reminders.poll start without waiting for the detail to load.
        store.init()
        // A notification id above 0 opens the detail with a stub holding only that id until the
        // server answers; 0 or below opens nothing.
        if (appointmentId > 0) AppointmentAppBody.openAppointment(scope, detail, store, context, JSONObject().put("id", appointmentId))
        syncReminders(context, store)
        Reminders.poll(context)
    }
    AppTheme(store.config) {
        // The checks run in order and the first match wins: enabled set to false, then maintenance
        // with its text, then a min_version above 5. A config without an enabled key passes the
        // first check, and a missing min_version counts as 1. For example, enabled true with
        // min_version 6 gives the update message. An empty result means not blocked.
        val blocked = when {
            store.config.has("enabled") && !store.config.optBoolean("enabled") -> "Uygulama erişimi kapalı."
            store.config.optBoolean("maintenance") -> store.config.text("maintenance_text")
            store.config.optInt("min_version", 1) > 5 -> "Devam etmek için uygulamayı güncelleyin."
            else -> ""
        }

        // The top bar, the bottom bar and both floating buttons read and write the same tab state
        // as the body. The customer booking button shares the slot with AppointmentFab and is
        // hidden while blocked.
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = { AppointmentAppColumnContent(MaterialTheme.colorScheme, Gold, scope, store, tab) },
            bottomBar = { BottomBarContent(blocked, MaterialTheme.colorScheme, store, Gold, tab) },
            floatingActionButton = {
                AppointmentFab(store, Ink, MaterialTheme.colorScheme.surface, tab, booking, login)
                if (!store.staff && blocked.isBlank()) {
                    // Clients can always book. Staff book through AppointmentFab.
                    ExtendedFloatingActionButton(
                        onClick = { newBooking(store, booking, login) },
                        containerColor = Gold, contentColor = Ink, icon = { Icon(Icons.Outlined.EditCalendar, null) },
                        text = { Text("Randevu Al") },
                    )
                }
            },
        ) { pad ->
            AppointmentAppContent(pad, blocked, context, store, scope, permission, login, tab, detail, booking, pro, editor, sessions)
        }

        // pro holds the page of the extra sheet. Setting it blank closes the sheet.
        if (!pro.value.isNullOrBlank()) ProSheet(store, pro.value.orEmpty(), { pro.value = "" }) {
            // Notification permission is only requested at runtime from API 33 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Dismissing clears the flag, which also lets a pending booking sheet appear below.
        if (login.value) LoginDialog(store) { login.value = false }
        // The booking sheet waits for an account and a closed login dialog. For example, a guest
        // taps book: newBooking stores the booking and raises login. After LoginDialog closes with
        // the store authenticated, this sheet opens with the stored ids. If the store is still
        // unauthenticated, the booking stays stored but hidden.
        booking.value?.let {
            if (store.authenticated && !login.value) BookingSheet(store, it, { booking.value = null }) {
                // On success the result moves into the success dialog, the booking is cleared, and
                // the tab goes to 0 for staff or to 2, the appointments list, for customers.
                success.value = it; booking.value = null; tab.intValue = if (store.staff) 0 else 2
            }
        }
        // The sheet's callbacks close it, put the JSON it passes into booking while closing the
        // detail, open an editor, or replace the shown appointment.
        detail.value?.let { AppointmentSheet(store, it, { detail.value = null }, { booking.value = it; detail.value = null }, { editor.value = it }) { detail.value = it } }
        editor.value?.let { EditorDialog(it) { editor.value = null } }
        // The dismiss button starts the system calendar's insert screen with the result's message
        // as the event description. The confirm button's content comes from SuccessButtonContent
        // with the same state.
        success.value?.let { result ->
            AlertDialog(
                onDismissRequest = { success.value = null },
                title = { Text("İşlem başarılı") },
                text = { Text(result.text("message", "El işleminiz başarıyla tamamlandı.")) },
                icon = { Icon(Icons.Outlined.CheckCircle, null, tint = Gold) },
                confirmButton = { SuccessButtonContent(success) },
                dismissButton = { TextButton({ context.startActivity(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.DESCRIPTION, result.text("message"))) }) { Text("Takvime ekle") } },
            )
        }
        // The list height is min(count, 5) × 62dp, the height of one SessionCard. So 2 sessions
        // give 124dp, and 8 give 310dp and scroll past the fifth.
        sessions.value?.let { result ->
            AlertDialog(
                onDismissRequest = { sessions.value = null },
                title = { Text("Açık oturumlar") },
                text = {
                    val items = list(result, "sessions")
                    LazyColumn(Modifier.height((items.size.coerceAtMost(5) * 62).dp)) {
                        // Revoking calls the server, reloads the whole list into sessions so the
                        // dialog redraws without that row, then shows a short toast. The row whose
                        // id equals the result's current field gets no revoke button, and dividers
                        // go only between rows.
                        itemsIndexed(items) { i, s ->
                            SessionCard(s, { scope.launch { store.revokeSession(s.optInt("id")); sessions.value = store.request("sessions"); Toast.makeText(context, "Oturum kapatıldı.", Toast.LENGTH_SHORT).show() } }, s.optInt("id") == result.optInt("current"))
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
 * Always stores the booking first, then raises the login flag for a guest, so the booking survives
 * the login and opens afterwards. The ids default to 0 and are written as given.
 */
internal fun newBooking(store: AppStore, booking: MutableState<JSONObject?>, login: MutableState<Boolean>, service: Int = 0, barber: Int = 0) {
    booking.value = JSONObject().put("service_id", service).put("barber_id", barber)
    if (!store.authenticated) login.value = true
}

/**
 * The business name is appended after a space in a second Text with its own colour and weight.
 */
@Composable
internal fun AppointmentAppTitle(store: AppStore, colors: ColorScheme) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(if (store.staff) "AI Patron Paneli" else "Salonum", color = colors.onBackground, fontWeight = FontWeight.SemiBold)
    Text(" ${store.config.text("business")}", color = PaperDim, fontWeight = FontWeight.Black)
}

@Composable
internal fun AppointmentAppActions(scope: CoroutineScope, store: AppStore, tab: MutableIntState) {
    // The bell goes to index 4 for staff who may view operations and to 3 for everyone else. In
    // the bottom bar, the notifications item is 4 for staff and 3 for customers.
    val staffFeed = store.staff && store.action("operations.view")
    IconButton(onClick = { tab.intValue = if (staffFeed) 4 else 3 }) { Icon(Icons.Outlined.Notifications, "Bildirimler") }
    // This button refreshes even when the pull_refresh feature turns the gesture off.
    IconButton(onClick = { scope.launch { store.refresh() } }) {
        Icon(Icons.Outlined.Refresh, "Yenile")
    }
}

/**
 * Staff tab indices are fixed. A tab hidden for lack of a permission leaves a gap rather than
 * shifting the tabs after it. Customers reach their profile through index 4.
 */
@Composable
internal fun RowScope.BottomBarItems(store: AppStore, gold: Color, tab: MutableIntState) {
    // The inner tab parameter shadows the outer one. An item is selected only when its index
    // equals tab exactly, so a tab holding a hidden index highlights nothing.
    @Composable
    fun navItem(index: Int, tab: MutableIntState, icon: ImageVector, label: String) = NavigationBarItem(
        selected = tab.intValue == index,
        onClick = { tab.intValue = index },
        icon = { Icon(icon, null) },
        label = { Text(label) },
        colors = NavigationBarItemDefaults.colors(indicatorColor = gold.copy(alpha = .3f)),
    )
    // Staff always see items 0, 1 and 4, and each other item needs its action. For example, staff
    // with only customers.view see items 0, 1, 2 and 4.
    if (store.staff) {
        navItem(0, tab, Icons.Outlined.Home, "Ana Sayfa")
        navItem(1, tab, Icons.Outlined.CalendarMonth, "Randevular")
        if (store.action("customers.view")) navItem(2, tab, Icons.Outlined.People, "Müşteriler")
        if (store.action("operations.view")) navItem(3, tab, Icons.Outlined.AccountBalance, "Operasyon")
        navItem(4, tab, Icons.Outlined.Notifications, "Bildirimler")
        if (store.action("barbers.view")) navItem(5, tab, Icons.Outlined.ContentCut, "Berberler")
        if (store.action("services.view")) navItem(6, tab, Icons.AutoMirrored.Outlined.ReceiptLong, "Hizmetler")
        if (store.action("branches.view")) navItem(7, tab, Icons.Outlined.Storefront, "Şubeler")
        if (store.action("settings.view")) navItem(8, tab, Icons.Outlined.Settings, "Ayarlar")
    } else {
        // Customers always see all five items, 0 to 4.
        navItem(0, tab, Icons.Outlined.Home, "Başlangıç")
        navItem(1, tab, Icons.Outlined.ContentCut, "Hizmetler")
        navItem(2, tab, Icons.Outlined.CalendarToday, "Randevular")
        navItem(3, tab, Icons.Outlined.Notifications, "Bildirimler")
        navItem(4, tab, Icons.Outlined.Person, "Profil")
    }
}

/**
 * Fixed button contents are held as values, so each is a single lambda instance.
 */
internal object AppUiLambda {
    val refreshButtonContent: @Composable RowScope.() -> Unit = { Text("Yenile") }
    val successButtonContent: @Composable RowScope.() -> Unit = { Text("Tamam") }
}

/**
 * One open session of the account, with its revoke action; the session of this device has none.
 */
@Composable
private fun SessionCard(session: JSONObject, revoke: () -> Unit, current: Boolean) = Row(Modifier.fillMaxWidth().height(62.dp), verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) gives the texts all the width left after the trailing label or button, which
    // keeps that at the row's end.
    Column(Modifier.weight(1f)) {
        Text(session.text("device_label"), fontWeight = FontWeight.SemiBold)
        // client and last_seen are shown as stored, joined by a middle dot.
        Text("${session.text("client")} · ${session.text("last_seen")}", color = PaperDim)
    }
    if (current) Text("Bu cihaz", color = Gold) else TextButton(revoke) { Text("Oturumu kapat") }
}
