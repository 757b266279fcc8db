/*
 * Opens an appointment picked on the staff calendar of tab 1 through
 * AppointmentAppBody.openAppointment.
 */
package com.evvodex.apps

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Follows the same stub-then-load path as the home calendar; no filtering happens here.
 */
internal fun openAppointmentFromFilteredCalendar(
    scope: CoroutineScope,
    detailState: MutableState<JSONObject?>,
    store: AppStore,
    context: Context,
    appointment: JSONObject,
) = AppointmentAppBody.openAppointment(scope, detailState, store, context, appointment)
