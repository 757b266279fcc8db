/*
 * Builds the signed-in customer's profile screen and the two ways its preferences get saved.
 * ProfileScreen shows only a sign-in card when the store is not authenticated. Otherwise it lays
 * out a lazy list of rows that read the actor and its preferences object, and it hands user
 * actions back through the callbacks it is given. preferences edits three toggles and
 * updateNotifyPref flips one flag. Both start from a copy of the current preferences, apply the
 * store's local preferences first and then send a PUT to "preferences", so keys they do not touch
 * are sent back unchanged.
 */
package com.evvodex.apps

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ProfileScreen(
    store: AppStore,
    setEditor: (Editor) -> Unit,
    openLogin: () -> Unit,
    refreshSessions: () -> Unit,
    setNotifyPref: (Boolean) -> Unit,
    askNotifications: () -> Unit,
    setExtra: (String) -> Unit,
) {
    // Returning early means none of the later composables run while signed out. The guest sees
    // only this card, whose button calls openLogin.
    if (!store.authenticated) return EmptyCard(Icons.Outlined.Lock, "Profiliniz", "Bilgilerinizi, cüzdanınızı ve tercihlerinizi görmek için giriş yapın.", openLogin, "Giriş yap")
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val actor = store.actor
    val prefs = obj(actor, "preferences")
    // The flag says whether every session ends. A failure in logoutStore is shown as a long toast
    // instead of escaping the coroutine. The trailing Unit makes the lambda return Unit rather
    // than the launched Job.
    val logout = { all: Boolean ->
        scope.launch {
            try { logoutStore(store, all) } catch (e: Exception) { Toast.makeText(context, e.message, Toast.LENGTH_LONG).show() }
        }
        Unit
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blank name falls back to the heading "Hesabım".
        item { SectionTitle("PROFİL", text(actor, "name").ifBlank { "Hesabım" }) }
        // Only non-blank contact values are joined, so an account with only a phone shows that
        // number without a dangling " · ".
        item { Text(listOf(text(actor, "phone"), text(actor, "email")).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 13.sp) }
        item { with(ProfileEditItem(setEditor, store, actor)) { Content() } }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Randevu bildirimleri", Modifier.weight(1f))
                // A missing "notifications" key reads as on. Flipping the switch only calls
                // setNotifyPref, so the shown state follows prefs once the store changes.
                Switch(prefs.optBoolean("notifications", true), setNotifyPref)
            }
        }
        // The permission button appears only while Reminders.permitted(context) returns false.
        if (!Reminders.permitted(context)) item { TextButton(askNotifications) { Text("Telefon bildirimlerine izin ver") } }
        item { ProfileSettingPreferences(setEditor, store, prefs)(this) }
        item { ProfileSettingPhone(setExtra)(this) }
        item { ProfileSettingWallet(setExtra)(this) }
        item { ProfileSettingWheel(setExtra)(this) }
        item { ProfileSettingLocations(setExtra)(this) }
        item { ProfileSettingNotifications(setExtra)(this) }
        item { SettingRow(Icons.Outlined.Devices, "Açık oturumlar", "Hesabınızın açık olduğu cihazlar", refreshSessions) }
        item { with(ProfileDeleteAccountItem(setEditor, store)) { Content() } }
        // The sign-out-everywhere row and the plain logout row below share the same logout lambda
        // and differ only in the flag they pass.
        item { with(ProfileSignOutAllItem(setEditor, logout)) { Content() } }
        item { with(ProfileLogoutItem(logout)) { Content() } }
    }
}

/**
 * Opens the editor of the preferences that the app reads; the rest of the preferences are kept.
 */
fun preferences(edit: (Editor) -> Unit, store: AppStore, prefs: JSONObject) {
    // Each pair maps a preference key to its label. A missing key counts as true, and a toggle
    // field carries "1" for on and "0" for off.
    val keys = listOf("notifications" to "Randevu bildirimleri", "local_reminders" to "Telefonda hatırlatmalar", "motion" to "Hareketli görünüm")
    edit(Editor("Görünüm & bildirimler", fields = keys.map { (key, label) -> InputField(key, label, if (prefs.optBoolean(key, true)) "1" else "0", "toggle") }) { values ->
        val next = JSONObject(prefs.toString())
        // Only these three keys are overwritten: "1" becomes true and anything else false. Other
        // keys copied from prefs, such as an events list, stay as they were.
        keys.forEach { (key, _) -> next.put(key, text(values, key) == "1") }
        // The local copy is applied before the server call, so the screen shows the new values
        // even while the PUT is running.
        store.localPreferences(next)
        store.mutate("preferences", "PUT", next)
    })
}

/**
 * Turns appointment notifications on or off at once, then saves it on the server.
 */
suspend fun updateNotifyPref(store: AppStore, given: Boolean) {
    // The copy keeps the actor's own preferences object untouched until localPreferences replaces
    // it.
    val next = JSONObject(obj(store.actor, "preferences").toString()).put("notifications", given)
    try {
        store.localPreferences(next)
        store.mutate("preferences", "PUT", next)
    } catch (e: Exception) {
        // localPreferences has already run by this point, so a failing PUT shows up only as this
        // toast.
        Toast.makeText(store.context, e.message, Toast.LENGTH_LONG).show()
    }
}
