/*
 * Renders a swipe-to-confirm capsule in Compose. Horizontal drags that begin on the leading grip
 * build a 0..1 progress value, which places the thumb, and releasing at 0.9 or more calls the
 * confirm callback. The shared progress and isActiveDrag states are written by the gesture
 * callbacks and read during composition, layout and drawing. Both are re-remembered whenever the
 * label or availability changes. The private helpers draw the centered text, the pulsing trail
 * shown during a drag, the thumb's arrow and the idle chevrons; the accessibility action goes
 * through the same confirm path as the drag.
 */
package com.obrelio.rider

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Swipe-to-confirm capsule. A drag may only start on the leading 72.dp grip;
 * releasing after the thumb has travelled at least 90% of the track confirms.
 * While dragging, the thumb follows the finger with a glowing trail behind it.
 * The capsule is always laid out left-to-right, so the swipe direction never
 * mirrors with the device layout direction. The strip also exposes the action
 * as a custom accessibility action. [enabled]`=false` withdraws both the drag
 * and the accessibility action.
 */
@Composable
fun RiderSwipeAction(
    label: String,
    busy: Boolean = false,
    enabled: Boolean = true,
    onConfirm: () -> Unit,
) {
    // Busy also makes the action unavailable, and this combined flag decides whether the pointer
    // handler, accessibility action, thumb and chevrons exist at all.
    val actionEnabled = enabled && !busy
    // The pointerInput block is keyed only on label, so it reads onConfirm through this updated
    // state to call the latest callback rather than the one captured when the gesture coroutine
    // started.
    val currentOnConfirm by rememberUpdatedState(onConfirm)
    val haptics = LocalHapticFeedback.current
    // Drag state resets whenever the label or availability changes.
    var progress by remember(label, actionEnabled) { mutableFloatStateOf(0f) }
    // True only while a drag that started on the grip is in progress; it swaps the centered label
    // for the glow trail.
    var isActiveDrag by remember(label, actionEnabled) { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // Busy and enabled share the black track, and only the plain disabled state falls back to
    // theme colors.
    val trackColor = when {
        busy -> Color.Black
        actionEnabled -> Color.Black
        else -> colors.surfaceVariant
    }
    val contentColor = when {
        busy -> Color(0xFFF0FFF6)
        actionEnabled -> Color(0xFFF0FFF6)
        else -> colors.onSurfaceVariant
    }
    val swipeInstruction = riderText(
        "Swipe right to confirm", "पुष्टि के लिए दाईं ओर स्वाइप करें",
    )
    // Shared by drag release and the accessibility action, so both paths give the same haptic tick
    // before invoking the callback.
    val confirm = {
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        currentOnConfirm()
    }
    // When the action is unavailable, no pointer handler is attached, so touches on the capsule
    // are not consumed.
    val gesture = if (actionEnabled) {
        Modifier.pointerInput(label) {
            // Only the capsule's leading grip can start the drag.
            val gripWidth = 72.dp.toPx()
            // Reset on every drag start, so a drag that begins outside the grip is ignored until
            // the finger lifts and a new drag starts.
            var captured = false
            // Progress adds each dragAmount divided by the track (width minus 64dp) and clamps to
            // 0..1, so leftward moves reduce it. For example, on a 328dp capsule the track is
            // 264dp, a 132dp drag adds 0.5, and confirming needs about 238dp of net rightward
            // travel. Release resets progress before confirming, so the thumb always snaps back; a
            // cancel never confirms.
            detectHorizontalDragGestures(
                onDragStart = { origin ->
                    captured = origin.x <= gripWidth
                    isActiveDrag = captured
                    progress = 0f
                },
                onHorizontalDrag = { gestureChange, dragAmount ->
                    if (!captured) return@detectHorizontalDragGestures
                    // Consume only drags that started on the grip.
                    gestureChange.consume()
                    val track = (size.width - 64.dp.toPx()).coerceAtLeast(1f)
                    progress = (progress + dragAmount / track).coerceIn(0f, 1f)
                },
                onDragEnd = {
                    val completed = captured && progress >= 0.9f
                    progress = 0f
                    isActiveDrag = false
                    if (completed) confirm()
                },
                onDragCancel = {
                    progress = 0f
                    isActiveDrag = false
                },
            )
        }
    } else Modifier
    // Force left-to-right so the thumb, glow and drag direction never mirror
    // in right-to-left locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // BoxWithConstraints supplies maxWidth for the thumb's travel, which uses the same 64dp
        // deduction as the gesture's track, so progress 1 lines up with the thumb's end position.
        BoxWithConstraints(
            modifier = gesture
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .clip(CircleShape)
                .background(trackColor)
                .border(
                    width = 1.dp,
                    color = if (!enabled && !busy) {
                        // The outline changes only for the plain disabled state; busy keeps the
                        // green border.
                        colors.outlineVariant
                    } else {
                        Color(0xFF396953)
                    },
                    shape = CircleShape,
                )
                .testTag("rider-swipe-action")
                .semantics(mergeDescendants = true) {
                    // Screen readers get a custom action named after the label; returning true
                    // reports it as handled. When unavailable, the node is marked disabled
                    // instead.
                    if (actionEnabled) {
                        customActions = listOf(CustomAccessibilityAction(label) {
                            confirm()
                            true
                        })
                    } else {
                        disabled()
                    }
                },
        ) {
            val density = LocalDensity.current
            // The thumb is 56dp wide after 4dp of start padding, so subtracting 64dp leaves it 4dp
            // from the trailing edge at full progress. The floor of 1 pixel keeps travel positive
            // on very narrow widths.
            val travel = with(density) { (maxWidth - 64.dp).toPx() }.coerceAtLeast(1f)
            // The glow and the label are mutually exclusive, so the text is hidden for the whole
            // drag.
            if (isActiveDrag) {
                SwipeGlow(
                    modifier = Modifier.matchParentSize(),
                    drag = progress * travel,
                )
            } else {
                // While busy, the label is replaced by a wait message, and the instruction line is
                // dropped whenever the action is unavailable.
                SwipeLabel(
                    modifier = Modifier.align(Alignment.Center),
                    label = if (busy) riderText("Please wait", "कृपया प्रतीक्षा करें") else label,
                    instruction = swipeInstruction.takeIf { actionEnabled },
                    ink = contentColor,
                )
            }
            // The thumb and chevrons appear only while the action is available. Busy shows a
            // spinner instead, and plain disabled shows neither.
            if (actionEnabled) {
                // Animated chevrons hint the swipe direction while idle.
                if (!isActiveDrag) {
                    Box(
                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 13.dp),
                    ) {
                        SwipeArrows(ink = Color(0xFF85D9AB))
                    }
                }
                // The offset lambda applies the progress shift at layout time, moving the thumb
                // from its 4dp start position by progress times travel.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 4.dp)
                        // The thumb follows the drag progress along the track.
                        .offset { IntOffset((progress * travel).roundToInt(), 0) }
                        .size(width = 56.dp, height = 46.dp)
                        .clip(CircleShape)
                        .background(Brush.verticalGradient(listOf(Color(0xFF68DF80), Color(0xFF43B862))))
                        .border(1.dp, Color(0xFF83F49C), CircleShape)
                        .testTag("rider-swipe-thumb"),
                    contentAlignment = Alignment.Center,
                ) { SwipeThumbArrow() }
            } else if (busy) {
                // Takes the thumb's place at the leading edge while busy.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 16.dp)
                        .size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * Draws the bold label with an optional smaller instruction line below it.
 */
@Composable
private fun SwipeLabel(
    modifier: Modifier,
    label: String,
    instruction: String?,
    ink: Color,
) {
    // The 63dp start and 44dp end padding keep the text clear of the thumb and the trailing
    // chevrons.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 63.dp, top = 8.dp, end = 44.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = ink,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge,
        )
        // A null instruction omits the second line entirely rather than leaving an empty row.
        instruction?.let {
            // Secondary instruction line under the label.
            Text(
                text = it,
                color = ink.copy(alpha = 0.86f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** A pulsing light trail behind the thumb with a glow around its head. */
@Composable
private fun SwipeGlow(modifier: Modifier, drag: Float) {
    // trailAlpha swings between 0.82 and 1 every 510ms each way and scales every alpha drawn
    // below, making the whole trail pulse.
    val infinite = rememberInfiniteTransition(label = "Swipe glow")
    val trailAlpha by infinite.animateFloat(
        initialValue = 0.82f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(510),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "Trail light",
    )
    Canvas(modifier) {
        // The head sits at the thumb's left edge: drag plus the thumb's 4dp start padding. The lit
        // band runs from up to 158dp behind it to 30dp ahead, clamped to the canvas. For example,
        // a 100dp drag gives head 104dp, front 134dp and back 0.
        val head = drag + 4.dp.toPx()
        val lightFront = (head + 30.dp.toPx()).coerceAtMost(size.width)
        // The trail reaches at most 158dp behind the head.
        val lightBack = (head - 158.dp.toPx()).coerceAtLeast(0f)
        val glow = Color(0xFF21F7A8)
        // The gradient spans exactly the lit band, fading from transparent at the back to the
        // strongest glow at the front.
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(Color.Transparent, glow.copy(alpha = 0.32f * trailAlpha), glow.copy(alpha = 0.95f * trailAlpha)),
                startX = lightBack,
                endX = lightFront,
            ),
            topLeft = Offset(lightBack, 0f),
            size = Size(lightFront - lightBack, size.height),
        )
        val thumb = Offset(head, center.y)
        // A 46dp radial halo centered on the head fades to transparent at its rim.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(glow.copy(alpha = 0.96f * trailAlpha), glow.copy(alpha = 0.44f * trailAlpha), Color.Transparent),
                center = thumb,
                radius = 46.dp.toPx(),
            ),
            radius = 46.dp.toPx(),
            center = thumb,
        )
        // The three streaks sit at 25%, 49% and 73% of the height and start 25%, 39% and 53% along
        // the band. Each is 23dp long but cut off at the band's front.
        repeat(3) { index ->
            // Three short streaks inside the trail.
            val y = size.height * (0.25f + index * 0.24f)
            val x = lightBack + ((lightFront - lightBack) * (0.25f + index * 0.14f))
            drawLine(
                color = glow.copy(alpha = 0.63f * trailAlpha),
                start = Offset(x, y),
                end = Offset((x + 23.dp.toPx()).coerceAtMost(lightFront), y),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Draws the white arrow inside the thumb.
 */
@Composable
private fun SwipeThumbArrow() {
    Canvas(Modifier.size(24.dp)) {
        val color = Color.White
        val stroke = 2.dp.toPx()
        val tip = Offset(size.width * 0.82f, center.y)
        // The shaft runs from 16% to 82% of the width, and both head strokes meet it at the tip
        // from 54% of the width, at 23% and 77% of the height.
        drawLine(color, Offset(size.width * 0.16f, center.y), tip, stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.54f, size.height * 0.23f), tip, stroke, StrokeCap.Round)
        drawLine(color, tip, Offset(size.width * 0.54f, size.height * 0.77f), stroke, StrokeCap.Round)
    }
}

/**
 * Draws three chevrons whose brightness sweeps rightward in a loop to hint at the swipe direction.
 */
@Composable
private fun SwipeArrows(ink: Color) {
    // phase climbs from 0 to 3 over 1150ms and then restarts, the default repeat mode.
    val infinite = rememberInfiniteTransition(label = "Swipe direction")
    // Chevrons brighten one after another toward the right.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(animation = tween(1_150)),
        label = "Chevron",
    )
    Canvas(Modifier.size(width = 26.dp, height = 14.dp)) {
        // The chevrons start at 4%, 34% and 64% of the width, and each reaches 21% of the width to
        // its apex.
        repeat(3) { index ->
            val start = size.width * (0.04f + index * 0.30f)
            // pulse is 0 when phase equals the chevron's index, giving full alpha, and it grows as
            // phase moves past. At phase 1.5, chevrons 0, 1 and 2 get alphas of about 0.66, 0.89
            // and 0.43, so the brightest moves rightward.
            val pulse = ((phase - index + 3f) % 3f) / 3f
            val chevronColor = ink.copy(alpha = 0.32f + 0.68f * (1f - pulse))
            val end = start + size.width * 0.21f
            val apex = Offset(end, center.y)
            drawLine(chevronColor, Offset(start, size.height * 0.17f), apex, 2.dp.toPx(), StrokeCap.Round)
            drawLine(chevronColor, apex, Offset(start, size.height * 0.83f), 2.dp.toPx(), StrokeCap.Round)
        }
    }
}
