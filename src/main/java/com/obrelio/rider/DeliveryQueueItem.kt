/*
 * Builds one row of the delivery queue inside a lazy list. The delivery at the index is given an
 * address and a server-adjusted clock, then drawn as a RiderQueueRow with a click handler.
 */
package com.obrelio.rider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class DeliveryQueueItem(
    private val items: List<Delivery>,
    private val picked: MutableState<Long?>,
    private val page: MutableState<String>,
    private val s: State<RiderState>,
    private val now: MutableState<Long>,
    private val incoming: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val d = items[index]
        // The raw JSON is copied with canonical_state set to out_for_delivery, which replaces any
        // existing value under that key, before target is asked. The address therefore follows
        // that state, and the stored delivery d is left unchanged.
        val address =
            text(
                d.copy(
                    raw =
                        JsonObject(
                            d.raw + ("canonical_state" to JsonPrimitive("out_for_delivery")),
                        ),
                ).target(s.value.restaurant),
                "address",
            )
        // Adding serverOffset to now gives server time. The remember call is keyed on picked, d
        // and page, but not on incoming.
        RiderQueueRow(
            d,
            address,
            now.value + s.value.serverOffset,
            onClick = remember(picked, d, page) { QueueRowClick(d, picked, incoming, page) },
        )
    }
}
