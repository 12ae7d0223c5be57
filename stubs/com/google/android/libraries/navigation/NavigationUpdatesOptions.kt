/*
 * Stand-in for the Navigation SDK's options for turn-by-turn updates sent to a bound service.
 */
package com.google.android.libraries.navigation

import android.util.DisplayMetrics

class NavigationUpdatesOptions private constructor(
    val numNextStepsToPreview: Int,
    val generatedStepImagesType: GeneratedStepImagesType,
    val displayMetrics: DisplayMetrics?,
) {
    enum class GeneratedStepImagesType { NONE, BITMAP }

    class Builder {
        private var steps = 0
        private var images = GeneratedStepImagesType.NONE
        private var metrics: DisplayMetrics? = null

        fun setNumNextStepsToPreview(steps: Int) = apply { this.steps = steps }
        fun setGeneratedStepImagesType(images: GeneratedStepImagesType) = apply { this.images = images }
        fun setDisplayMetrics(metrics: DisplayMetrics) = apply { this.metrics = metrics }
        fun build() = NavigationUpdatesOptions(steps, images, metrics)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
