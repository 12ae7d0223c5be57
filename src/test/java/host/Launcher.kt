/*
 * Stands in for the device: starts the delivery server stand-in, then the app under Robolectric
 * exactly as a phone would (RiderApplication from the manifest, MainActivity created and resumed),
 * and reads the rider's and the device's actions from standard input, one a line. After each step
 * the screen is drawn to target/rider-screen.png and its texts are printed, with what the phone did
 * beside it (notifications, sounds, vibration, activities started).
 */
package host

import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val device = RiderDevice()
        println(HELP)
        var line: String? = "wait 2"
        while (line != null && line.trim() != "quit") {
            val (command, rest) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            try {
                when (command) {
                    "tap" -> device.tap(rest)
                    "type" -> device.type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim())
                    "swipe" -> device.swipe(rest)
                    "scroll" -> device.scroll(rest != "up")
                    "back" -> device.back()
                    "home" -> device.home()
                    "open" -> device.open(rest)
                    "link" -> device.link(rest)
                    "push" -> rest.split(' ').let { device.push(mapOf("type" to "rider_assignment", "assignmentId" to it[0], "restaurantId" to it.getOrElse(1) { "1" })) }
                    "grant", "deny" -> device.permissions(command == "grant")
                    "location" -> rest.split(' ').let { device.location(it[0].toDouble(), it[1].toDouble()) }
                    "pick" -> device.pick(File(rest))
                    "wait" -> device.pass((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    "admin" -> (URL(RiderDevice.server.base.substringBefore("/api/") + "/admin/" + rest).openConnection() as HttpsURLConnection)
                        .run { println(inputStream.bufferedReader().readText()) }
                    "" -> {}
                    else -> println("Unknown command. $HELP")
                }
            } catch (error: Exception) { println("! ${error.message}") }
            device.pass(1200)
            device.screenshot(File("target/rider-screen.png"))
            println("--- screen (target/rider-screen.png) ---")
            device.texts().forEach { println("  $it") }
            device.changes().forEach { println("  [phone] $it") }
            print("> "); System.out.flush()
            line = readlnOrNull()
        }
    }

    companion object {
        const val HELP = "Commands: tap <text> | type <label> = <text> | swipe <text> | scroll [up|down] | back | link <uri> | " +
            "home | open <notification text> | push <assignment> [restaurant] | grant | deny | location <lat> <lng> | pick <image file> | wait <seconds> | " +
            "admin offer?email=<rider> | admin verify?order_id=<id> | admin pause?message=<text> | quit. " +
            "One-time codes appear on the console as \"[delivery server] one-time code for ...\"."

        @JvmStatic @BeforeClass fun device() {
            RiderDevice.server; AndroidKeyStoreProvider.install()
            // Maven's JVM may have made its default TLS context before the stand-in's certificate was trusted.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory)
        }

        @JvmStatic fun main(args: Array<String>) {
            JUnitCore.runClasses(Launcher::class.java).failures.forEach { println(it.trace) }
            exitProcess(0)
        }
    }
}
