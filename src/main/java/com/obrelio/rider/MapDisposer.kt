/*
 * Tears down a map view when its Compose effect ends. It marks the view detached, clears the
 * map-loaded callback, and then runs pause, stop and destroy in lifecycle order.
 */
package com.obrelio.rider

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import kotlin.jvm.internal.Ref

private class MapDisposer(
    private val attached: Ref.BooleanRef,
    private val mapView: MapView,
    private val mapState: MutableState<GoogleMap?>
) : DisposableEffectResult {
    override fun dispose() {
        attached.element = false
        mapState.value?.setOnMapLoadedCallback(null)
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
