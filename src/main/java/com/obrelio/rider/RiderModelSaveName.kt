/*
 * Checks that a rider's name is at least two characters after trimming, then posts the trimmed
 * name to rider_profile_update. It merges the returned profile into the snapshot, raises
 * mutationRevision and sets a status message.
 */
package com.obrelio.rider

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RiderModel.saveName(name: String) {
    // Length is counted after trimming, so " a " is rejected.
    if (name.trim().length < 2) throw IllegalArgumentException("Enter your name.")
    val result = api.post("rider_profile_update", buildJsonObject {
        put("name", name.trim())
    })
    mutationRevision++
    mutable.update {
        it.copy(
            snapshot = JsonObject(it.snapshot + ("profile" to result.obj("profile"))),
            feedback = "Profile updated",
        )
    }
}
