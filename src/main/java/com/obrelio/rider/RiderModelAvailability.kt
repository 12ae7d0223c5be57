/*
 * Changes the rider's presence on the server, then writes the new status into local state before
 * telling the platform and refreshing. A rider with active assignments can't go offline.
 */
package com.obrelio.rider

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RiderModel.setAvailability(online: Boolean) {
    // Checked before the network call, so this rejected change never reaches the server.
    if (!online && state.value.orders.isNotEmpty()) throw IllegalStateException("Complete or decline active assignments before going offline.")
    api.post("staff_presence", buildJsonObject { put("status", if (online) "available" else "offline") })
    // Sets the feedback text and overwrites the status in the snapshot's staff object.
    mutable.update { it.copy(feedback = if (online) "You are online" else "You are offline", snapshot = JsonObject(it.snapshot + ("staff" to JsonObject(it.staff + ("status" to JsonPrimitive(if (online) "available" else "offline")))))) }
    val snapshot = state.value
    // Reads the state after the update, so the platform sees the new status.
    platform.sessionChanged(true, snapshot.online, snapshot.orders)
    refreshAfterCommit()
}
