/*
 * Lenient JSON accessors that never throw: a missing or mistyped key gives an empty string, empty
 * object or list, 0.0 or false. Alongside them sit money, phone and label formatting plus the
 * history and queue filters. Dates are compared as yyyy-MM-dd strings, so lexical order matches
 * calendar order.
 */
package com.obrelio.rider

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.datetime.LocalDate
import kotlin.time.Clock
import kotlin.time.Instant

val emptyObject = JsonObject(emptyMap())
/**
 * Arrays, objects and JSON null all fall back to the default.
 */
fun JsonObject.text(k: String, default: String = ""): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: default
fun JsonObject.obj(k: String): JsonObject = this[k] as? JsonObject ?: emptyObject
fun JsonObject.rows(k: String): List<JsonObject> = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
/**
 * Accepts both JSON numbers and numeric strings; anything else is 0.0.
 */
fun JsonObject.number(k: String): Double = text(k).toDoubleOrNull() ?: 0.0
/**
 * Only the exact text "true" or "1" counts as set.
 */
fun JsonObject.flag(k: String) = text(k) in setOf("true","1")
fun text(json: JsonObject, key: String) = json.text(key)
@JvmName("objOf") fun obj(json: JsonObject, key: String) = json.obj(key)
@JvmName("rowsOf") fun rows(json: JsonObject, key: String) = json.rows(key)
@JvmName("numberOf") fun number(json: JsonObject, key: String) = json.number(key)
@JvmName("flagOf") fun flag(json: JsonObject, key: String) = json.flag(key)
@OptIn(kotlin.time.ExperimentalTime::class)
fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
/**
 * Drops any fraction of a paisa: 12345.9 gives ₹123.45.
 */
fun money(paise: Double) = "₹${paise.toLong()/100}.${(paise.toLong()%100).toString().padStart(2,'0')}"
fun label(value: String) = value.replace('_',' ').replaceFirstChar { it.uppercase() }
fun whatsappPhone(phone: String): String {
    // Keeps only digits and drops a leading international 00.
    val digits = phone.filter(Char::isDigit).removePrefix("00")
    // A 10-digit mobile starting 6–9 gets the 91 prefix; an 11–15 digit number not starting with 0
    // is kept as is; anything else gives "".
    return when { digits.length == 10 && digits.first() in '6'..'9' -> "91$digits"; digits.length in 11..15 && !digits.startsWith("0") -> digits; else -> "" }
}
fun dateKey(timestamp: String) = timestamp.take(10)
@OptIn(kotlin.time.ExperimentalTime::class)
fun historyMatches(row: JsonObject, preset: String, today: String, from: String = "", to: String = "",restaurant: JsonObject=emptyObject): Boolean {
    // The event date comes from updated_at, falling back to created_at.
    val date = riderEventDate(row.text("updated_at",row.text("created_at")),restaurant)
    // If today cannot be parsed, only the "All" preset matches.
    val now = runCatching { Instant.parse("${today}T00:00:00Z").toEpochMilliseconds() }.getOrNull() ?: return preset == "All"
    // Steps back whole days from UTC midnight of today and keeps the date part.
    fun daysAgo(days: Long) = Instant.fromEpochMilliseconds(now - days * 86_400_000L).toString().take(10)
    return when (preset) {
        "Today" -> date == today
        "Yesterday" -> date == daysAgo(1)
        "This Week" -> date >= daysAgo(LocalDate.parse(today).dayOfWeek.ordinal.toLong()) && date <= today
        "This Month" -> date.startsWith(today.take(7)) && date <= today
        "Custom" -> from.isNotBlank() && to.isNotBlank() && date >= from && date <= to
        else -> true
    }
}
fun queueMatches(delivery: Delivery, filter: String): Boolean = when (filter) {
    "New" -> delivery.pending
    "Active" -> delivery.accepted
    else -> true
}
fun riderHistorySearch(row: JsonObject, status: String, query: String) =
    (status == "All" || status == riderHistoryStatus(row)) && (query.isBlank() || listOf("order_number","customer_name").any { row.text(it).contains(query.trim(), true) })
fun riderHistoryStatus(row: JsonObject) = when {
    // Rejection is checked first, so a rejected history_status overrides any state.
    row.text("history_status") == "rejected" || row.text("state") in setOf("declined", "rejected") -> "Rejected"
    row.text("state") == "delivered" -> "Delivered"
    row.text("state") in setOf("cancelled", "canceled", "closed") -> "Closed"
    else -> label(row.text("state"))
}
