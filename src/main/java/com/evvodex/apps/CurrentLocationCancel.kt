/*
 * Acts as a coroutine cancellation handler that unregisters the listener from the location
 * manager, ignoring the cause.
 */
package com.evvodex.apps

import android.location.LocationListener
import android.location.LocationManager

internal class CurrentLocationCancel(
    private val manager: LocationManager,
    private val listener: LocationListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = manager.removeUpdates(listener)
}
