/*
 * Posts the same point once per order with that order's id; other failures are ignored so later
 * posts still run, but cancellation is rethrown.
 */
package com.obrelio.rider

import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun RiderModel.postLocations(orders: List<Delivery>, point: JsonObject) {
    orders.forEach {
        try { api.post("location", JsonObject(point + ("assignment_id" to JsonPrimitive(it.id)))) }
        catch (error: Exception) { if (error is CancellationException) throw error }
    }
}
