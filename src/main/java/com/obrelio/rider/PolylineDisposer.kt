/*
 * Removes a route line and its casing from the map when the effect ends; either one may be null.
 */
package com.obrelio.rider

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.maps.model.Polyline

private class PolylineDisposer(
    private val line: Polyline?,
    private val casing: Polyline?
) : DisposableEffectResult {
    override fun dispose() {
        line?.remove()
        casing?.remove()
    }
}
