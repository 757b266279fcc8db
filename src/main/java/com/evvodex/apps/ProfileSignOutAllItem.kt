/*
 * Renders a full-width text button that does not sign out directly. It hands the edit callback a
 * confirmation Editor with no input fields, and only submitting that editor calls logout(true).
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ProfileSignOutAllItem(
    private val edit: (Editor) -> Unit,
    private val logout: (Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The submit lambda ignores the editor's values, since the editor has no fields.
        TextButton(onClick = { edit(Editor("Tüm cihazlardan çıkış", "Hesabınızın tüm uygulama oturumları kapanacak.", emptyList(), "Çıkış yap") { logout(true) }) }, modifier = Modifier.fillMaxWidth()) { Text("Tüm cihazlardan çıkış yap") }
    }
}
