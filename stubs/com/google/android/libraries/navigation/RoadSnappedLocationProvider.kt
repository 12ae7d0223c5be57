/*
 * Stand-in for the Navigation SDK's road-snapped location provider: only the listener members the
 * rider app calls.
 */
package com.google.android.libraries.navigation

import android.location.Location

interface RoadSnappedLocationProvider {
    interface LocationListener {
        fun onLocationChanged(location: Location)
        fun onRawLocationUpdate(location: Location)
    }

    fun addLocationListener(listener: LocationListener)
    fun removeLocationListener(listener: LocationListener)
}
