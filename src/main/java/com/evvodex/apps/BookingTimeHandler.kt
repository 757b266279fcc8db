/*
 * Wraps newBooking as a two-argument function value, so a caller can pass a service and barber
 * pair to start a booking.
 */
package com.evvodex.apps

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BookingTimeHandler(
    private val store: AppStore,
    private val booking: MutableState<JSONObject?>,
    private val login: MutableState<Boolean>
) : (Int, Int) -> Unit {
    override fun invoke(
        service: Int,
        barber: Int
    ) {
        newBooking(store, booking, login, service, barber)
    }
}
