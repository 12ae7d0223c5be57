/*
 * Holds the rider screen state as one immutable data class, with the server snapshot kept as raw
 * JSON and read through computed properties. Profile, restaurant, staff, open orders and feature
 * switches are all derived from snapshot on each access, so replacing snapshot through copy
 * updates every derived value at once.
 */
package com.obrelio.rider

import kotlinx.serialization.json.JsonObject

/**
 * With the defaults, the state starts signed out and initializing, with empty collections and zero
 * timestamps.
 */
data class RiderState(
    val signedIn: Boolean = false,
    val initializing: Boolean = true,
    val busy: Boolean = false,
    val stale: Boolean = false,
    val error: String = "",
    val feedback: String = "",
    val challenge: JsonObject = emptyObject,
    val workspaces: List<JsonObject> = emptyList(),
    val snapshot: JsonObject = emptyObject,
    val history: List<JsonObject> = emptyList(),
    val historyLoaded: Boolean = false,
    val syncedAt: Long = 0,
    val completed: Delivery? = null,
    val serverOffset: Long = 0,
    val googleClientId: String = "",
    val resendAt: Long = 0,
    val codeExpiresAt: Long = 0,
    val authTimedOut: Boolean = false,
    val gpsSyncedAt: Long = 0,
    val gpsError: String = "",
    val latestGpsFix: JsonObject = emptyObject,
    val latestGpsAt: Long = 0,
    val syncing: Boolean = false,
) {
    /**
     * These getters reread snapshot on every access; nothing is cached.
     */
    val profile: JsonObject get() = obj(snapshot, "profile")
    val restaurant: JsonObject get() = obj(snapshot, "restaurant")
    val staff: JsonObject get() = obj(snapshot, "staff")
    // Open deliveries: accepted ones first, then by assignment time, then by id
    val orders: List<Delivery> get() = rows(snapshot, "orders")
        .map(::Delivery)
        .filterNot { it.closed }
        .sortedWith(compareBy<Delivery> { if (it.accepted) 0 else 1 }.thenBy { number(it.assignment,"assigned_epoch") }.thenBy { it.id })
    val assignmentAlertsEnabled: Boolean get() = riderFeature(snapshot,"rider_notifications")
    // A missing "live_gps_enabled" key counts as enabled
    val liveGpsEnabled: Boolean get() = riderFeature(snapshot,"tracking") &&
        (snapshot["live_gps_enabled"] == null || flag(snapshot,"live_gps_enabled"))
    /**
     * A rider with any open delivery counts as online even when staff status is not "available".
     */
    val online: Boolean get() = text(staff,"status") == "available" || orders.isNotEmpty()
}
