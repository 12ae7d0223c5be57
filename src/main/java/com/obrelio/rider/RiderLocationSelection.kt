/*
 * Decides which location fixes are sent, keeping the last send and measurement times and the
 * latest precise satellite fix across calls. Each accepted fix updates this state, so one instance
 * must receive fixes in order.
 */
package com.obrelio.rider

import kotlin.math.max

class RiderLocationSelection {
    private var lastSentAt: Long? = null
    private var lastMeasuredAt: Long? = null
    private var lastPreciseSatelliteAt: Long? = null
    private var sentPreciseSatellite = false

    fun shouldSend(
        now: Long,
        measuredAt: Long,
        accuracyMeters: Float,
        satellite: Boolean,
    ): Boolean {
        val age = now - measuredAt
        // Fixes older than 15 seconds, or measured after now, are dropped.
        if (age !in 0L..15_000L) return false
        if (!accuracyMeters.isFinite() || accuracyMeters <= 0f || accuracyMeters > 1000f) {
            return false
        }

        // A recent precise satellite fix suppresses less precise fixes for a while.
        val precise = satellite && accuracyMeters <= 35f
        if (precise) {
            // Set before the later checks, so even a rejected precise fix starts suppression.
            lastPreciseSatelliteAt = max(lastPreciseSatelliteAt ?: measuredAt, measuredAt)
        } else if (
            lastPreciseSatelliteAt?.let {
                now - it <= 15_000L
            } == true
        ) {
            return false
        }

        val previousMeasuredAt = lastMeasuredAt
        if (previousMeasuredAt != null && measuredAt <= previousMeasuredAt) return false
        // A precise fix following a non-precise send skips the 5-second throttle: sent at 10_000,
        // precise at 12_000 passes.
        if (!precise || sentPreciseSatellite) {
            val previousSentAt = lastSentAt
            if (previousSentAt != null && now - previousSentAt < 5_000L) {
                return false
            }
        }

        lastSentAt = now
        lastMeasuredAt = measuredAt
        sentPreciseSatellite = precise
        return true
    }
}
