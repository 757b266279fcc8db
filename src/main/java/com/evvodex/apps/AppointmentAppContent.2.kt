package com.evvodex.apps

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun BoxScope.AppointmentAppContent(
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
    // An unauthenticated staff user sees only the login page; the early return skips every tab
    // below.
    if (store.staff && !store.authenticated) {
        LoginPage(store) { login.value = true }
        return
    }
    // Tabs 0 to 3 are fixed; any other index, negative included, falls through to the profile
    // screen.
    when (tab.intValue) {
        0 -> {
            if (store.staff) {
                val openDate = remember(scope, store, context) {
                    { item: JSONObject -> onStaffDateSelected(scope, detail, store, context, item) }
                }
                StaffCalendar(store, false, openDate)
            } else {
                // Keyed only on store, so a new booking or login state object is not picked up
                // until store changes.
                val onBooking = remember(store) { { newBooking(store, booking, login) } }
                val openDate = remember(scope, store, context) {
                    { item: JSONObject -> onBookingDate(scope, detail, store, context, item) }
                }
                // These remember calls have no keys, so the lambdas keep the tab, login and extra
                // state objects from the first composition even if different ones are passed
                // later.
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
                    { item: JSONObject -> onStaffDateSelectedFiltered(scope, detail, store, context, item) }
                }
                // Same calendar as tab 0, but with true and the filtered date handler.
                StaffCalendar(store, true, openDate)
            } else {
                val openBooking = remember(store) {
                    { first: Int, second: Int -> newBooking(store, booking, login, first, second) }
                }
                CatalogScreen(store, openBooking)
            }
        }
        2 -> {
            if (store.staff) {
                val setEditor = remember { { it: Editor -> editor.value = it } }
                AvailabilityScreen(store, setEditor)
            } else {
                val openDate = remember(scope, store, context) {
                    { item: JSONObject -> onAppointmentDate(scope, detail, store, context, item) }
                }
                val onBooking = remember(store) { { newBooking(store, booking, login) } }
                AppointmentsScreen(store, openDate, onBooking) { login.value = true }
            }
        }
        3 -> {
            val openDate = remember(scope, store, context) {
                { item: JSONObject -> onInboxDate(scope, detail, store, context, item) }
            }
            val openLogin = remember { { login.value = true } }
            val askNotifications = remember(permission, scope, context, store) {
                {
                    // Android 13+ needs the runtime notification permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On Android 13 and later the outcome arrives through the launcher's
                        // result callback, not here.
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Older versions have no runtime notification permission, so the fallback
                        // runs at once.
                        scope.launch { notifyFallback(context, store) }
                    }
                    // The else branch yields the Job from launch; the trailing Unit keeps the
                    // lambda typed as returning Unit.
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
                    scope.launch { loadSessions(store, context, sessions) }
                    // Returns Unit rather than the launched Job.
                    Unit
                }
            }
            val setNotifyPref = remember(scope, store) {
                { given: Boolean ->
                    scope.launch { updateNotifyPref(store, given) }
                    // Returns Unit rather than the launched Job.
                    Unit
                }
            }
            val askNotifications = remember(permission, scope, context, store) {
                {
                    // Android 13+ needs the runtime notification permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        scope.launch { notifyFallback(context, store) }
                    }
                    Unit
                }
            }
            val setExtra = remember { { value: String -> extra.value = value } }
            ProfileScreen(store, setEditor, openLogin, refreshSessions, setNotifyPref, askNotifications, setExtra)
        }
    }
}
