/*
 * Fits the map camera to a set of positions once the map view has a real size. It acts on the
 * first layout change after it is registered and then removes itself.
 */
package com.obrelio.rider

import android.view.View
import androidx.compose.runtime.State
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

private class ViewportLayoutListener(
    private val mapView: MapView,
    private val viewport: List<Any?>,
    private val padding: Int,
    private val positions: List<LatLng>,
    private val map: GoogleMap,
    private val latestViewportState: State<List<Any?>>
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing the listener first keeps it one-shot, even when the checks below return early.
        v.removeOnLayoutChangeListener(this)
        // The viewport captured at creation must still equal the latest state; otherwise this move
        // is stale and is skipped.
        if (!mapView.isAttachedToWindow || viewport != latestViewportState.value ||
            mapView.width <= 0 || mapView.height <= 0
        ) return
        // Padding is capped near a third of the smaller side, so 100 on a 300×200 view becomes 66
        // and the bounds still fit.
        val boundedPadding = padding.coerceAtMost((minOf(mapView.width, mapView.height) - 1) / 3)
        val update = if (positions.size == 1) {
            CameraUpdateFactory.newLatLngZoom(positions.single(), 16f)
        } else {
            val bounds = LatLngBounds.builder().apply { positions.forEach(::include) }.build()
            CameraUpdateFactory.newLatLngBounds(
                bounds,
                mapView.width,
                mapView.height,
                boundedPadding
            )
        }
        map.moveCamera(update)
    }
}
