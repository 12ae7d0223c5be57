/*
 * Stand-in for the turn-by-turn library that decodes navigation bundles. Reads the fields of
 * NavInfo from a Bundle under their own names; a bundle without a nav state gives null.
 */
package com.google.android.libraries.mapsplatform.turnbyturn

import android.graphics.Bitmap
import android.os.Bundle
import com.google.android.libraries.mapsplatform.turnbyturn.model.NavInfo
import com.google.android.libraries.mapsplatform.turnbyturn.model.StepInfo

class TurnByTurnManager private constructor() {
    fun readNavInfoFromBundle(bundle: Bundle): NavInfo? {
        val state = bundle.getString("navState")?.let { NavInfo.NavState.valueOf(it) } ?: return null
        fun int(key: String) = if (bundle.containsKey(key)) bundle.getInt(key) else null
        val step = bundle.getBundle("currentStep")?.let {
            @Suppress("DEPRECATION")
            StepInfo(it.getString("fullInstructionText"), it.getString("fullRoadName"), it.getParcelable<Bitmap>("maneuverBitmap"))
        }
        return NavInfo(
            state,
            step,
            int("distanceToCurrentStepMeters"),
            int("distanceToFinalDestinationMeters"),
            int("distanceToNextDestinationMeters"),
            int("timeToFinalDestinationSeconds"),
            int("timeToNextDestinationSeconds"),
        )
    }

    companion object {
        @JvmStatic
        fun createInstance() = TurnByTurnManager()
    }
}
