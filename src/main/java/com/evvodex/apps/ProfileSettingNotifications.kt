/*
 * Renders one notification-control profile row whose action passes the key "notifications" to the
 * extras callback given at construction.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.runtime.Composable

internal class ProfileSettingNotifications(
    private val extras: (String) -> Unit,
) {
    /**
     * Needs a LazyItemScope, so it can only be called within a lazy list item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow(Icons.Outlined.NotificationsActive, "Telefon bildirimi kontrolü", "İzin, cihaz testi ve anlık bildirim durumu") {
            extras("notifications")
        }
        }

}
