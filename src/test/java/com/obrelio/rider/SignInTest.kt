/*
 * Covers launch and sign-in: the pause screen, email codes with an unknown email and a wrong code,
 * choosing one of two workspaces, Google sign-in with and without an account, a kept language, and
 * the stored session cookie. A new RiderDevice or RiderApi acts as a later launch, which reads
 * what the first one left behind.
 */
package com.obrelio.rider

import host.RiderDevice
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : RiderTest() {
    @Test fun pausedAppCoversTheScreenUntilCheckAgain() {
        device.waitFor("Select language")
        admin("pause?message=Closed+for+maintenance")
        // A new launch is what meets the pause and shows its message.
        device = RiderDevice().waitFor("Closed for maintenance")
        admin("pause")
        device.tap("Check again").waitFor("Select language")
    }

    @Test fun emailCodeSignsInAndRejectsUnknownEmailAndWrongCode() {
        device.waitFor("Continue").tap("Continue").type("Work email", "nobody@riders.example").tap("Send OTP")
            .waitFor("No rider account uses this email.")
        device.type("Work email", "asha@riders.example").tap("Send OTP").until("the code") { server.outbox.isNotEmpty() }
        val code = server.outbox.last().takeLast(6)
        // Picks a wrong code that cannot equal the real one, whichever it is.
        device.type("–", if (code == "123456") "654321" else "123456").tap("Sign in").waitFor("The code is not correct.")
        device.type("•", code).tap("Sign in").waitFor("Asha Rao")
    }

    @Test fun riderWithTwoWorkspacesChoosesOne() {
        signIn("vikram@riders.example").waitFor("Green Leaf Cafe").tap("Close sheet").pass(1000)
        // The scene is 1560 pixels tall, so this bottom edge keeps the workspace entry on the
        // screen once the sheet is closed.
        assertTrue(device.node("Green Leaf Cafe")!!.boundsInRoot.bottom < 1560)
        device.tap("Green Leaf Cafe").waitFor("#GL-601")
        assertEquals("Green Leaf Cafe", model.state.value.restaurant.text("name"))
    }

    @Test fun googleAccountSignsInAndNoAccountLeavesTheRiderSignedOut() {
        // With no Google account set, the attempt ends quietly, with no session and no error.
        device.waitFor("Continue").tap("Continue").tap("Continue with Google").pass(1500)
        assertFalse(model.state.value.signedIn)
        assertEquals("", model.state.value.error)
        System.setProperty("rider.google.account", "asha@riders.example")
        // The account goes in through a system property, cleared in finally so that later tests
        // start without it.
        try { device.tap("Continue with Google").until("Google sign-in") { model.state.value.signedIn || model.state.value.error.isNotEmpty() } } finally { System.clearProperty("rider.google.account") }
        assertEquals("", model.state.value.error)
        device.waitFor("Asha Rao")
    }

    @Test fun hindiIsKeptForTheNextLaunch() {
        device.waitFor("Continue").tap("हिन्दी").tap("आगे बढ़ें").waitFor("OTP भेजें")
        assertEquals("hi", device.app.riderLanguage())
        // A fresh launch must open on the Hindi sign-in screen.
        RiderDevice().waitFor("OTP भेजें")
    }

    @Test fun sessionCookieIsReadBackAtTheNextStart() {
        signIn().waitFor("Asha Rao")
        val stored = device.app.getSharedPreferences("rider_secure", 0).getString("value", null)!!
        // The stored value must not hold the cookie's name as plain text.
        assertFalse(stored.contains("rider_session"))
        // A new client on the same store reaches the profile, so the cookie was read back from it.
        val next = RiderApi(server.base, AndroidSecureStore(device.app), OkHttp.create())
        assertEquals("Asha Rao", runBlocking { next.get("staff_me") }.obj("profile").text("name"))
        next.clear()
        // clear must empty the secure store.
        assertNull(AndroidSecureStore(device.app).read())
    }
}
