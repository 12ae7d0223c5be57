/*
 * When the countdown has run out, the platform alert for the new order is silenced and the
 * incoming id is cleared.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState

internal suspend fun silenceExpiredAlert(
    left: Long?,
    model: RiderModel,
    newOrder: Delivery,
    incoming: MutableState<Long?>,
) {
    // A null left means there is no countdown, so nothing is silenced.
    if (left != null && left <= 0L) {
        // Countdown ran out without a response: stop the local alert.
        model.platform.silenceAlert(newOrder.id)
        incoming.value = null
    }
}
