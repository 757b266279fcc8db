/*
 * Renders the change-phone profile row; its action forwards the key "phone" to the extras callback
 * passed to the constructor.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.runtime.Composable

internal class ProfileSettingPhone(
    private val extras: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow(Icons.Outlined.PhoneAndroid, "Telefonumu değiştir", "Yeni numaranızı SMS koduyla doğrulayın") {
            // This key must be one the caller's extras handler recognises.
            extras("phone")
        }
        }

}
