/*
 * Renders a single profile setting row whose action hands the key "locations" to the extras
 * callback supplied at construction.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.runtime.Composable

internal class ProfileSettingLocations(
    private val extras: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow(Icons.Outlined.LocationOn, "Salon konumları", "Mesafe, şube bilgileri ve yol tarifi") {
            // The caller's extras callback maps this key to its destination.
            extras("locations")
        }
        }

}
