/*
 * Switches the rider between available and offline. Going offline is refused while any order
 * remains, before any request is sent. Otherwise the status is posted to staff_presence and
 * mirrored into the snapshot's staff status and the message. The platform is then told of the
 * session, and a refresh runs.
 */
package com.obrelio.rider

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SetAvailability(
    private val online: Boolean,
    private val model: RiderModel,
) {
    suspend operator fun invoke() {
        if (!online && model.state.value.orders.isNotEmpty()) {
            throw IllegalStateException("Complete or decline active assignments before going offline.")
        }
        model.api.post("staff_presence", buildJsonObject { put("status", if (online) "available" else "offline") })
        // Advanced only after the post returns, so a failed post leaves the revision and local
        // state untouched.
        model.mutationRevision += 1
        model.mutable.update {
            it.copy(
                snapshot = JsonObject(it.snapshot + ("staff" to JsonObject(it.staff + ("status" to JsonPrimitive(if (online) "available" else "offline"))))),
                feedback = if (online) "You are online" else "You are offline",
            )
        }
        val current = model.state.value
        model.platform.sessionChanged(true, current.online, current.orders)
        model.refreshAfterCommit()
    }
}
