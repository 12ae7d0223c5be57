/*
 * Posts the newest pending position once for each accepted, open order while this job's epoch
 * matches the model's generation. Each accepted reply writes the position, and the route if it is
 * current, into that order's snapshot row, and newer stored data is never overwritten. A 401
 * clears the session and ends the job, and other failures set a notice.
 */
package com.obrelio.rider

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SyncLiveLocation(
    private val epoch: Int,
    private val model: RiderModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive && epoch == model.generation) {
            // Taking and clearing the pending fix ends the loop when nothing new arrived, and a
            // fix stored meanwhile is sent on the next pass.
            val location = model.pendingLocation ?: return
            model.pendingLocation = null
            val active = model.state.value.orders.filter { it.accepted && !it.closed }
            active.forEach { target ->
                if (model.availability.blocked("location") || !model.state.value.liveGpsEnabled || epoch != model.generation) return@forEach
                if (model.state.value.orders.none { it.id == target.id && it.accepted && !it.closed }) return@forEach
                try {
                    val response = model.api.post("location", JsonObject(location + ("assignment_id" to JsonPrimitive(target.id))))
                    // Throttled or ignored replies change nothing locally.
                    if (flag(response, "throttled") || text(response, "ignored").isNotBlank() || epoch != model.generation) return@forEach
                    model.mutable.update { state ->
                        val still = state.orders.firstOrNull { it.id == target.id && it.accepted && !it.closed } ?: return@update state
                        if (!state.liveGpsEnabled) return@update state
                        val accepted = nowMillis()
                        // Uses the fix's own timestamp in seconds if it is positive, else the
                        // current time in seconds. For example, a fix at 1000 with serverOffset
                        // 2000 gives an epoch of 1002.
                        val fixed = number(location, "timestamp").toLong().takeIf { it > 0 } ?: (accepted / 1000)
                        val epochTime = fixed + state.serverOffset / 1000
                        val orders = rows(state.snapshot, "orders").map { row ->
                            if (Delivery(row).id != target.id) return@map row
                            val route = obj(response, "route")
                            // A route is kept only if the reply's route_state equals the order's
                            // operational state, it has a polyline, and its epoch is positive and
                            // not older than the stored one.
                            val currentRoute = text(response, "route_state") == still.operational && text(route, "polyline").isNotBlank()
                            val routeEpoch = number(route, "calculated_epoch").toLong()
                            JsonObject(row + buildMap<String, JsonElement> {
                                // Only replace the stored position with one that is not older.
                                if (number(row, "location_epoch") <= epochTime) {
                                    put("location", location)
                                    put("location_epoch", JsonPrimitive(epochTime))
                                }
                                if (currentRoute && routeEpoch > 0 && routeEpoch >= number(row, "route_epoch")) {
                                    put("route", route)
                                    put("route_epoch", JsonPrimitive(routeEpoch))
                                }
                            })
                        }
                        state.copy(snapshot = JsonObject(state.snapshot + ("orders" to JsonArray(orders))), gpsSyncedAt = accepted, gpsError = "")
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown so the coroutine can stop.
                    if (error is CancellationException) throw error
                    if (error is RiderFailure && error.status == 401) {
                        // Only the current generation may clear the session, and the job exits
                        // either way.
                        if (epoch == model.generation) model.clearSession()
                        return
                    }
                    if (epoch == model.generation) model.mutable.update {
                        it.copy(gpsError = "Live location could not sync. Check internet and location; the next fresh position will retry.")
                    }
                }
            }
        }
    }
}
