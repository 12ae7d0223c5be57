/*
 * Stand-in for the Navigation SDK's entry point, which is not served by any registry. This build
 * has no navigation engine, so a navigator is never handed out: getNavigator answers error 1
 * (navigation not available for this build) and there is no road-snapped location provider.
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
        activity.runOnUiThread { listener.onError(1) }
    }

    @JvmStatic
    fun getRoadSnappedLocationProvider(application: Application): RoadSnappedLocationProvider? = null
}
