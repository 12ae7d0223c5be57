/*
 * Resets the route-details state to null so it holds no delivery.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState

internal suspend fun clearRouteDetails(routeDetails: MutableState<Delivery?>) {
    routeDetails.value = null
}
