/*
 * Click handler for one queue row that marks its delivery as picked, then either raises it as
 * incoming or sends the page to Home.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState

internal class QueueRowClick(
    private val delivery: Delivery,
    private val picked: MutableState<Long?>,
    private val incoming: MutableState<Long?>,
    private val page: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        picked.value = delivery.id
        // A pending delivery leaves the page unchanged, and any other delivery leaves incoming
        // unchanged.
        if (delivery.pending) incoming.value = delivery.id else page.value = "Home"
    }
}
