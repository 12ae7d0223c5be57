/*
 * Shows the rider's delivery map on Android by hosting a Google MapView inside Compose, or shows a
 * static overview when there are no points or the map can't run. AndroidRiderRouteMap creates the
 * MapView and drives its lifecycle from one DisposableEffect. When getMapAsync delivers the
 * GoogleMap into state, separate effects keyed on it apply the style, sync destination pins, move
 * the scooter, draw the route and place the camera. Marker and polyline holders are remembered per
 * GoogleMap, so a new map instance starts with none. The static overview covers the map until
 * tiles report loaded, and destinationPin and riderMapStyle build the pin bitmaps and the style
 * JSON.
 */
package com.obrelio.rider

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.doOnLayout
import com.obrelio.rider.resources.Res
import com.obrelio.rider.resources.delivery_rider_scooter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.imageResource
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Platform entry point that delegates with follow left at its default null, so maps opened this
 * way always fit the viewport and never follow the rider.
 */
@Composable
fun NativeRouteMap(
    points: List<RoutePoint>,
    modifier: Modifier,
    route: List<RoutePoint>,
    viewport: List<RoutePoint>,
) = AndroidRiderRouteMap(points, modifier, route, viewport)

/**
 * A non-null follow point turns off viewport fitting and keeps the camera centred on that point
 * instead; the points list supplies both the rider (by title) and the destination pins.
 */
@Composable
fun AndroidRiderRouteMap(
    points: List<RoutePoint>,
    modifier: Modifier,
    route: List<RoutePoint>,
    viewport: List<RoutePoint>,
    follow: RoutePoint? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Camera inset of 43dp in pixels; for example, density 3.0 gives 129 px, which is capped later
    // for small views.
    val edgePadding = (43 * density).roundToInt()
    val isSystemInDarkTheme = isSystemInDarkTheme()
    val followEnabled = follow != null
    // The live map needs both a configured API key and Google Play services;
    // otherwise show the static overview.
    val mapsAvailable = remember(context) {
        // GET_META_DATA is needed or the metaData bundle is not filled in; a missing bundle or key
        // leaves apiKey null.
        val apiKey = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        ).metaData?.getString("com.google.android.geo.API_KEY")
        // orEmpty makes a null key and a blank key both count as unavailable, and the Play
        // services check runs only when the key is present.
        !apiKey.orEmpty().isBlank() &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
    // These early returns happen before any map object is created, so the fallback paths never
    // build a MapView.
    if (points.isEmpty()) { MapUnavailable(modifier); return }
    if (!mapsAvailable) { RouteOverview(points, route, viewport, modifier); return }

    // ── Scooter asset: scaled once per bitmap and density ─────────────────────---
    val scooterIcon = imageResource(Res.drawable.delivery_rider_scooter)
    // The scooter is scaled to 61dp wide, and the height keeps the source aspect ratio. For
    // example, at density 3 with a 200x240 source: w = 183, h = 183*240/200 = 219.6, rounded to
    // 220. coerceAtLeast(1) keeps both sizes valid for createScaledBitmap.
    val scooterBitmap = remember(scooterIcon, density) {
        val w = (61 * density).roundToInt().coerceAtLeast(1)
        val h = (w.toFloat() * scooterIcon.height / scooterIcon.width).roundToInt().coerceAtLeast(1)
        Bitmap.createScaledBitmap(scooterIcon.asAndroidBitmap(), w, h, true)
    }

    // MapView lifecycle — keep it alive for the composition's lifetime.
    val mapView = remember(context) { MapView(context).apply { onCreate(null) } }
    // Stays null until the getMapAsync callback assigns it; every map effect below is keyed on it
    // and does nothing while it is null.
    var googleMap by remember(mapView) { mutableStateOf<GoogleMap?>(null) }
    // Google may never call onMapLoaded when tiles can't load. If the map hasn't loaded
    // within a few seconds, stop the loading animation on the summary shown instead.
    var mapLoaded by remember(mapView) { mutableStateOf(false) }
    var mapStalled by remember(mapView) { mutableStateOf(false) }
    // Keying on mapLoaded restarts this effect when loading finishes, which cancels the pending
    // delay. If the stall was already flagged, it is never cleared.
    LaunchedEffect(mapView, mapLoaded) {
        if (!mapLoaded) {
            delay(6_000)
            mapStalled = true
        }
    }
    // The rider is the first point titled exactly "Rider". Every other point becomes a pin keyed
    // by its title, so points with the same title share one marker, and the last one's position
    // wins.
    val rider = points.firstOrNull { it.title == "Rider" }
    val destinationPoints = points.filter { it.title != "Rider" }
    // Long-lived map objects, observable so attach effects re-run once the map arrives.
    val markers = remember(googleMap) { mutableMapOf<String, Marker>() }
    var scooter by remember(googleMap) { mutableStateOf<Marker?>(null) }
    var routeCasing by remember(googleMap) { mutableStateOf<Polyline?>(null) }
    var routeStroke by remember(googleMap) { mutableStateOf<Polyline?>(null) }

    // ── MapView lifecycle + map configuration ───────────────────────────────---
    DisposableEffect(mapView) {
        // Guards the async map callback and the load callback, which can arrive after this effect
        // has been disposed.
        var disposed = false
        // The MapView is owned here rather than by a lifecycle observer, so start and resume are
        // called by hand, and onDispose reverses them in the opposite order.
        mapView.onStart()
        mapView.onResume()
        mapView.getMapAsync { map ->
            if (disposed) return@getMapAsync
            with(map.uiSettings) {
                isMapToolbarEnabled = false
                isZoomControlsEnabled = false
                // All gestures are off, so the camera moves only through the effects below.
                setAllGesturesEnabled(false)
                isCompassEnabled = false
            }
            // Pure backdrop: suppress every marker InfoWindow (default + custom).
            map.setOnMarkerClickListener { true }
            map.setOnMapLoadedCallback { if (!disposed) mapLoaded = true }
            // Drop the building meshes.
            map.isBuildingsEnabled = false
            // Assigning the map is what triggers every effect keyed on googleMap.
            googleMap = map
        }
        onDispose {
            disposed = true
            // Tear down the native map and drop the stale GoogleMap reference.
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
            // Clearing the map also drops the remembered marker and polyline holders, because they
            // are keyed on googleMap.
            googleMap = null
        }
    }

    // ── Theme: apply the map style once the map is live ─────────────────────---
    LaunchedEffect(googleMap, isSystemInDarkTheme) {
        // Runs again when the system theme flips, so the style follows light and dark mode without
        // rebuilding the map.
        googleMap?.setMapStyle(riderMapStyle(isSystemInDarkTheme))
    }

    // ── Destination pins: create once, move when the payload changes ────────---
    LaunchedEffect(googleMap, destinationPoints) {
        // markers is a plain map and not snapshot state, so only googleMap and destinationPoints
        // restart this effect.
        val map = googleMap ?: return@LaunchedEffect
        val activePins = destinationPoints.map { it.title }.toSet()
        (markers.keys - activePins).forEach { markers.remove(it)?.remove() }
        destinationPoints.forEach { point ->
            val existing = markers[point.title]
            if (existing == null) {
                // Only the title "Pickup" gets the green fork-and-knife pin; every other
                // destination gets the dark dot pin.
                val pickup = point.title == "Pickup"
                // If addMarker returns null, nothing is cached, so the next run of this effect
                // tries again.
                map.addMarker(
                    MarkerOptions()
                        .position(point.latLng())
                        .title(point.title)
                        .icon(BitmapDescriptorFactory.fromBitmap(destinationPin(pickup, density)))
                )?.let { markers[point.title] = it }
            } else existing.position = point.latLng()
        }
    }

    // ── Rider scooter: cheap marker update, eased short movements ────────────--
    LaunchedEffect(googleMap, rider) {
        val map = googleMap ?: return@LaunchedEffect
        if (rider == null) {
            scooter?.remove(); scooter = null; return@LaunchedEffect
        }
        val marker = scooter
        if (marker == null) {
            // zIndex 3 keeps the scooter above both route polylines, which use 0 and 1.
            scooter = map.addMarker(
                MarkerOptions()
                    .position(rider.latLng())
                    .title("Rider scooter")
                    .icon(BitmapDescriptorFactory.fromBitmap(scooterBitmap))
                    // The point about 83% down the bitmap sits on the coordinate.
                    .anchor(0.5f, 0.83f)
                    .zIndex(3f)
            )
        } else {
            val from = marker.position
            val to = rider.latLng()
            if (from == to) return@LaunchedEffect
            // Longitude delta wrapped into -180..180 so the shorter way round is taken.
            val latDelta = to.latitude - from.latitude
            // The +540 keeps the operand positive before %, for example from 179 to -179:
            // (-358+540)%360-180 = 2, an eastward step of 2 degrees.
            val lngDelta = ((to.longitude - from.longitude + 540) % 360) - 180
            // A jump larger than 0.05 degrees in either axis snaps into place; smaller moves are
            // eased over 700 ms.
            if (abs(latDelta) > 0.05 || abs(lngDelta) > 0.05) {
                marker.position = to
            } else {
                // animate suspends, so a new rider value cancels this effect mid-animation, and
                // the next run starts from wherever the marker has reached.
                animate(0f, 1f, animationSpec = tween(700, easing = LinearOutSlowInEasing)) { value, _ ->
                    marker.position = LatLng(
                        from.latitude + (to.latitude - from.latitude) * value,
                        from.longitude + lngDelta * value,
                    )
                }
            }
        }
    }

    // ── Route polylines: a casing under an accented core. Colors adapt to light/dark.
    DisposableEffect(googleMap, isSystemInDarkTheme, density) {
        val map = googleMap
        // The casing is 4dp wider than the stroke and sits under it, leaving a 2dp edge on each
        // side.
        val casing = map?.addPolyline(
            PolylineOptions()
                .width(13f * density)
                .color(if (isSystemInDarkTheme) Color.rgb(12, 47, 36) else Color.WHITE)
                .startCap(RoundCap())
                .endCap(RoundCap())
                .jointType(JointType.ROUND)
                .zIndex(0f),
        )
        val stroke = map?.addPolyline(
            PolylineOptions()
                .width(9f * density)
                .color(if (isSystemInDarkTheme) Color.rgb(106, 222, 164) else Color.rgb(0, 131, 77))
                .startCap(RoundCap())
                .endCap(RoundCap())
                .jointType(JointType.ROUND)
                .zIndex(1f),
        )
        routeCasing = casing
        routeStroke = stroke
        onDispose { stroke?.remove(); casing?.remove() }
    }
    // Keyed on the polyline holders as well as the route, so newly created polylines receive the
    // current path.
    LaunchedEffect(routeCasing, routeStroke, route) {
        val path = route.map { it.latLng() }
        routeCasing?.points = path
        routeStroke?.points = path
    }

    // ── Camera: fit the supplied viewport once the view has real dimensions ──---
    val latestViewport by rememberUpdatedState(viewport)
    // Returns early while follow mode is on; the follow effect owns the camera then.
    // latestViewport is kept current so the deferred layout callback can tell whether its viewport
    // is stale.
    LaunchedEffect(googleMap, viewport, followEnabled) {
        if (followEnabled) return@LaunchedEffect
        val map = googleMap ?: return@LaunchedEffect
        // distinct collapses repeated coordinates, so a viewport of one repeated point uses the
        // fixed zoom branch rather than a zero-size bounds.
        val latLngs = viewport.map(RoutePoint::latLng).distinct()
        if (latLngs.isEmpty()) return@LaunchedEffect
        // doOnLayout runs right away if the view is already laid out with no pending layout;
        // otherwise it waits for the next layout pass.
        mapView.doOnLayout {
            // Skip stale layouts: the viewport may have changed while waiting.
            if (mapView.isAttachedToWindow && viewport == latestViewport &&
                mapView.width > 0 && mapView.height > 0
            ) {
                // Never inset more than a third of the smaller side.
                val safeEdgePadding =
                    edgePadding.coerceAtMost((minOf(mapView.width, mapView.height) - 1) / 3)
                // Padding example: a 300x200 px view with a 129 px inset gives (200-1)/3 = 66, so
                // 66 px is used. One point is shown at zoom 16, and two or more are fitted inside
                // bounds built from every point.
                val update = if (latLngs.size == 1) {
                    CameraUpdateFactory.newLatLngZoom(latLngs.single(), 16f)
                } else {
                    val builder = LatLngBounds.builder()
                    for (latLng in latLngs) builder.include(latLng)
                    CameraUpdateFactory.newLatLngBounds(
                        builder.build(),
                        mapView.width,
                        mapView.height,
                        safeEdgePadding,
                    )
                }
                // moveCamera jumps without animation.
                map.moveCamera(update)
            }
        }
    }

    // ── Follow mode for an active rider delivery: the first fix jumps, later ones animate.
    var followInitialized by remember(googleMap, followEnabled) { mutableStateOf(false) }
    // followInitialized is reset when the map or followEnabled changes, so entering follow mode
    // again jumps first and then animates.
    LaunchedEffect(googleMap, follow) {
        val map = googleMap ?: return@LaunchedEffect
        if (follow == null) {
            // Leaving follow mode clears the top padding, so viewport fitting uses the full view.
            map.setPadding(0, 0, 0, 0)
            return@LaunchedEffect
        }
        // Top padding shifts the visible-region centre down below the top panel.
        map.setPadding(0, (64 * density).roundToInt(), 0, 0)
        val update = CameraUpdateFactory.newLatLngZoom(follow.latLng(), 17f)
        if (followInitialized) {
            // Later fixes glide for 650 ms with no completion callback; a new fix starts a new
            // animation.
            map.animateCamera(update, 650, null)
        } else {
            map.moveCamera(update)
            followInitialized = true
        }
    }

    Box(modifier) {
        // The factory returns the remembered MapView, so recomposition reuses the same native
        // view.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.matchParentSize().then(
                // Describe the map only once its tiles have loaded; until then the
                // overview on top is the accessible content.
                if (mapLoaded) Modifier.semantics {
                    contentDescription = "Delivery map with pickup, drop-off and latest synced rider position"
                } else Modifier,
            ),
        )
        // The overview is drawn on top of the map until tiles load; !mapStalled is passed as its
        // last argument.
        if (!mapLoaded) {
            RouteOverview(
                points,
                route,
                viewport,
                Modifier.matchParentSize(),
                !mapStalled,
            )
        }
    }
}

private fun RoutePoint.latLng() = LatLng(lat, lng)

/** Teardrop pin for delivery tracking: green with a white fork-and-knife glyph for the
 *  pickup, dark with a white dot for the drop-off. */
private fun destinationPin(pickup: Boolean, density: Float): Bitmap {
    // The pin is 46dp square in pixels, and the canvas is scaled so the drawing below always uses
    // 46 units; for example, density 2 gives 92 px at scale 2.0.
    val size = (46 * density).roundToInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.scale(size / 46f, size / 46f) // draw on a 46-unit grid
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Teardrop body: 46-unit box, tip at 23,43.
    val drop = Path().apply {
        // Three cubic curves trace the left flank, the round top and the right flank back to the
        // tip at (23,43).
        moveTo(23f, 43f)
        cubicTo(20f, 39f, 7f, 26f, 7f, 18f)
        cubicTo(7f, -2f, 39f, -2f, 39f, 18f)
        cubicTo(39f, 26f, 26f, 39f, 23f, 43f)
        close()
    }
    // White separation ring.
    paint.color = Color.WHITE
    // The ring is stroked before the fill. The fill then covers the inner half of the 3-unit
    // stroke, leaving a 1.5-unit white edge outside.
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 3f
    canvas.drawPath(drop, paint)
    // Fill: green for the pickup, dark for the drop-off.
    paint.style = Paint.Style.FILL
    paint.color = if (pickup) Color.rgb(0, 119, 69) else Color.rgb(40, 44, 42)
    canvas.drawPath(drop, paint)
    // Glyph: white strokes.
    paint.color = Color.WHITE
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 1.8f
    paint.strokeJoin = Paint.Join.ROUND
    // Only the pickup glyph uses round caps; the drop-off dot is a filled circle that needs no
    // caps.
    if (pickup) {
        paint.strokeCap = Paint.Cap.ROUND
        val glyph = Path().apply {
            // Fork tines and handle, then the knife blade.
            moveTo(17f, 11f); lineTo(17f, 16f); quadTo(20f, 20f, 23f, 16f); lineTo(23f, 11f)
            moveTo(20f, 11f); lineTo(20f, 25f)
            moveTo(28f, 25f); lineTo(28f, 11f); quadTo(25f, 13f, 25f, 19f); lineTo(28f, 19f)
        }
        canvas.drawPath(glyph, paint)
    } else {
        // Drop-off: a filled white dot.
        paint.style = Paint.Style.FILL
        canvas.drawCircle(23f, 17f, 5f, paint)
    }
    return bitmap
}

/** Muted, label-free map style for light and dark modes. */
private fun riderMapStyle(dark: Boolean): MapStyleOptions {
    // Each colour pair is light mode and dark mode; the same keys fill one JSON template.
    val backdrop = if (dark) "#263731" else "#E5E6E4"
    val minorRoad = if (dark) "#455850" else "#FFFFFF"
    val majorRoadFill = if (dark) "#697C73" else "#FFFFFF"
    val majorRoadStroke = if (dark) "#33443D" else "#D1D4D0"
    val highwayStroke = if (dark) "#40574A" else "#D6D9D4"
    val water = if (dark) "#244658" else "#BADCEB"
    val park = if (dark) "#284337" else "#CDE3C7"
    // Labels are turned off for every element, and points of interest are hidden except parks,
    // which are switched back on with their own colour.
    return MapStyleOptions(
        """[
   {"elementType":"geometry","stylers":[{"color":"$backdrop"}]},
   {"elementType":"labels","stylers":[{"visibility":"off"}]},
   {"featureType":"road","elementType":"geometry.fill","stylers":[{"color":"$minorRoad"}]},
   {"featureType":"road","elementType":"geometry.stroke","stylers":[{"color":"$majorRoadStroke"},{"weight":1.1}]},
   {"featureType":"road.arterial","elementType":"geometry.fill","stylers":[{"color":"$minorRoad"},{"weight":1.3}]},
   {"featureType":"road.highway","elementType":"geometry.fill","stylers":[{"color":"$majorRoadFill"},{"weight":1.6}]},
   {"featureType":"road.highway","elementType":"geometry.stroke","stylers":[{"color":"$highwayStroke"},{"weight":1.2}]},
   {"featureType":"water","elementType":"geometry","stylers":[{"color":"$water"}]},
   {"featureType":"poi","stylers":[{"visibility":"off"}]},
   {"featureType":"poi.park","elementType":"geometry","stylers":[{"visibility":"on"},{"color":"$park"}]},
   {"featureType":"transit","stylers":[{"visibility":"off"}]}
  ]""",
    )
}
