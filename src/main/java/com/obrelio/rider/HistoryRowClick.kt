/*
 * Click handler that stores its captured history row JSON as the selected history order each time
 * it is invoked.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

private class HistoryRowClick(
    private val row: JsonObject,
    private val historyOrder: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        historyOrder.value = row
    }
}
