/*
 * Checks the app's delivery and history rules directly, with no device: which action comes next
 * for a state, when an action is allowed, how offer expiry and countdowns are worked out, how
 * history rows match presets, ranges, statuses and search, and how money and phone numbers are
 * formatted. Each case builds a JSON object inline and passes it to Delivery or to the helper, so
 * every input can be read in the test.
 */
package com.obrelio.rider

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Wraps a JSON literal as a Delivery, the form that the rules read.
     */
    private fun delivery(json: String) = Delivery(Json.parseToJsonElement(json).jsonObject)
    private fun row(json: String) = Json.parseToJsonElement(json).jsonObject

    @Test fun nextActionFollowsTheStateAndSelfDeliveryCollapsesPickup() {
        // A ready order whose assignment is pending asks for acceptance first.
        assertEquals("accept_assignment", delivery("""{"state":"ready","assignment":{"id":1,"state":"pending"}}""").next?.first)
        // Each accepted order state is paired with the action the rider takes next; picked_up
        // leads to start, and out_for_delivery leads to arrived.
        val steps = listOf("ready" to "reached_restaurant", "reached_restaurant" to "picked_up", "picked_up" to "start", "out_for_delivery" to "arrived", "arrived" to "delivered")
        for ((state, op) in steps) assertEquals(op, delivery("""{"state":"$state","assignment":{"id":1,"state":"accepted"}}""").next?.first)
        for (state in listOf("ready", "reached_restaurant", "picked_up"))
            // With self_delivery set, all three states before the trip share the single
            // pickup_and_start action.
            assertEquals("pickup_and_start", delivery("""{"state":"$state","self_delivery":true,"assignment":{"id":1,"state":"accepted"}}""").next?.first)
        assertNull(delivery("""{"state":"preparing","assignment":{"id":1,"state":"accepted"}}""").next)
        // canonical_state takes precedence over state: delivered leaves nothing to do even though
        // state says ready.
        assertNull(delivery("""{"state":"ready","canonical_state":"delivered","assignment":{"id":1,"state":"accepted"}}""").next)
    }

    @Test fun actionAllowedChecksStatePaymentCashAndPin() {
        val arrived = """"state":"arrived","assignment":{"id":1,"state":"accepted"}"""
        // Delivering needs settled payment: paid passes, while submitted and cod fail unless cash
        // is confirmed.
        assertTrue(delivery("{$arrived,\"payment_state\":\"paid\"}").actionAllowed("delivered"))
        assertFalse(delivery("{$arrived,\"payment_state\":\"submitted\"}").actionAllowed("delivered"))
        assertFalse(delivery("{$arrived,\"payment_state\":\"cod\"}").actionAllowed("delivered"))
        assertTrue(delivery("{$arrived,\"payment_state\":\"cod\"}").actionAllowed("delivered", cash = true))
        val pin = "{$arrived,\"payment_state\":\"paid\",\"proof\":{\"pin_required\":true}}"
        // When the proof asks for a PIN, 12 is refused and 4821 is accepted.
        assertFalse(delivery(pin).actionAllowed("delivered", pin = "12"))
        assertTrue(delivery(pin).actionAllowed("delivered", pin = "4821"))
        // Once the order has arrived, cant_deliver is open, but declining or starting is not.
        assertTrue(delivery("{$arrived}").actionAllowed("cant_deliver"))
        assertFalse(delivery("{$arrived}").actionAllowed("decline_assignment"))
        assertFalse(delivery("{$arrived}").actionAllowed("start"))
        // An assignment id of 0 refuses even cant_deliver.
        assertFalse(delivery("""{"state":"arrived","assignment":{"id":0,"state":"accepted"}}""").actionAllowed("cant_deliver"))
        // Declining is allowed while the assignment is still pending.
        assertTrue(delivery("""{"state":"ready","assignment":{"id":1,"state":"pending"}}""").actionAllowed("decline_assignment"))
    }

    @Test fun offersExpireFromTheirEpochsAndDeadlinesRoundUp() {
        val offer = delivery("""{"state":"ready","assignment":{"id":1,"state":"pending","assigned_epoch":1000}}""")
        // assigned_epoch is in seconds: 1000 s plus 300 s gives 1,300,000 ms.
        assertEquals(1_300_000L, offer.expiresMillis)
        // The offer counts as pending up to the last millisecond before expiry and not at it.
        assertTrue(offer.isPendingOffer(1_299_999))
        assertFalse(offer.isPendingOffer(1_300_000))
        // 1,500 ms remain, which rounds up to 2 seconds.
        assertEquals(2L, offer.secondsLeft(1_298_500))
        val auto = delivery("""{"state":"ready","assignment":{"id":1,"state":"pending","auto_assigned":true,"pickup_deadline_epoch":2000,"expires_epoch":5000}}""")
        // For an auto-assigned offer, the pickup deadline of 2000 s sets the expiry rather than
        // expires_epoch 5000.
        assertEquals(2_000_000L, auto.expiresMillis)
        // A time past the deadline gives 0, not a negative count.
        assertEquals(0L, auto.pickupSecondsLeft(3_000_000))
        // With no epoch at all, the offer is still pending at Long.MAX_VALUE.
        assertTrue(delivery("""{"state":"ready","assignment":{"id":1,"state":"pending"}}""").isPendingOffer(Long.MAX_VALUE))
    }

    @Test fun historyPresetsStatusesAndSearch() {
        val order = row("""{"order_number":"SK-9","customer_name":"Meera","state":"delivered","updated_at":"2026-12-22T10:00:00Z"}""")
        // The row was updated two days before today, so it falls in This Week but not in
        // Yesterday.
        assertTrue(historyMatches(order, "This Week", "2026-12-24"))
        assertFalse(historyMatches(order, "Yesterday", "2026-12-24"))
        // A Custom range of that single day matches it, while an empty start matches nothing.
        assertTrue(historyMatches(order, "Custom", "2026-12-24", "2026-12-22", "2026-12-22"))
        assertFalse(historyMatches(order, "Custom", "2026-12-24", "", "2026-12-22"))
        // All matches even when today cannot be read as a date.
        assertTrue(historyMatches(order, "All", "not a date"))
        // history_status takes precedence over state, and canceled is shown as Closed.
        assertEquals("Rejected", riderHistoryStatus(row("""{"state":"delivered","history_status":"rejected"}""")))
        assertEquals("Closed", riderHistoryStatus(row("""{"state":"canceled"}""")))
        // The search trims spaces and ignores case; a status that differs from the row's fails
        // even with an empty query.
        assertTrue(riderHistorySearch(order, "Delivered", " meera "))
        assertFalse(riderHistorySearch(order, "Rejected", ""))
    }

    @Test fun moneyAndWhatsappNumbers() {
        // The amount is divided by 100 and any fraction below 0.01 is dropped, so 12345.9 becomes
        // ₹123.45.
        assertEquals("₹123.45", money(12345.9))
        // whatsappPhone adds 91 to a ten-digit number and strips a leading 00 down to the country
        // code, while 0123 gives an empty string.
        assertEquals("919845012345", whatsappPhone("98450 12345"))
        assertEquals("447700900123", whatsappPhone("0044 7700 900123"))
        assertEquals("", whatsappPhone("0123"))
    }
}
