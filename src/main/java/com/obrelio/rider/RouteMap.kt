/*
 * Builds the rider's delivery map from delivery and restaurant JSON. Valid pickup, customer and
 * rider coordinates become labelled points, and the server's encoded route polyline is decoded
 * into a path. The path is kept only if it ends near the active destination, then trimmed to start
 * where the rider is. Rider location and route are dropped when the delivery is not accepted, is
 * closed, or carries timestamps outside a freshness window. RoutePanel runs this pipeline on each
 * composition and passes the points, the trimmed path and a remembered viewport to NativeRouteMap.
 */
package com.obrelio.rider

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.cos

/**
 * Returns null when a coordinate is not a number or is out of range, so callers can drop bad
 * points with listOfNotNull.
 */
internal fun routePoint(value: JsonObject, title: String): RoutePoint? {
    val lat = text(value, "lat").toDoubleOrNull()
    val lng = text(value, "lng").toDoubleOrNull()
    return if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
        RoutePoint(lat, lng, title)
    } else null
}

// Directions to the target's valid coordinates, else to its address.
internal fun navigationUrl(target: JsonObject): String {
    val point = routePoint(target, "")
    val destination = if (point != null) "${point.lat},${point.lng}" else text(target, "address")
    return "https://www.google.com/maps/dir/?api=1&destination=" + java.net.URLEncoder.encode(destination, "UTF-8")
}

internal fun riderMapPoints(
    d: Delivery,
    restaurant: JsonObject,
    now: Long,
    localFix: JsonObject = emptyObject,
    localAt: Long = 0L
): List<RoutePoint> {
    // The copy forces canonical_state to out_for_delivery before calling target, so the Customer
    // point is looked up as it would be for that state, whatever the delivery's real state is.
    val target = d.copy(raw = JsonObject(d.raw + ("canonical_state" to JsonPrimitive("out_for_delivery")))).target(restaurant)
    val riderLocation = riderMapLocation(d, now, localFix, localAt)
    return listOfNotNull(
        routePoint(restaurant, "Pickup"),
        routePoint(target, "Customer"),
        riderLocation?.let { routePoint(it, "Rider") }
    )
}

// Prefers a fresh device fix unless the server location is newer and still fresh.
internal fun riderMapLocation(d: Delivery, now: Long, localFix: JsonObject, localAt: Long): JsonObject? {
    if (!d.accepted || d.closed) return null
    // location_epoch is in seconds; multiplying by 1000 lets it be compared with the millisecond
    // values now and localAt.
    val serverAt = number(d.raw, "location_epoch").toLong() * 1000
    // The device fix counts only if it is at most 20 s old or at most 5 s ahead of now. For
    // example, with now 100000 and localAt 85000 the age is 15000 and passes, while localAt 75000
    // fails.
    val deviceLocation = localFix.takeIf {
        localAt > 0 && now - localAt in -5000L..20000L && routePoint(it, "Rider") != null
    }
    // The server location is tried when no usable device fix exists or when it is newer, and it
    // gets a wider 150 s window. If it fails, the device fix is returned, which may be null.
    if (deviceLocation == null || localAt < serverAt) {
        val serverLocation = obj(d.raw, "location").takeIf {
            serverAt > 0 && now - serverAt in -5000L..150000L && routePoint(it, "Rider") != null
        }
        if (serverLocation != null) return serverLocation
    }
    return deviceLocation
}

internal fun riderMapPath(d: Delivery, now: Long): List<RoutePoint> {
    // Both values are epoch seconds, checked against now / 1000 below.
    val locationAge = number(d.raw, "location_epoch").toLong()
    val route = obj(d.raw, "route")
    // The route's own calculated_epoch wins; route_epoch is used only when that is zero or
    // negative.
    val routeAge = (number(route, "calculated_epoch").toLong().takeIf { it > 0 }
        ?: number(d.raw, "route_epoch").toLong())
    val serverTime = now / 1000
    if (
        !d.accepted || d.closed || locationAge <= 0 || routeAge <= 0 ||
        serverTime - locationAge !in -5L..150L || serverTime - routeAge !in -5L..150L
    ) return emptyList()
    val encoded = text(route, "polyline")
    if (encoded.length !in 2..100_000) return emptyList()
    // Encoded polyline with 1e-5 precision; any malformed input yields an empty path.
    return runCatching {
        // Standard encoded polyline decoding. Each character minus 63 gives 5 data bits, and
        // values of 32 or more mean another chunk follows. The low bit of the result carries the
        // sign: "?" decodes to 0, "A" to 1 and "@" to -1.
        var index = 0
        fun next(): Long {
            var result = 0L
            var shift = 0
            do {
                // Capping shift at 30 limits a value to seven chunks. Running out of input throws,
                // and runCatching turns that into an empty path.
                require(index < encoded.length && shift <= 30)
                val char = encoded[index++].code - 63
                require(char in 0..63)
                result = result or ((char and 31).toLong() shl shift)
                shift += 5
            } while (char >= 32)
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }
        val result = ArrayList<RoutePoint>()
        var lat = 0L
        var lng = 0L
        // Values are deltas accumulated into lat and lng. A trailing latitude without a longitude
        // throws, so the whole path is discarded.
        while (index < encoded.length) {
            lat += next()
            lng += next()
            val latValue = lat / 100_000.0
            val lngValue = lng / 100_000.0
            require(latValue in -90.0..90.0 && lngValue in -180.0..180.0)
            result += RoutePoint(latValue, lngValue, "Route")
        }
        result
    }.getOrDefault(emptyList())
}

/**
 * Before drop-off the Customer point is hidden, so only pickup and rider are shown.
 */
internal fun activeRoutePoints(points: List<RoutePoint>, dropoff: Boolean) =
    if (dropoff) points else points.filterNot { it.title == "Customer" }

// Keeps the route only if it ends within 250 m of the destination.
internal fun routeForDestination(route: List<RoutePoint>, destination: RoutePoint?): List<RoutePoint> {
    // A route that is empty, has a single point or has no destination yields an empty list.
    val end = route.lastOrNull() ?: return emptyList()
    if (destination == null || route.size < 2) return emptyList()
    // Flat-earth distance uses 111320 m per degree. Longitude differences are wrapped into
    // -180..180: 179.9 - (-179.9) = 359.8 becomes -0.2. The 62500 limit is 250 m squared.
    val latMeters = (end.lat - destination.lat) * 111_320.0
    val lngMeters = ((end.lng - destination.lng + 540) % 360 - 180) *
        (cos(destination.lat * Math.PI / 180) * 111_320.0)
    return if (latMeters * latMeters + lngMeters * lngMeters <= 62_500.0) route else emptyList()
}

// Trims the route to start at the rider's projection onto the nearest segment (within 100 m).
internal fun remainingRoute(route: List<RoutePoint>, rider: RoutePoint?): List<RoutePoint> {
    if (rider == null || route.size < 2) return route
    // Works in metres on a plane centred on the rider. The cosine floor of .01 keeps the scale
    // non-zero near the poles.
    val scale = 111_320 * cos(rider.lat * Math.PI / 180).coerceAtLeast(.01)
    fun x(point: RoutePoint) = ((point.lng - rider.lng + 540) % 360 - 180) * scale
    fun y(point: RoutePoint) = (point.lat - rider.lat) * 111_320
    var best = Double.POSITIVE_INFINITY
    var index = 0
    var progress = 0.0
    for (candidate in 0 until route.lastIndex) {
        val start = route[candidate]
        val end = route[candidate + 1]
        val x0 = x(start); val y0 = y(start)
        val dx = x(end) - x0; val dy = y(end) - y0
        val length = dx * dx + dy * dy
        if (length == 0.0) continue
        // t is where the rider projects onto the segment, clamped to its ends. Zero-length
        // segments were skipped above to avoid dividing by zero.
        val t = (-(x0 * dx + y0 * dy) / length).coerceIn(0.0, 1.0)
        val px = x0 + t * dx; val py = y0 + t * dy
        if (px * px + py * py < best) { best = px * px + py * py; index = candidate; progress = t }
    }
    // 10000 is 100 m squared; a rider farther from every segment keeps the full route.
    if (best > 10_000) return route
    val start = route[index]
    val end = route[index + 1]
    // The projected point becomes the new start, with longitude interpolated along the wrapped
    // delta and re-wrapped. At t ≥ .9999 it equals the segment end, so that end is dropped too.
    // For A, B, C with the rider halfway along A–B, the result is the midpoint, B, C.
    return listOf(RoutePoint(start.lat + progress * (end.lat - start.lat),
        (start.lng + progress * ((end.lng - start.lng + 540) % 360 - 180) + 540) % 360 - 180, "Route")) +
        route.drop(index + if (progress >= .9999) 2 else 1)
}

internal fun routeViewportStops(points: List<RoutePoint>): List<RoutePoint> {
    val stops = points.filterNot { it.title == "Rider" }
    // Only the Customer point is kept if present; otherwise the remaining stops, such as Pickup,
    // are used.
    return stops.firstOrNull { it.title == "Customer" }?.let(::listOf) ?: stops
}

@Composable
internal fun rememberRouteViewport(
    points: List<RoutePoint>,
    route: List<RoutePoint>
): List<RoutePoint> {
    val stopKey = routeViewportStops(points)
    // Keyed on the stops, so the captured rider and route reset when the stops change.
    val initialRider = remember(stopKey) { mutableStateOf<RoutePoint?>(null) }
    val initialRoute = remember(stopKey) { mutableStateOf(emptyList<RoutePoint>()) }
    val latestRider = points.firstOrNull { it.title == "Rider" }
    // The first rider fix and the first route of two or more points are stored once, after
    // composition, so the viewport does not follow later movement.
    if (
        (initialRider.value == null && latestRider != null) ||
        (initialRoute.value.isEmpty() && route.size > 1)
    ) SideEffect {
        if (initialRider.value == null) initialRider.value = latestRider
        if (initialRoute.value.isEmpty() && route.size > 1) initialRoute.value = route
    }
    val viewportRoute = initialRoute.value.ifEmpty {
        if (route.size > 1) route else listOfNotNull(initialRider.value ?: latestRider)
    }
    return stopKey + viewportRoute
}

@Composable
internal fun MapUnavailable(modifier: Modifier) {
    Surface(modifier, color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(
            "Map unavailable",
            Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
internal fun RoutePanel(
    d: Delivery,
    restaurant: JsonObject,
    platform: RiderPlatform,
    now: Long = nowMillis(),
    stale: Boolean = false
) {
    // No device fix is passed, so the rider point comes only from the server location.
    val points = activeRoutePoints(riderMapPoints(d, restaurant, now), d.dropoff)
    val rider = points.find { it.title == "Rider" }
    val route = riderMapPath(d, now)
    val remaining = routeForDestination(route, points.find {
        it.title == if (d.dropoff) "Customer" else "Pickup"
    })
    // A stale connection outranks a GPS fix, which outranks an accepted delivery still waiting for
    // one.
    val routeStatus = when {
        stale -> "Connection interrupted"
        rider != null -> "GPS synced"
        d.accepted -> "Waiting for GPS"
        else -> "Route preview"
    }
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    if (d.dropoff) "Drop-off route" else "Pickup route",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    routeStatus,
                    color = if (stale) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Keying on id and dropoff recreates the map and its remembered viewport when the
            // delivery or leg changes.
            key(d.id, d.dropoff) {
                NativeRouteMap(
                    points,
                    Modifier.fillMaxWidth().height(256.dp).clip(RoundedCornerShape(4.dp)),
                    remainingRoute(remaining, rider),
                    rememberRouteViewport(points, remaining)
                )
            }
            if (rider != null && stale) Text(
                "Showing the last synced position.",
                Modifier.padding(start = 16.dp, top = 10.dp),
                style = MaterialTheme.typography.bodySmall
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Uses the delivery's real target rather than the copy with a forced state used
                // for map points.
                TextButton({ platform.openUrl(navigationUrl(d.target(restaurant))) }) {
                    Text("Open in Maps")
                }
            }
        }
    }
}
