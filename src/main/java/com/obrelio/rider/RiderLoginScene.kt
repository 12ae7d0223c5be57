/*
 * Draws an animated delivery backdrop: tinted skyline bars, a dark road with scrolling lane
 * dashes, and a scooter image that crosses left to right with bounce and exhaust puffs. One
 * infinite transition drives a 0..1 progress value over 10 seconds. `shifted` offsets that value
 * by `startPhase`, and both the Canvas and the image's graphicsLayer read it inside their draw
 * lambdas. When `running` is false, the scene freezes at phase 0.56 with no smoke and no bounce.
 */
package com.obrelio.rider

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.obrelio.rider.resources.Res
import com.obrelio.rider.resources.delivery_rider_scooter

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

import org.jetbrains.compose.resources.painterResource

@Composable
fun RiderLoginScene(
    modifier: Modifier,
    running: Boolean,
    startPhase: Float = 0f,
) {
    // Null when not running; the later `progress != null` checks use this to switch off smoke and
    // bounce.
    val progress: State<Float>? = if (running) {
        rememberInfiniteTransition(label = "Delivery drive").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(10_000, easing = LinearEasing)),
            label = "Drive and exhaust",
        )
    } else {
        null
    }
    val accent = MaterialTheme.colorScheme.primary
    // Current drive phase, or a fixed resting phase when not animating.
    val shifted = { progress?.value?.takeIf { it < 1f }?.let { (it + startPhase) % 1f } ?: 0.56f }
    // Opacity ramps in over the first 9% of a loop and out over the last 12%, capped at 1; e.g.
    // raw 0.045 gives 0.5, raw 0.94 gives 0.06/0.12 = 0.5, and the resting 0.56 gives 1.
    val fade = { raw: Float -> min(1f, min(raw / 0.09f, (1f - raw) / 0.12f)) }

    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        // Caps the bike at 57% of the width or 117% of the height; with the 1.5 aspect ratio, its
        // height stays at most 0.78 of maxHeight.
        val bikeWidth = minOf(maxWidth * 0.57f, maxHeight * 1.17f)

        Canvas(modifier = Modifier.fillMaxSize()) {
            val raw = shifted()
            // The horizon sits at 82% of the height, and the road fills the bottom 18%.
            val skyline = size.height * 0.82f
            val ground = size.height - skyline
            // Each bar is drawn one pixel wider than its column, so neighbouring bars overlap;
            // even-indexed bars use alpha 0.16 and odd ones 0.1.
            val column = size.width / skylineHeights.size
            skylineHeights.forEachIndexed { index, height ->
                val barHeight = height * skyline
                drawRect(
                    color = accent.copy(alpha = if (index % 2 == 0) 0.16f else 0.1f),
                    topLeft = Offset(index * column, skyline - barHeight),
                    size = Size(column + 1f, barHeight),
                )
            }
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF283031), Color(0xFF141819)),
                    startY = skyline,
                    endY = size.height,
                ),
                topLeft = Offset(0f, skyline),
                size = Size(size.width, ground),
            )
            drawLine(
                color = Color(0xFF77837E),
                start = Offset(0f, skyline),
                end = Offset(size.width, skyline),
                strokeWidth = 1.5.dp.toPx(),
            )
            val dash = 24.dp.toPx()
            val dashWidth = 11.dp.toPx()
            val lane = skyline + ground * 0.52f
            // Dashes scroll 24 periods per loop; because 24 is whole, the offset is 0 at both raw
            // 0 and raw 1, so the loop wraps without a jump. For example, raw 0.01 shifts them by
            // 0.24 of a period.
            val dashOffset = 24f * raw * dash % dash
            // One extra dash beyond the width keeps the right edge filled while the row is shifted
            // left.
            for (index in 0..(size.width / dash).toInt() + 1) {
                val dashStart = index * dash - dashOffset
                drawLine(
                    color = Color(0xFFCEC599),
                    start = Offset(dashStart, lane),
                    end = Offset(dashStart + dashWidth, lane),
                    strokeWidth = 1.5.dp.toPx(),
                )
            }
            if (progress != null && progress.value < 1f) {
                val bike = bikeWidth.toPx()
                // Same travel as the image's translationX, plus 23% of the bike width into the
                // image, where the puffs start.
                val bikeX = (size.width - bike) * raw + bike * 0.23f
                val smokeBase = skyline - 4.dp.toPx()
                repeat(3) { index ->
                    val plume = (raw * 13f + index / 3f) % 1f
                    val radius = (11f * plume + 4f).dp.toPx()
                    val smokeX = bikeX - (37f * plume + 4f).dp.toPx()
                    val smokeY = smokeBase - (23f * plume).dp.toPx()
                    val opacity = (1f - plume) * fade(raw)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color(0xFF606866).copy(alpha = opacity * 0.72f),
                                Color(0xFFAFB8B3).copy(alpha = opacity * 0.4f),
                                Color.Transparent,
                            ),
                            center = Offset(smokeX, smokeY),
                            radius = radius,
                        ),
                        radius = radius,
                        center = Offset(smokeX, smokeY),
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .width(bikeWidth)
                .aspectRatio(1.5f)
                .graphicsLayer {
                    val raw = shifted()
                    translationX = (maxWidth - bikeWidth).toPx() * raw
                    // Thirty whole sine cycles per loop give a 0 to 1.3dp lift that matches at the
                    // wrap point.
                    val bounce = if (progress != null && progress.value < 1f) {
                        ((sin(30 * raw * 2 * PI) + 1.0) * 0.65).toFloat().dp.toPx()
                    } else {
                        0f
                    }
                    // Raises the bottom-aligned image by 10% of the height, plus the bounce.
                    translationY = -maxHeight.toPx() * 0.1f - bounce
                    alpha = fade(raw)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(Res.drawable.delivery_rider_scooter),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Bar heights as fractions of the horizon depth; the array size sets the column count.
 */
private val skylineHeights =
    floatArrayOf(
        0.23f,
        0.44f,
        0.28f,
        0.52f,
        0.65f,
        0.34f,
        0.51f,
        0.72f,
        0.46f,
        0.31f,
        0.55f,
        0.41f,
        0.65f,
        0.38f,
        0.49f,
        0.27f,
    )
