/*
 * Resets the QR-order state to null so it holds no delivery.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState

internal suspend fun clearQrOrder(qrOrder: MutableState<Delivery?>) {
    qrOrder.value = null
}
