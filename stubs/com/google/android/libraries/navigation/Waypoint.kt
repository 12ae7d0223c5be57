/*
 * Stand-in for the Navigation SDK's Waypoint and its builder: a titled position.
 */
package com.google.android.libraries.navigation

class Waypoint private constructor(val latitude: Double, val longitude: Double, val title: String) {
    class Builder {
        private var latitude = 0.0
        private var longitude = 0.0
        private var title = ""

        fun setLatLng(latitude: Double, longitude: Double) = apply { this.latitude = latitude; this.longitude = longitude }
        fun setTitle(title: String) = apply { this.title = title }
        fun build() = Waypoint(latitude, longitude, title)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
