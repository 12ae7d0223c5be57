/*
 * Draws a schematic delivery map on a Canvas. Points titled "Rider" become the rider marker and
 * all other points become stops. Every point goes through a RouteProjection built from the
 * viewport and is then scaled to fit the padded canvas. When a new synced rider position arrives,
 * the marker glides to it over 700 ms instead of jumping. Two text overlays show the street map
 * tile status, passing English and Hindi text to riderText, and a legend of the markers present.
 */
package com.obrelio.rider

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.obrelio.rider.resources.Res
import com.obrelio.rider.resources.delivery_rider_scooter
import org.jetbrains.compose.resources.imageResource
import kotlin.math.roundToInt

@Composable
fun RouteOverview(
    points: List<RoutePoint>,
    route: List<RoutePoint>,
    viewport: List<RoutePoint>,
    modifier: Modifier = Modifier,
    loadingTiles: Boolean = false
) {
    val colorScheme = MaterialTheme.colorScheme
    val riderIcon = imageResource(Res.drawable.delivery_rider_scooter)
    val stops = points.filterNot { it.title == "Rider" }
    val rider = points.firstOrNull { it.title == "Rider" }
    // The projection is rebuilt only when the viewport list changes, so the route, stops and rider
    // stay in one shared frame.
    val projection = remember(viewport) { RouteProjection(viewport) }
    val riderOffset = rider?.let(projection::point)
    // This is keyed on projection, so a new viewport resets the marker to its freshly projected
    // offset rather than animating between two different frames.
    val animatedRider = remember(projection) { mutableStateOf(riderOffset) }
    // This restarts whenever the projected rider offset changes, cancelling any running animation.
    // The new animation starts from wherever the marker currently is.
    LaunchedEffect(riderOffset, projection) {
        val start = animatedRider.value
        val end = riderOffset
        // With no previous or no new position, the marker appears or disappears at once.
        if (start == null || end == null) {
            animatedRider.value = end
        } else {
            // This interpolates linearly. For example, start (10,20), end (30,20) and value 0.5
            // give (20,20).
            animate(0f, 1f, animationSpec = tween(700, easing = LinearOutSlowInEasing)) { value, _ ->
                animatedRider.value = start + (end - start) * value
            }
        }
    }

    Surface(modifier = modifier, color = colorScheme.surfaceVariant) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The draw lambda reads animatedRider inside drawing, so each animation frame only
            // redraws the canvas.
            val drawRoute: DrawScope.() -> Unit = remember(projection, route, colorScheme, stops, animatedRider, riderIcon) {
                {
                    // The smaller ratio keeps the aspect ratio. For example, a 300×600 canvas and
                    // a 100×100 projection give a scale of 3.
                    val scale = minOf(size.width / projection.width, size.height / projection.height)
                    // This shifts a projected offset so the projection centre lands on the canvas
                    // centre, then applies the scale.
                    fun place(point: Offset): Offset =
                        this.center + ((point - projection.center) * scale)
                    // A route with one point or none cannot form a line, so nothing is drawn.
                    if (route.size > 1) {
                        val path = Path().apply {
                            route.forEachIndexed { index, point ->
                                val offset = place(projection.point(point))
                                if (index == 0) moveTo(offset.x, offset.y) else lineTo(offset.x, offset.y)
                            }
                        }
                        // The wider surface-coloured stroke is drawn first and shows as an outline
                        // around the 7.5 dp primary line.
                        drawPath(path, colorScheme.surface, style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                        drawPath(path, colorScheme.primary, style = Stroke(width = 7.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                    stops.forEach { point ->
                        val offset = place(projection.point(point))
                        drawCircle(colorScheme.surface, 9.dp.toPx(), offset)
                        // Pickup stops use the primary colour and every other stop uses
                        // onSurfaceVariant, each over a larger surface ring.
                        drawCircle(if (point.title == "Pickup") colorScheme.primary else colorScheme.onSurfaceVariant, 6.dp.toPx(), offset)
                    }
                    animatedRider.value?.let { offset ->
                        val point = place(offset)
                        // Width is fixed at 68 dp and height follows the icon's aspect ratio. For
                        // example, a 200×150 icon drawn 68 px wide is 51 px tall. The minimum of 1
                        // avoids a zero size.
                        val width = 68.dp.toPx().roundToInt().coerceAtLeast(1)
                        val height = (riderIcon.height * width.toFloat() / riderIcon.width)
                            .roundToInt()
                            .coerceAtLeast(1)
                        drawCircle(colorScheme.surface, 5.dp.toPx(), point)
                        // The image is centred horizontally and raised by 94% of its height, so
                        // its bottom edge sits just below the rider point.
                        drawImage(
                            riderIcon,
                            dstOffset = IntOffset(
                                x = (point.x - width * 0.5f).roundToInt(),
                                y = (point.y - height * 0.94f).roundToInt()
                            ),
                            dstSize = IntSize(width, height)
                        )
                    }
                }
            }
            Canvas(
                modifier = Modifier.fillMaxSize().padding(horizontal = 23.dp, vertical = 42.dp).semantics {
                    contentDescription =
                        "Route overview showing known pickup, drop-off and synced rider positions"
                },
                onDraw = drawRoute
            )
            // One of the two status messages is always shown, depending only on loadingTiles.
            Text(
                text = if (loadingTiles) {
                    riderText("Loading street map", "सड़क का मैप लोड हो रहा है")
                } else {
                    riderText("Street map unavailable", "सड़क का मैप उपलब्ध नहीं है")
                },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 12.dp, end = 70.dp, bottom = 36.dp),
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            // The legend names only markers that are present, and labels "Customer" stops as
            // "Drop-off". Stops with other titles are left out.
            val legendLabels = buildList {
                if (stops.any { it.title == "Pickup" }) add("Pickup")
                if (stops.any { it.title == "Customer" }) add("Drop-off")
                if (rider != null) add("Rider")
            }
            // This sits 12 dp from the bottom, below the status text's 36 dp bottom padding.
            Text(
                text = legendLabels.joinToString(" · "),
                modifier = Modifier.align(Alignment.BottomStart).padding(12.dp),
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
