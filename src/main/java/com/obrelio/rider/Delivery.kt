/*
 * Wraps one rider assignment's JSON and works out everything the rider screen shows from it,
 * re-reading the raw fields on every getter access. The raw state is reduced to `operational`,
 * which drives `next` (the single forward action and its button text), `stage` (the heading) and
 * `dropoff` (whether navigation points at the customer). `actionAllowed` checks a requested
 * operation against that same state plus payment and PIN rules, so it has to stay in step with
 * `next`. Offer expiry and pickup deadlines are turned from epoch seconds into milliseconds and
 * counted down against a clock value the caller passes in.
 */
package com.obrelio.rider

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class Delivery(val raw: JsonObject) {
    val assignment get() = raw.obj("assignment"); val id get() = assignment.number("id").toLong(); val orderId get() = raw.number("order_id").toLong(); val number get() = raw.text("order_number", orderId.toString())
    val pending get() = assignment.text("state") == "pending"; val accepted get() = assignment.text("state") == "accepted"
    /**
     * `operational` uses the canonical state only when it is one of the post-ready stages and
     * otherwise falls back to the raw `state`, while `closed` checks the canonical-first value.
     */
    val state get() = raw.text("canonical_state", raw.text("state")); val operational get() = if (state in setOf("reached_restaurant","picked_up","out_for_delivery","arrived","delivered")) state else raw.text("state"); val closed get() = state in setOf("delivered", "declined", "cancelled")
    val selfDelivery get() = raw.flag("self_delivery")
    val cod get() = raw.text("payment_state") == "cod"
    /**
     * Uses the first key present among cod_amount_paise, due_paise and total_paise; a missing or
     * unparsable value gives 0, and negatives are clamped to 0.
     */
    val codAmount get() = raw.number(if (raw.containsKey("cod_amount_paise")) "cod_amount_paise" else if (raw.containsKey("due_paise")) "due_paise" else "total_paise").coerceAtLeast(0.0)
    val paymentLabel get() = when (raw.text("payment_state")) { "verified" -> "Paid online"; "paid" -> "Paid online"; "cod" -> "Cash on delivery"; "submitted" -> "Payment verification pending"; "awaiting","not_received" -> "Payment pending"; else -> "Payment status unavailable" }
    val dropoff get() = operational in setOf("picked_up", "out_for_delivery", "arrived", "delivered")
    /**
     * Branch order matters: a pending offer always comes first. For self-delivery, the ready,
     * reached_restaurant and picked_up states all collapse into one pickup_and_start step, so a
     * self-delivery at ready never gets reached_restaurant.
     */
    val next get() = when { pending -> "accept_assignment" to "Accept Delivery"; !accepted || closed -> null; selfDelivery && operational in setOf("ready","reached_restaurant","picked_up") -> "pickup_and_start" to "Confirm Pickup & Start Delivery"; operational == "reached_restaurant" -> "picked_up" to "Confirm Pickup"; operational == "picked_up" -> "start" to "Start Delivery"; operational == "out_for_delivery" -> "arrived" to "I’ve Arrived"; operational == "arrived" -> "delivered" to "Complete Delivery"; operational == "ready" -> "reached_restaurant" to "I’m at the Restaurant"; else -> null }
    val autoAssigned get() = assignment.flag("auto_assigned")
    /**
     * Only auto-assigned deliveries with a positive deadline get one; the epoch seconds are scaled
     * to milliseconds.
     */
    val pickupDeadlineMillis get() = assignment.number("pickup_deadline_epoch").toLong().takeIf { autoAssigned && it > 0 }?.times(1000)
    /**
     * Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, and a past deadline is
     * clamped to 0.
     */
    fun pickupSecondsLeft(now: Long) = pickupDeadlineMillis?.let { ((it - now + 999) / 1000).coerceAtLeast(0) }
    // Without an explicit expiry, an offer lasts 300 seconds from assignment
    val expiresMillis get() = if (autoAssigned) pickupDeadlineMillis else (assignment.number("expires_epoch").toLong().takeIf { it > 0 } ?: assignment.number("assigned_epoch").toLong().takeIf { it > 0 }?.plus(300))?.times(1000)
    fun secondsLeft(now: Long) = expiresMillis?.let { ((it - now + 999) / 1000).coerceAtLeast(0) }
    /**
     * With no expiry known, a pending, open offer stays available indefinitely.
     */
    fun isPendingOffer(now: Long) = pending && !closed && (expiresMillis == null || now < expiresMillis!!)
    fun actionAllowed(op: String, cash: Boolean = false, pin: String = ""): Boolean {
        // Closed deliveries and ones without a positive assignment id reject every operation.
        if (closed || id <= 0) return false
        if (op == "decline_assignment") return pending
        if (op == "cant_deliver") return accepted && operational in setOf("picked_up","out_for_delivery","arrived")
        // Any other operation must be exactly the action `next` currently offers.
        if (op != next?.first) return false
        if (op != "delivered") return true
        // Completing a delivery needs a COD, verified or paid payment state, and COD additionally
        // needs the caller to confirm that cash was collected.
        if (raw.text("payment_state") !in setOf("cod","verified","paid") || cod && !cash) return false
        // When a PIN is required and not yet verified, the supplied PIN only has to be 4 to 8
        // digits here.
        if (raw.obj("proof").flag("pin_required") && !raw.obj("proof").flag("pin_verified") && !pin.matches(Regex("[0-9]{4,8}"))) return false
        return true
    }
    val stage get() = when { pending -> "New delivery"; operational in setOf("accepted","preparing") -> "Waiting for pickup"; operational == "ready" -> "Head to restaurant"; operational == "reached_restaurant" -> "Pick up the order"; operational == "picked_up" -> "Start delivery"; operational == "out_for_delivery" -> "Heading to customer"; operational == "arrived" -> "Complete delivery"; else -> label(state) }
    /**
     * During the drop-off phase this builds a customer target; before it, the restaurant object
     * passed in is returned unchanged.
     */
    fun target(restaurant: JsonObject): JsonObject = if (dropoff) buildJsonObject {
        put("name", raw.text("customer_name", "Customer")); put("phone", raw.text("customer_phone"))
        val d = raw.obj("destination")
        val built = listOf(d.text("flat"), d.text("address"), d.text("area"), d.text("city"), d.text("pincode"), d.text("landmark")).filter(String::isNotBlank).joinToString(", ")
        // The address comes from the first non-blank of: the joined destination parts,
        // customer_address, address, formatted_address; otherwise a placeholder is used.
        put("address", listOf(built, raw.text("customer_address"), raw.text("address"), d.text("formatted_address")).firstOrNull(String::isNotBlank) ?: "Customer address")
        // Coordinates are copied as raw JSON elements and only when present.
        d["lat"]?.let { put("lat", it) }; d["lng"]?.let { put("lng", it) }
    } else restaurant
}
