/*
 * Stand-in for the Navigation SDK's navigation engine, which can't be had here: guidance to one
 * waypoint along the straight line from the phone's last GPS fix, at a fixed riding speed. While
 * guidance runs, each new fix sends the service registered for nav updates a turn-by-turn bundle
 * (message 7200), and within 30 m of the waypoint the arrival listeners hear of the final
 * destination.
 */
package com.google.android.libraries.navigation

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.android.gms.maps.model.LatLng
import kotlin.math.roundToInt

internal class LocationNavigator(private val context: Context) : Navigator {
    private val locations = context.getSystemService(LocationManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val routeListeners = mutableListOf<Navigator.RouteChangedListener>()
    private val arrivalListeners = mutableListOf<Navigator.ArrivalListener>()
    private var destination: Waypoint? = null
    private var feed: Messenger? = null
    private var connection: ServiceConnection? = null
    private var guiding = false
    private val gps = LocationListener(::guide)

    private fun lastFix(): Location? = runCatching { locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()

    override val currentRouteSegment: Navigator.RouteSegment?
        get() {
            val to = destination ?: return null
            val from = lastFix() ?: return null
            return Navigator.RouteSegment(listOf(LatLng(from.latitude, from.longitude), LatLng(to.latitude, to.longitude)))
        }

    override fun setDestination(waypoint: Waypoint): ListenableResultFuture<Navigator.RouteStatus> {
        destination = waypoint
        // Reports OK whenever a last fix exists, with no route lookup at all, so NO_ROUTE_FOUND or
        // NETWORK_ERROR, which the Navigation SDK can return, never come from here.
        val status = if (lastFix() == null) Navigator.RouteStatus.LOCATION_UNKNOWN else Navigator.RouteStatus.OK
        routeListeners.toList().forEach { it.onRouteChanged() }
        return object : ListenableResultFuture<Navigator.RouteStatus> {
            override fun setOnResultListener(listener: ListenableResultFuture.OnResultListener<Navigator.RouteStatus>) {
                main.post { listener.onResult(status) }
            }
        }
    }

    /**
     * The options are never read, so no step previews or maneuver images are sent, unlike the
     * Navigation SDK.
     */
    override fun registerServiceForNavUpdates(packageName: String, className: String, options: NavigationUpdatesOptions): Boolean {
        val bound = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                feed = binder?.let(::Messenger)
                lastFix()?.let(::guide)
            }
            override fun onServiceDisconnected(name: ComponentName?) { feed = null }
        }
        if (!context.bindService(Intent().setClassName(packageName, className), bound, Context.BIND_AUTO_CREATE)) return false
        connection = bound
        return true
    }

    override fun unregisterServiceForNavUpdates(): Boolean {
        val bound = connection ?: return false
        context.unbindService(bound)
        connection = null; feed = null
        return true
    }

    override fun addRouteChangedListener(listener: Navigator.RouteChangedListener) { routeListeners += listener }
    override fun removeRouteChangedListener(listener: Navigator.RouteChangedListener) { routeListeners -= listener }
    override fun addArrivalListener(listener: Navigator.ArrivalListener) { arrivalListeners += listener }
    override fun removeArrivalListener(listener: Navigator.ArrivalListener) { arrivalListeners -= listener }
    /**
     * Ignores the mode and plays nothing, where the Navigation SDK speaks turn prompts in the mode
     * given.
     */
    override fun setAudioGuidance(guidance: Int) = Unit

    override fun startGuidance() {
        guiding = true
        runCatching { locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gps, Looper.getMainLooper()) }
        lastFix()?.let(::guide)
    }

    override fun stopGuidance() {
        guiding = false
        locations.removeUpdates(gps)
    }

    override fun clearDestinations() { destination = null }

    /** Sends the feed where the rider stands against the waypoint, and tells of arrival. */
    private fun guide(fix: Location) {
        val to = destination ?: return
        if (!guiding) return
        val metres = FloatArray(1).also { Location.distanceBetween(fix.latitude, fix.longitude, to.latitude, to.longitude, it) }[0].roundToInt()
        val step = Bundle().apply { putString("fullInstructionText", "Head to ${to.title}") }
        val info = Bundle().apply {
            putString("navState", "ENROUTE")
            putBundle("currentStep", step)
            putInt("distanceToCurrentStepMeters", metres)
            putInt("distanceToFinalDestinationMeters", metres)
            // The waypoint is the only step, so both distances are the same, e.g. 500 m; the time
            // is then 500 / 5.56 ≈ 90 s, not the Navigation SDK's estimate along the route.
            putInt("timeToFinalDestinationSeconds", (metres / RIDING_METRES_PER_SECOND).roundToInt())
        }
        feed?.send(Message.obtain(null, 7200).apply { data = info })
        if (metres <= ARRIVAL_METRES) arrivalListeners.toList().forEach { it.onArrival(Navigator.ArrivalEvent(true)) }
    }

    private companion object {
        const val RIDING_METRES_PER_SECOND = 20 / 3.6
        const val ARRIVAL_METRES = 30
    }
}

/** The phone's GPS fixes, passed to each listener as they come: there is no road snapping here. */
internal class GpsLocationProvider(context: Context) : RoadSnappedLocationProvider {
    private val locations = context.getSystemService(LocationManager::class.java)
    private val listening = mutableMapOf<RoadSnappedLocationProvider.LocationListener, LocationListener>()

    override fun addLocationListener(listener: RoadSnappedLocationProvider.LocationListener) {
        val gps = LocationListener { fix -> listener.onRawLocationUpdate(fix); listener.onLocationChanged(fix) }
        runCatching { locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gps, Looper.getMainLooper()) }
            .onSuccess { listening[listener] = gps }
    }

    override fun removeLocationListener(listener: RoadSnappedLocationProvider.LocationListener) {
        listening.remove(listener)?.let(locations::removeUpdates)
    }
}
