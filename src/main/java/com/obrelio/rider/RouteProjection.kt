/*
 * Projects route points onto a flat metre-scale plane that starts at the first point, with y
 * growing southward like screen coordinates. It then measures the box the points span. The list
 * must not be empty.
 */
package com.obrelio.rider

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos

class RouteProjection(points: List<RoutePoint>) {
    private val origin = points.first()
    /**
     * The 0.01 floor keeps points near the poles from collapsing onto one x.
     */
    private val longitudeScale = cos(origin.lat * PI / 180.0).coerceAtLeast(0.01) * 111_320.0
    /**
     * An origin longitude of 179 and a point at -179 give ((-358 + 540) % 360) - 180 = 2 degrees.
     */
    fun point(value: RoutePoint): Offset {
        // Shortest east/west delta keeps nearby coordinates correct across the IDL.
        val longitude = (((value.lng - origin.lng + 540) % 360) - 180) * longitudeScale
        val latitude = (origin.lat - value.lat) * 111_320.0
        return Offset(longitude.toFloat(), latitude.toFloat())
    }
    /**
     * Declared after origin and longitudeScale, because point reads both while this list is built.
     */
    private val bounds = points.map(::point)
    private val left = bounds.minOf { it.x }
    private val right = bounds.maxOf { it.x }
    private val top = bounds.minOf { it.y }
    private val bottom = bounds.maxOf { it.y }
    /**
     * A floor of 100 keeps the box nonzero for a single point or a straight line.
     */
    val width = (right - left).coerceAtLeast(100f)
    val height = (bottom - top).coerceAtLeast(100f)
    val center = Offset((left + right) / 2f, (top + bottom) / 2f)
}
