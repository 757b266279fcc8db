package com.evvodex.apps

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows either the blocked card or the main content, centred at the top and capped at 720dp wide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppointmentAppContent(
    padding: PaddingValues,
    blocked: String,
    context: Context,
    store: AppStore,
    scope: CoroutineScope,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    loginState: MutableState<Boolean?>,
    tabState: MutableIntState,
    detailState: MutableState<JSONObject?>,
    bookingState: MutableState<JSONObject?>,
    extraState: MutableState<String?>,
    editorState: MutableState<Editor?>,
    sessionsState: MutableState<JSONObject?>,
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Whitespace-only or empty text counts as not blocked.
        if (blocked.isNotBlank()) {
            // This build is blocked; send the user to the store listing instead.
            EmptyCard(
                Icons.Outlined.Update,
                blocked,
                "\u0130\u015fletmenin g\u00fcncel uygulama ba\u011flant\u0131s\u0131n\u0131 kullan\u0131n.",
                remember(context, store) { { external(context, store.config.text("play_url")) } },
                "Google Play",
            )
        } else {
            // The spinner follows store.busy, so any running load shows it. The refresh lambda is
            // remembered per store and scope to keep it stable across recompositions.
            PullToRefreshBox(
                isRefreshing = store.busy,
                onRefresh = remember(store, scope) {
                    {
                        // With the feature off, pulling starts nothing.
                        if (store.feature("pull_refresh")) {
                            // refresh suspends, so it runs in the caller's scope rather than
                            // blocking the gesture callback.
                            scope.launch { store.refresh() }
                        }
                    }
                },
                modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
            ) {
                AppointmentAppBody.Content(
                    store = store,
                    scope = scope,
                    context = context,
                    permission = permission,
                    loginState = loginState,
                    tabState = tabState,
                    detailState = detailState,
                    bookingState = bookingState,
                    extraState = extraState,
                    editorState = editorState,
                    sessionsState = sessionsState,
                )
            }
        }
    }
}
