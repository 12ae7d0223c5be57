/*
 * Walks deliveries through the app as a rider would: the queue's filters and search, declining and
 * accepting offers, each delivery step by swipe, a failed drop-off, the route screen with its
 * maps, call and guidance, a UPI payment, and going back. Tests prepare state by writing into the
 * server's records before or after signing in. Outcomes are then read back from order and
 * assignment records rather than from the screen alone.
 */
package com.obrelio.rider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeliveryTest : RiderTest() {
    @Test fun queueFiltersSearchesAndGoesOffline() {
        // With the rider already available on the server, one tap on Online must take the rider
        // offline.
        rider("asha@riders.example")["status"] = "available"
        signInWithoutOffer()
        device.tap("New").until("no new rows") { device.node("#SK-503") == null }
        // Both rows are checked in one condition, so a list that the search has only half filtered
        // does not pass.
        device.tap("All").type("Search order or customer", "Rahul").until("one row") { device.node("#SK-502") != null && device.node("#SK-503") == null }
        device.tap("Online").until("offline on the server") { rider("asha@riders.example")["status"] == "offline" }
    }

    @Test fun offerIsDeclinedWithAReasonAndALinkOpensANewOne() {
        // Decline is tapped twice: once on the offer and once on the button beside the reason,
        // which node reaches as the later match.
        signIn().waitFor("Respond within").tap("Decline").type("Reason", "Too far").tap("Decline")
            .until("the decline") { assignment(501)["state"] == "declined" }
        // The reason is stored on the order record, not on the assignment.
        assertEquals("Too far", order(501)["reason"])
        admin("offer?email=asha@riders.example")
        // The link names restaurant 1 and assignment 9602, the same pair the push messages use,
        // and opens the offer without passing through the queue.
        device.link("obrelio-rider://offer/1/9602").waitFor("Order #OB-602").tap("Accept")
            .until("the accept") { assignment(602)["state"] == "accepted" }
    }

    @Test fun deliveryMovesThroughEachStepAndCanBeReportedUndeliverable() {
        signInWithoutOffer().tap("#SK-503")
        // Each swipe waits for its own step's label first, since swiping a control that is not
        // drawn yet would find nothing.
        for (step in listOf("I’m at the Restaurant", "Confirm Pickup", "Start Delivery", "I’ve Arrived")) device.waitFor(step).swipe(step)
        device.waitFor("Complete delivery").scroll().swipe("Complete Delivery").waitFor("Delivery completed")
        assertEquals("delivered", order(503)["state"])
        // Done returns to the queue, and the second order is reported with a reason; the server
        // marks it cancelled.
        device.tap("Done").tap("#SK-502").scroll().scroll().tap("Can't deliver").type("Reason", "Customer unreachable").tap("Report")
            .until("the report") { order(502)["state"] == "cancelled" }
    }

    @Test fun routeShowsTheRiderAndOpensMapsAndCalls() {
        signInWithoutOffer().permissions(true).tap("#SK-502").waitFor("Drop-off route")
        device.location(12.9740, 77.6040).waitFor("GPS synced")
        device.tap("Open in Maps")
        // Only the coordinate's leading 12.97 is checked in the intent that Open in Maps starts.
        assertTrue(shadowOf(device.activity).nextStartedActivity.dataString!!.contains("12.97"))
        device.tap("Call")
        // Call must start an activity for a tel URI of the customer's number.
        assertEquals("tel:9845067890", shadowOf(device.activity).nextStartedActivity.dataString)
    }

    @Test fun guidanceFollowsTheRiderToTheStopAndBackReturnsToTheDelivery() {
        signInWithoutOffer().permissions(true).tap("#SK-502").waitFor("Drop-off route")
        device.location(12.9740, 77.6040).tap("Start navigation").waitFor("Head to Customer drop-off")
        // Reads the distance from the first text ending in remaining: a text such as 350 m
        // remaining gives 350.
        val metres = { device.texts().first { it.endsWith("remaining") }.substringBefore(" m").toInt() }
        val far = metres()
        // A nearer fix must lower the figure, so guidance follows live positions rather than a
        // fixed estimate.
        device.location(12.9720, 77.6010).until("a nearer figure") { metres() < far }
        // A fix at the stop ends guidance; back must return to the delivery's route screen.
        device.location(12.9700, 77.5980).waitFor("You've arrived").back().waitFor("Start navigation")
        // Leaving guidance must leave no service bound.
        assertTrue(shadowOf(device.app).boundServiceConnections.isEmpty())
    }

    @Test fun upiReferenceIsSentForTheRestaurantToVerify() {
        // The arrived step is what makes Collect payment appear.
        signInWithoutOffer().tap("#SK-502").scroll().swipe("I’ve Arrived").waitFor("Collect payment").tap("Collect payment").tap("UPI")
            .waitFor("Restaurant UPI payment QR").type("UPI / payment reference", "UTR123456789").tap("Confirm & send")
            .until("the payment") { order(502)["payment_state"] == "submitted" }
        assertEquals("UTR123456789", order(502)["utr"])
    }

    @Test fun backLeavesTheDeliveryForTheQueue() {
        signInWithoutOffer().tap("#SK-503").waitFor("Pickup route").back().waitFor("Your deliveries")
        // node skips controls without bounds, so a null here means the route is no longer laid out
        // on the screen.
        assertNull(device.node("Pickup route"))
    }
}
