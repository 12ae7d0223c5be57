/*
 * Turns the refreshing flag off only once the rider state is no longer busy; while busy it is left
 * alone.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private suspend fun clearRefreshingWhenIdle(
    s: State<RiderState>,
    refreshing: MutableState<Boolean>,
) {
    if (!s.value.busy) refreshing.value = false
}
