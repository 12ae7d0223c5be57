/*
 * Draws one lazy-list row per order, showing the order at the given index in a history card with
 * the restaurant from the current rider state.
 */
package com.obrelio.rider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonObject

class RiderAppItemContent(
    private val items: List<JsonObject>,
    private val s: State<RiderState>,
    private val historyOrder: MutableState<JsonObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        val restaurant = s.value.restaurant
        // Remembered per order, so the click lambda that selects this order survives
        // recomposition.
        val onClick = remember(order) { { historyOrder.value = order } }
        RiderHistoryCard(order, restaurant, onClick)
    }
}
