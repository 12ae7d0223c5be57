/*
 * Stand-in for the Navigation SDK's entry point, which is not served by any registry. There is no
 * navigation engine here: the navigator it hands out guides along the straight line from the
 * phone's GPS fixes (LocationNavigator), and the road-snapped location provider passes those fixes
 * on as they come.
 */
package com.google.android.libraries.navigation

import android.app.Activity
import android.app.Application

object NavigationApi {
    interface NavigatorListener {
        fun onNavigatorReady(navigator: Navigator)
        fun onError(errorCode: Int)
    }

    @JvmStatic
    fun getNavigator(activity: Activity, listener: NavigatorListener) {
        activity.runOnUiThread { listener.onNavigatorReady(LocationNavigator(activity.application)) }
    }

    @JvmStatic
    fun getRoadSnappedLocationProvider(application: Application): RoadSnappedLocationProvider = GpsLocationProvider(application)
}
