/*
 * Turns one location update into the result of a suspended coroutine. The first fix resumes the
 * continuation, and a disabled provider cancels it with an error. The listener unregisters itself
 * first in both cases.
 */
package com.evvodex.apps

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

@Suppress("OVERRIDE_DEPRECATION")
class CurrentLocationListener(
    private val manager: LocationManager,
    private val continuation: CancellableContinuation<Location>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        manager.removeUpdates(this)
        // The check skips resuming once the continuation has already completed or been cancelled.
        if (continuation.isActive) continuation.resume(location)
    }

    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) {
        manager.removeUpdates(this)
        continuation.cancel(IllegalStateException("Cihaz konumu kapalı."))
    }

    @Deprecated("Legacy API")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) = Unit
}
