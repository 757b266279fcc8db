/*
 * Shows a floating button that starts a manual booking through newBooking, but only when every
 * condition on the store and the selected tab holds; otherwise the composable emits nothing.
 */
package com.evvodex.apps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

@Composable
fun AppointmentFab(
    store: AppStore,
    ink: Color,
    paper: Color,
    tab: MutableIntState,
    booking: MutableState<JSONObject?>,
    login: MutableState<Boolean>
) {
    // Manual booking is only offered to signed-in staff on the first two tabs.
    if (store.staff && store.authenticated && tab.intValue <= 1 && store.feature("staff_manual") && store.action("manual")) {
        // ink fills the button and paper colours its text and icon.
        ExtendedFloatingActionButton(
            text = fabTextLambda,
            icon = fabIconLambda,
            onClick = { newBooking(store, booking, login) },
            containerColor = ink,
            contentColor = paper
        )
    }
}

/**
 * The label and icon are top-level values, so each recomposition passes the same lambda instances.
 */
internal val fabTextLambda: @Composable () -> Unit = { Text("Manuel randevu") }

internal val fabIconLambda: @Composable () -> Unit = { Icon(Icons.Outlined.EditCalendar, null) }
