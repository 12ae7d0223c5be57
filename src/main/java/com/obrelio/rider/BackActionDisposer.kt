/*
 * Serves as a DisposableEffect result, so model.backAction is reset when the effect leaves
 * composition or restarts.
 */
package com.obrelio.rider

import androidx.compose.runtime.DisposableEffectResult

/** Clears the model's back action when disposed. */
internal class BackActionDisposer(
    private val model: RiderModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.backAction = null
    }
}
