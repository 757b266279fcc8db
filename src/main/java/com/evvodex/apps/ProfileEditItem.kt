/*
 * Shows a profile settings row that builds an Editor prefilled from the actor's current values and
 * passes it to the edit callback. Submitting it sends the values to store.mutate as a PUT to
 * profile. Which fields appear depends on store.staff, per-field feature flags and, for customers,
 * config switches, so the list can end up empty.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ProfileEditItem(
    private val edit: (Editor) -> Unit,
    private val store: AppStore,
    private val actor: JSONObject,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingRow(Icons.Outlined.Edit, "Bilgilerim", "İletişim ve profil bilgileri") {
                // Staff and customers get different editable fields, each gated by a feature flag.
                val fields = buildList {
                    if (store.staff) {
                        if (store.feature("staff_phone")) add(InputField("phone", "Bildirim telefonu", text(actor, "phone"), "phone"))
                        // The toggle value is encoded as the string "1" or "0". A missing
                        // sms_notifications key reads as false and gives "0".
                        if (store.feature("staff_sms_preference")) add(InputField("sms_notifications", "SMS bildirimleri", if (actor.optBoolean("sms_notifications")) "1" else "0", "toggle"))
                        if (store.feature("staff_personal_note")) add(InputField("personal_note", "Profil notu", text(actor, "personal_note"), "multiline"))
                    } else {
                        // The name is editable only when customer_name_locked is explicitly false,
                        // because a missing key counts as locked. The email switch on the next
                        // line instead defaults to editable.
                        if (store.feature("customer_name") && !store.config.optBoolean("customer_name_locked", true)) add(InputField("name", "Ad soyad", text(actor, "name"), required = true))
                        if (store.feature("customer_email") && store.config.optBoolean("customer_email_edit", true)) add(InputField("email", "E-posta (isteğe bağlı)", text(actor, "email"), "email"))
                    }
                }
                edit(Editor("Profilinizi düzenleyin", fields = fields) { store.mutate("profile", "PUT", it) })
        }
    }
}
