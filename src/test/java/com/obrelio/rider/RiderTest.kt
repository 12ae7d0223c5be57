package com.obrelio.rider

import host.AndroidKeyStoreProvider
import host.RiderDevice
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.MultipleFailureException
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The app as the device starts it, against a fresh delivery server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class RiderTest {
    val server get() = RiderDevice.server
    lateinit var device: RiderDevice
    val model get() = device.app.model

    @Before fun launch() {
        server.reset()
        AndroidKeyStoreProvider.install()
        device = RiderDevice()
    }

    @After fun close() = RiderDevice.close()

    /**
     * The desktop Compose renderer that draws the phone's screen here now and then loses one of its
     * own layout nodes ("LayoutNode … not found in RectList"), inside the renderer and in no code of
     * the app's. A test that meets only that is launched and run once more from the start.
     */
    @get:Rule val renderer = TestRule { test, _ ->
        object : Statement() {
            override fun evaluate() = try { test.evaluate() } catch (failure: Throwable) {
                val causes = (failure as? MultipleFailureException)?.failures ?: listOf(failure)
                if (causes.any { it.message?.endsWith("not found in RectList") != true }) throw failure
                test.evaluate()
            }
        }
    }

    /** Signs in with the code that the server mails, choosing English first. */
    fun signIn(email: String = "asha@riders.example"): RiderDevice {
        device.waitFor("Continue").tap("Continue").type("Work email", email).tap("Send OTP")
        device.until("the code") { server.outbox.any { email in it } }
        device.type("–", server.outbox.last().takeLast(6)).tap("Sign in")
        return device
    }

    /** The restaurant's side: a plain admin request to the server stand-in. */
    fun admin(command: String): String =
        (URL(server.base.substringBefore("/api/") + "/admin/" + command).openConnection() as HttpsURLConnection).inputStream.bufferedReader().readText()

    fun order(id: Long) = server.orders.first { (it["order_id"] as Number).toLong() == id }
    @Suppress("UNCHECKED_CAST") fun assignment(id: Long) = order(id)["assignment"] as MutableMap<String, Any?>
    fun rider(email: String) = server.riders.first { it["email"] == email }
    /** Signs Asha in with her pending offer already answered elsewhere, so no offer covers the queue. */
    fun signInWithoutOffer(): RiderDevice { assignment(501)["state"] = "declined"; return signIn().waitFor("#SK-503") }

    companion object {
        @JvmStatic @BeforeClass fun host() { RiderDevice.server }
    }
}
