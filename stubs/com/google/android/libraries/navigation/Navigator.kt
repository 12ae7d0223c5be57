/*
 * Stand-in for the Navigation SDK's Navigator type: only the members the rider app calls.
 * LocationNavigator is the one that NavigationApi hands out.
 */
package com.google.android.libraries.navigation

import com.google.android.gms.maps.model.LatLng

interface Navigator {
    enum class RouteStatus { OK, NO_ROUTE_FOUND, NETWORK_ERROR, QUOTA_CHECK_FAILED, LOCATION_UNKNOWN, LOCATION_DISABLED }

    fun interface RouteChangedListener { fun onRouteChanged() }

    fun interface ArrivalListener { fun onArrival(event: ArrivalEvent) }

    class ArrivalEvent(val isFinalDestination: Boolean)

    class RouteSegment(val latLngs: List<LatLng>)

    /** Spoken turn prompts with alerts; the Bluetooth flag is ORed onto a mode. */
    object AudioGuidance {
        const val VOICE_ALERTS_AND_GUIDANCE = 3
        const val BLUETOOTH_AUDIO = 4
    }

    val currentRouteSegment: RouteSegment?

    fun setDestination(waypoint: Waypoint): ListenableResultFuture<RouteStatus>
    fun registerServiceForNavUpdates(packageName: String, className: String, options: NavigationUpdatesOptions): Boolean
    fun unregisterServiceForNavUpdates(): Boolean
    fun addRouteChangedListener(listener: RouteChangedListener)
    fun removeRouteChangedListener(listener: RouteChangedListener)
    fun addArrivalListener(listener: ArrivalListener)
    fun removeArrivalListener(listener: ArrivalListener)
    fun setAudioGuidance(guidance: Int)
    fun startGuidance()
    fun stopGuidance()
    fun clearDestinations()
}

interface ListenableResultFuture<T> {
    fun interface OnResultListener<T> { fun onResult(result: T) }

    fun setOnResultListener(listener: OnResultListener<T>)
}
