/*
 * Runs turn-by-turn guidance to one destination on Android and draws it as a banner over the rider
 * route map. The composable asks the platform for a Navigator and sets the destination. Once a
 * route is found, it registers RiderNavigationFeedService for nav updates, adds route, arrival and
 * road-snapped location listeners, and starts guidance. The callbacks write into remembered
 * Compose state, while turn data arrives through the shared RiderNavigationFeedService.updates
 * flow. The banner text is derived from both. Everything is keyed on activity and destination, so
 * changing either disposes the effect, undoing what was set up before it starts again.
 */
package com.obrelio.rider

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.location.Location

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.android.libraries.mapsplatform.turnbyturn.model.NavInfo
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.NavigationUpdatesOptions
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.RoadSnappedLocationProvider
import com.google.android.libraries.navigation.Waypoint

/**
 * Android side of the shared declaration, so callers on this platform may show NativeGuidanceMap.
 */
val supportsNativeGuidance = true

@Composable
fun NativeGuidanceMap(
    destination: RoutePoint,
    points: List<RoutePoint>,
    route: List<RoutePoint>,
    viewport: List<RoutePoint>,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Null when no Activity is found among the context's wrappers; the effect then only shows an
    // unavailable message.
    val activity = remember(context) { context.findActivity() }
    // Every piece of state shares the effect's keys, so a new destination resets the position,
    // route, status and flags to their initial values.
    var snapped by remember(activity, destination) { mutableStateOf<RoutePoint?>(null) }
    var sdkRoute by remember(activity, destination) { mutableStateOf<List<RoutePoint>>(emptyList()) }
    var statusText by remember(activity, destination) { mutableStateOf("Finding a route…") }
    var started by remember(activity, destination) { mutableStateOf(false) }
    var arrived by remember(activity, destination) { mutableStateOf(false) }
    // The same flow is cleared by this effect on start and on dispose, so payloads from an earlier
    // session are not shown.
    val navInfo by RiderNavigationFeedService.updates.collectAsState()

    DisposableEffect(activity, destination) {
        // SDK callbacks can arrive after disposal; each one checks this flag, which onDispose sets
        // to false first.
        var attached = true
        var navigator: Navigator? = null
        var locationProvider: RoadSnappedLocationProvider? = null
        var serviceRegistered = false
        var lastElapsedRealtimeNanos = 0L

        val locationListener = object : RoadSnappedLocationProvider.LocationListener {
            override fun onLocationChanged(location: Location) {
                // Fixes not newer than the last accepted one are dropped, so a repeated fix with
                // the same timestamp is ignored; the 0 start lets the first fix through.
                if (!attached || location.elapsedRealtimeNanos <= lastElapsedRealtimeNanos) return
                lastElapsedRealtimeNanos = location.elapsedRealtimeNanos
                snapped = RoutePoint(location.latitude, location.longitude, "Rider")
            }

            // Only the road-snapped position moves the rider marker.
            override fun onRawLocationUpdate(location: Location) = Unit
        }

        // Re-reads the navigator's current segment on every route change, since the callback
        // carries no route itself.
        val routeListener = Navigator.RouteChangedListener {
            if (attached) sdkRoute = routeFrom(navigator)
        }

        // Only arrival at the final destination sets arrived, and it stays set until the keys
        // change.
        val arrivalListener = Navigator.ArrivalListener { event ->
            if (attached && event.isFinalDestination) arrived = true
        }

        // Drop any stale guidance payload before starting.
        RiderNavigationFeedService.updates.value = null

        if (activity == null) {
            statusText = "Navigation is unavailable on this screen."
        } else {
            // The result comes back asynchronously through onNavigatorReady or onError.
            NavigationApi.getNavigator(
                activity,
                object : NavigationApi.NavigatorListener {
                    override fun onNavigatorReady(ready: Navigator) {
                        if (!attached) return
                    // Stored before routing completes, so onDispose can clear destinations even if
                    // the route request fails.
                    navigator = ready

                        // A destination titled "Pickup" gets the restaurant title; any other title
                        // is treated as a drop-off.
                        val pending = ready.setDestination(
                            Waypoint.builder()
                                .setLatLng(destination.lat, destination.lng)
                                .setTitle(if (destination.title == "Pickup") "Restaurant pickup" else "Customer drop-off")
                                .build(),
                        )

                        pending.setOnResultListener { status ->
                            if (!attached) return@setOnResultListener
                            // On any non-OK status guidance never starts, started stays false, and
                            // the headline shows this message.
                            if (status != Navigator.RouteStatus.OK) {
                                statusText = when (status) {
                                    Navigator.RouteStatus.LOCATION_UNKNOWN,
                                    Navigator.RouteStatus.LOCATION_DISABLED,
                                    -> "Waiting for GPS. Tap Stop and try again once GPS is live."

                                    else -> "Couldn't find a route. Tap Stop and try again."
                                }
                                return@setOnResultListener
                            }

                            val updatesOptions = NavigationUpdatesOptions.builder()
                                .setNumNextStepsToPreview(0)
                                .setGeneratedStepImagesType(NavigationUpdatesOptions.GeneratedStepImagesType.BITMAP)
                                .setDisplayMetrics(context.resources.displayMetrics)
                                .build()
                            // Kept because onDispose only removes listeners, unregisters and stops
                            // guidance when registration succeeded.
                            serviceRegistered = ready.registerServiceForNavUpdates(
                                context.packageName,
                                RiderNavigationFeedService::class.java.name,
                                updatesOptions,
                            )
                            if (!serviceRegistered) {
                                statusText = "Live turns are unavailable. Tap Stop and try again."
                                return@setOnResultListener
                            }

                            // Listeners are added only after registration succeeds, so the
                            // conditional removal in onDispose always matches what was added.
                            ready.addRouteChangedListener(routeListener)
                            ready.addArrivalListener(arrivalListener)

                            locationProvider = NavigationApi.getRoadSnappedLocationProvider(activity.application)
                            locationProvider?.addLocationListener(locationListener)

                            ready.setAudioGuidance(Navigator.AudioGuidance.VOICE_ALERTS_AND_GUIDANCE or Navigator.AudioGuidance.BLUETOOTH_AUDIO)
                            ready.startGuidance()
                            // Seeds the route at once instead of waiting for the first route
                            // change.
                            sdkRoute = routeFrom(navigator)
                            started = true
                            // This text remains the headline until the feed supplies a step
                            // instruction or road name.
                            statusText = "Waiting for live directions…"
                        }
                    }

                    override fun onError(errorCode: Int) {
                        if (!attached) return
                        statusText = when (errorCode) {
                            1 -> "In-app navigation is unavailable for this build."
                            2 -> "Accept the navigation terms to start guidance."
                            4 -> "Allow precise location to start guidance."
                            else -> "Navigation is temporarily unavailable."
                        }
                    }
                },
            )
        }

        // The flag is cleared first so any callback already queued becomes a no-op during
        // teardown.
        onDispose {
            attached = false
            locationProvider?.removeLocationListener(locationListener)
            if (serviceRegistered) {
                navigator?.run {
                    removeRouteChangedListener(routeListener)
                    removeArrivalListener(arrivalListener)
                    unregisterServiceForNavUpdates()
                    stopGuidance()
                }
            }
            // Runs whenever a navigator was obtained, including when routing or registration
            // failed.
            navigator?.clearDestinations()
            RiderNavigationFeedService.updates.value = null
        }
    }

    // Before the first snapped fix, the rider position falls back to the first point titled
    // "Rider", or none.
    val riderPoint = snapped ?: points.firstOrNull { it.title == "Rider" }
    // Live figures are only shown while guidance is en route.
    val activeInfo = navInfo?.takeIf { started && it.navState == NavInfo.NavState.ENROUTE }
    // Null unless guidance has started and the feed reports en route, so the headline falls back
    // to status text otherwise.
    val currentStep = activeInfo?.currentStep
    val markers = listOfNotNull(riderPoint, destination)
    // A route from the SDK with more than one point is trimmed from the rider's position; the
    // passed-in route is used when it has fewer points.
    val mapRoute = remember(sdkRoute, route, riderPoint) {
        if (sdkRoute.size > 1) remainingRoute(sdkRoute, riderPoint) else route
    }

    // Arrival wins over rerouting. Rerouting reads navInfo directly because activeInfo is null
    // outside en route. After that come instruction text, road name, then status.
    val headline = when {
        arrived -> "You've arrived"
        started && navInfo?.navState == NavInfo.NavState.REROUTING -> "Finding a new route…"
        else -> currentStep?.fullInstructionText?.takeIf { it.isNotBlank() }
            ?: currentStep?.fullRoadName?.takeIf { it.isNotBlank() }
            ?: statusText
    }
    // A negative distance is treated as unknown and hides the step distance.
    val stepDistance = activeInfo?.distanceToCurrentStepMeters?.takeIf { it >= 0 }?.guidanceDistance()
    // Figures to the final destination are preferred, with the next destination's used when they
    // are null.
    val remainingMeters = activeInfo?.distanceToFinalDestinationMeters ?: activeInfo?.distanceToNextDestinationMeters
    val remainingSeconds = activeInfo?.timeToFinalDestinationSeconds ?: activeInfo?.timeToNextDestinationSeconds
    // For example, 2500 m and 125 s give "2.5 km · 3 min"; with only a time, no separator is
    // added.
    val detail = buildString {
        remainingMeters?.takeIf { it >= 0 }?.let { append(it.guidanceDistance()) }
        remainingSeconds?.takeIf { it >= 0 }?.let {
            if (isNotEmpty()) append(" · ")
            append(it.guidanceDuration())
        }
    }

    Box(modifier = modifier) {
        // The map fills the box, and the banner below is overlaid on its top edge.
        AndroidRiderRouteMap(markers, Modifier.matchParentSize(), mapRoute, viewport, riderPoint)

        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(8.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            color = if (isSystemInDarkTheme()) Color(0xFF183F33) else Color(0xFF075640),
            contentColor = Color.White,
            shadowElevation = 3.dp,
        ) {
            val iconTint = Color(0xFFBEF8D9)
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val maneuver = currentStep?.maneuverBitmap
                // The feed's maneuver bitmap is tinted to match the text; without one, a generic
                // directions icon is shown.
                if (maneuver != null) {
                    Image(
                        bitmap = maneuver.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        colorFilter = ColorFilter.tint(iconTint),
                    )
                } else {
                    RiderIcon("Directions", Modifier.size(24.dp), iconTint)
                }
                Column(Modifier.weight(1f)) {
                    // Step distance and remaining totals are hidden once arrived.
                    stepDistance?.takeIf { !arrived }?.let {
                        Text(it, color = iconTint, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    }
                    Text(
                        headline,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    if (detail.isNotBlank() && !arrived) {
                        Text("$detail remaining", color = iconTint, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

private fun routeFrom(navigator: Navigator?): List<RoutePoint> {
    // Empty when there is no navigator or no current segment, which makes mapRoute fall back to
    // the passed-in route.
    val lines = navigator?.currentRouteSegment?.latLngs ?: return emptyList()
    return lines.map { RoutePoint(it.latitude, it.longitude, "Route") }
}

/**
 * Kilometres are truncated to one decimal, not rounded: 999 gives "999 m", 1250 gives "1.2 km",
 * and 12980 gives "12.9 km".
 */
private fun Int.guidanceDistance(): String = when {
    this < 1_000 -> "$this m"
    else -> "${this / 1_000}.${(this % 1_000) / 100} km"
}

private fun Int.guidanceDuration(): String {
    // Partial minutes round up: 61 s gives 2 min and 120 s gives 2 min. At 60 minutes or more,
    // hours are split off, so 3660 s gives "1 h 1 min" and 3600 s gives "1 h 0 min".
    val minutes = this / 60 + if (this % 60 == 0) 0 else 1
    return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
}

/**
 * Walks the baseContext chain until an Activity is found, returning null once a context that is
 * not a wrapper is reached.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
