/*
 * Renders a full-width, 52dp-tall outlined button in a lazy list item. A click calls the logout
 * callback with false, while the sign-out-all item passes true.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileLogoutItem(
    private val logout: (Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The icon has a null content description, so the adjacent Text is the button's only
        // label.
        OutlinedButton(onClick = { logout(false) }, modifier = Modifier.fillMaxWidth().height(52.dp)) { Icon(Icons.AutoMirrored.Outlined.Logout, null); Spacer(Modifier.width(8.dp)); Text("Çıkış yap") }
    }
}
