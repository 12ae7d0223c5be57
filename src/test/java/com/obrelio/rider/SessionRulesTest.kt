/*
 * Checks two session rules by calling the model directly: a server session that has ended signs
 * the rider out with no error shown, and a malformed payment reference is refused before anything
 * reaches the server.
 */
package com.obrelio.rider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SessionRulesTest : RiderTest() {
    @Test fun endedServerSessionSignsTheRiderOutAfterTheCsrfRetry() {
        signInWithoutOffer()
        // Resetting the server ends the session that the availability call then meets.
        server.reset()
        model.availability(false)
        device.until("the sign-out") { !model.state.value.signedIn }
        device.waitFor("Send OTP")
        assertEquals("", model.state.value.error)
    }

    @Test fun paymentReferenceMustBeSixToFortyLettersOrDigits() {
        signInWithoutOffer()
        order(502)["state"] = "arrived"
        model.refreshNow()
        device.until("the arrival") { model.state.value.orders.any { it.number == "SK-502" && it.operational == "arrived" } }
        // UTR-1 holds a hyphen and has only five characters.
        model.submitPayment(model.state.value.orders.first { it.number == "SK-502" }, "UTR-1")
        device.until("the error") { model.state.value.error == "Enter the payment reference." }
        assertFalse(order(502)["payment_state"] == "submitted")
    }
}
