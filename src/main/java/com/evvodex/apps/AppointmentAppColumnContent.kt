/*
 * Draws the top part of the appointment screen: an app bar, then an optional progress bar and an
 * optional offline banner, stacked in that order. The title and actions are handed to
 * AppointmentAppTitle and AppointmentAppActions, which share the same store. Only the actions also
 * get the tab state and scope. What appears below the bar depends on store.busy and store.offline
 * as read during composition. The banner's refresh button starts store.refresh in a coroutine on
 * the given scope.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * gold is used only as the progress bar color; tabState is passed through to the actions
 * untouched.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppointmentAppColumnContent(
    colors: ColorScheme,
    gold: Color,
    scope: CoroutineScope,
    store: AppStore,
    tabState: MutableIntState,
) {
    // The status bar inset is applied once here for the whole column, so the bar, progress line
    // and banner all start below the status bar.
    Column(
        modifier = Modifier
            .statusBarsPadding(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Zero window insets keep the TopAppBar from adding the status bar padding a second time
        // on top of the column's.
        TopAppBar(
            title = {
                AppointmentAppTitle(store, colors)
            },
            actions = {
                AppointmentAppActions(scope, store, tabState)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background),
            windowInsets = WindowInsets(left = 0, top = 0, right = 0, bottom = 0)
        )
        // Drawn only while store.busy is true, directly under the bar and above any offline
        // banner.
        if (store.busy)
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth(),
                color = gold
            )

        // Independent of busy, so the progress line and the offline banner can be shown together.
        if (store.offline)
            Surface(color = colors.errorContainer) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        modifier = Modifier.size(18.dp),
                        imageVector = Icons.Outlined.CloudOff,
                        contentDescription = "Çevrimdışı"
                    )
                    // Weight 1f makes the text take the leftover row width, which pushes the
                    // refresh button to the row's end.
                    Text(
                        modifier = Modifier
                            .weight(weight = 1f)
                            .padding(start = 10.dp),
                        text = "Son bilgiler \u00B7 işlemler için bağlantı gerekli",
                        fontSize = 11.sp
                    )
                    // The click runs store.refresh inside scope.launch, so the refresh happens in
                    // a coroutine on the passed scope.
                    TextButton(
                        onClick = { scope.launch { store.refresh() } },
                        content = AppUiLambda.refreshButtonContent
                    )
                }
            }
    }
}
