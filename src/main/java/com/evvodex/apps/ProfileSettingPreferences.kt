/*
 * Renders the appearance and reminder preferences row; unlike the sibling rows, it holds an editor
 * callback, the app store and a preferences JSON object, and hands all three to preferences when
 * its action runs.
 */
package com.evvodex.apps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ProfileSettingPreferences(
    private val edit: (Editor) -> Unit,
    private val store: AppStore,
    private val prefs: JSONObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Opens the preferences editor of the profile screen
        SettingRow(Icons.Outlined.Tune, "Görünüm & bildirimler", "Metin, tema ve hatırlatma tercihleri") {
            // Arguments are passed through unchanged, in the order edit, store, prefs.
            preferences(edit, store, prefs)
        }
        }

}
