/*
 * Shows the signed-in account's notifications, read from store.data under "inbox"; guests get only
 * a sign-in card. The header counts the items whose read_at is null. A button asks for phone
 * notification permission while Reminders.permitted reports it as missing. Each card's click comes
 * from InboxItemAction, given the scope, store, notification, openDate and context, and its body
 * comes from InboxItemContent.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The account's inbox; a tap marks an item read and opens its appointment.
 */
@Composable
fun InboxScreen(store: AppStore, openDate: (JSONObject) -> Unit, openLogin: () -> Unit, askNotifications: () -> Unit) {
    if (!store.authenticated) return EmptyCard(Icons.Outlined.Lock, "Bildirimleriniz", "Randevu bildirimlerinizi görmek için giriş yapın.", openLogin, "Giriş yap")
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val inbox = list(store.data, "inbox")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // JSONObject.isNull is true both for a missing read_at and for a JSON null. For example,
        // three items with one read give "2 okunmamış."
        item { SectionTitle("BİLDİRİMLER", "${inbox.count { it.isNull("read_at") }} okunmamış.") }
        // Permission is checked on every composition, so the button goes away at the first
        // recomposition after it is granted.
        if (!Reminders.permitted(context)) item { Button(askNotifications, Modifier.fillMaxWidth()) { Text("Telefon bildirimlerine izin ver") } }
        // An empty inbox shows this card and no rows below it.
        if (inbox.isEmpty()) item { EmptyCard(Icons.Outlined.NotificationsNone, "Bildirim yok", "Randevularınızla ilgili gelişmeler burada görünür.") }
        // Notifications are keyed by their id, read with optInt.
        items(inbox.size, InboxItemKeyAt({ (it as JSONObject).optInt("id") }, inbox), InboxItemContentTypeAt(InboxNullContentType, inbox)) { index ->
            val notification = inbox[index]
            // InboxItemContent returns a composable lambda, which is called here with the card's
            // column scope as its receiver.
            Card(InboxItemAction(scope, store, notification, openDate, context), Modifier.fillMaxWidth(), shape = RoundedCornerShape(proRadius(20).dp)) { InboxItemContent(notification)(this) }
        }
    }
}
