/*
 * Shows a settings row whose click passes an account-deletion Editor to the edit callback.
 * Submitting that editor sends the entered values to store.mutate as a POST to account/deletion.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.Composable

internal class ProfileDeleteAccountItem(
    private val edit: (Editor) -> Unit,
    private val store: AppStore,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingRow(Icons.Outlined.DeleteOutline, "Hesap silme", "Hesap ve ilişkili verileriniz için talep oluşturun") {
                // The body text joins the configured deletion_retention text with the
                // deletion_days count, which is 7 when the key is absent. Only the typed
                // confirmation field is required; the reason field may be left empty.
                edit(Editor("Hesap silme talebi", text(store.config, "deletion_retention") + " Hedef yanıt: " + store.config.optInt("deletion_days", 7) + " gün. Talepte tüm uygulama oturumlarınız kapanır.", listOf(InputField("reason", "Talep açıklaması", type = "multiline"), InputField("confirmation", "Onay için SİL yazın", required = true)), "Talebi oluştur") { store.mutate("account/deletion", "POST", it) })
        }
    }
}
