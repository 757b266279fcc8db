/*
 * Renders the gift wheel profile row, whose action forwards the key "wheel" to the extras callback
 * supplied through the constructor.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.runtime.Composable

internal class ProfileSettingWheel(
    private val extras: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow(Icons.Outlined.Redeem, "Hediye çarkı", "Günlük / haftalık çevirme haklarınız") {
            // Only this key tells the extras handler which row was used.
            extras("wheel")
        }
        }

}
