/*
 * Lets the appointments list pass appointment opening around as a plain (JSONObject) -> Unit
 * value. It captures the scope, detail state, store and context once and reuses them on every
 * call.
 */
package com.evvodex.apps

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Same forwarding as OpenAppointmentFromHome: the appointment goes unchanged to openAppointment.
 */
internal class OpenAppointmentFromList(
    private val scope: CoroutineScope,
    private val detail: MutableState<JSONObject?>,
    private val store: AppStore,
    private val context: Context
) : (JSONObject) -> Unit {
    override fun invoke(appointment: JSONObject) {
        openAppointment(scope, detail, store, context, appointment)
    }
}
