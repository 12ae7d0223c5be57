/*
 * Stand-in for the turn-by-turn library's navigation snapshot and step models.
 */
package com.google.android.libraries.mapsplatform.turnbyturn.model

import android.graphics.Bitmap

class NavInfo(
    val navState: NavState,
    val currentStep: StepInfo?,
    val distanceToCurrentStepMeters: Int?,
    val distanceToFinalDestinationMeters: Int?,
    val distanceToNextDestinationMeters: Int?,
    val timeToFinalDestinationSeconds: Int?,
    val timeToNextDestinationSeconds: Int?,
) {
    enum class NavState { UNKNOWN, ENROUTE, REROUTING, STOPPED }
}

class StepInfo(val fullInstructionText: String?, val fullRoadName: String?, val maneuverBitmap: Bitmap?)
