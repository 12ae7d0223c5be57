/*
 * Resets the payment-order state to null so it holds no delivery.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState

internal suspend fun clearPaymentOrder(paymentOrder: MutableState<Delivery?>) {
    paymentOrder.value = null
}
