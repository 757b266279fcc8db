/*
 * Renders the loyalty wallet profile row; its action forwards the key "wallet" to the extras
 * callback given at construction.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Stars
import androidx.compose.runtime.Composable

internal class ProfileSettingWallet(
    private val extras: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow(Icons.Outlined.Stars, "Sadakat cüzdanım", "Puanlar, kuponlar ve geçerlilik tarihleri") {
            // The key must match what the caller's extras handler expects.
            extras("wallet")
        }
        }

}
