/*
 * Tests the signed-in rider's account features end to end on the device: history filters and the
 * calendar range, profile edits and log out, the position service, the repeating offer alert, and
 * offer push messages. Each test signs in through RiderTest, then chains device calls that tap,
 * type and wait, and checks the result on the screen or in the server's rider and order records.
 * Every wait goes through until or waitFor, so a step the app never finishes fails with the
 * screen's texts.
 */
package com.obrelio.rider

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : RiderTest() {
    /**
     * A getter, so each read asks the notification manager's shadow again and sees what has been
     * posted up to that moment.
     */
    private val notifications get() = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun historyFiltersByStatusAndOpensAPastOrder() {
        // SK-480 shows under the default filter, and the wait passes only once choosing Rejected
        // removes it from the screen.
        signInWithoutOffer().tap("History").waitFor("#SK-480").tap("Rejected").until("rejected rows") { device.node("#SK-480") == null }
        // The row that stays under Rejected opens its past order, whose page must show the text
        // Too far.
        device.tap("#SK-481").waitFor("Too far")
    }

    @Test fun historyShowsTheRangeChosenInTheCalendar() {
        signInWithoutOffer().tap("History").waitFor("#SK-481").tap("Custom")
        // The calendar labels days by number: riderToday gets the device time shifted by the
        // server offset, and its last two characters, less a leading zero, give the label, so one
        // ending in 07 is tapped as 7.
        val today = riderToday(nowMillis() + model.state.value.serverOffset, model.state.value.restaurant).takeLast(2).trimStart('0')
        // Tapping today twice makes a one-day range, which must leave SK-481 out.
        device.tap(today).tap(today).tap("Apply").until("the range") { device.node("#SK-481") == null }
        assertNotNull(device.node("#SK-480"))
    }

    @Test fun profileSavesNameAndPhotoAndLogsOut() {
        // The wait reads the server's rider record, so it passes only once the save has reached
        // the server.
        signInWithoutOffer().tap("Profile").type("Name", "Asha R").tap("Save").until("the name") { rider("asha@riders.example")["name"] == "Asha R" }
        val image = File.createTempFile("rider", ".png").apply { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", this) }
        // pick answers the picker that Change photo started, so the tap must come first; the
        // upload shows as a photo_url on the rider record.
        device.tap("Change photo").pick(image).until("the photo") { rider("asha@riders.example")["photo_url"] != null }
        device.tap("Voice alerts").until("voice alerts off") { !device.app.voiceEnabled() }
        // Log out is tapped twice because node picks the last match, so the second tap reaches the
        // later Log out control on the screen.
        device.scroll().scroll().tap("Log out").tap("Log out").waitFor("Send OTP")
        assertEquals(false, model.state.value.signedIn)
    }

    @Test fun serviceRunsWhileOnlineAndPostsTheRidersPosition() {
        // Granting location and notifications is what lets the app start its service here.
        signIn().permissions(true).until("the service") { device.app.service != null }
        device.location(12.9740, 77.6040).until("the position on the server") { order(502)["location"] != null }
        // Compared within 1e-6, so rounding on the way to the server does not fail the test.
        assertEquals(12.974, ((order(502)["location"] as Map<*, *>)["lat"] as Number).toDouble(), 1e-6)
    }

    @Test fun pendingOfferRingsUntilItIsAccepted() {
        // signIn leaves offer 501 unanswered, so the app keeps alerting with Tap to accept.
        signIn().permissions(true).until("the alert") { notifications.any { it.extras.getString("android.text").orEmpty().contains("Tap to accept") } }
        // Every such notification must go, not only the newest one.
        device.tap("Accept").until("the alert to stop") { notifications.none { it.extras.getString("android.text").orEmpty().contains("Tap to accept") } }
    }

    @Test fun pushForAnOfferTheAppDoesNotShowPostsANotificationThatOpensIt() {
        // Once the app is in the background, the offer can only reach the rider as a notification.
        signInWithoutOffer().home()
        shadowOf(device.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        admin("offer?email=asha@riders.example")
        device.push(mapOf("type" to "rider_assignment", "assignmentId" to "9602", "restaurantId" to "1"))
            .until("the notification") {  notifications.any { it.extras.getString("android.title") == "New delivery assignment" } }
        // A push for assignment 0 must post nothing, so the count of offer notifications stays at
        // one.
        device.push(mapOf("type" to "rider_assignment", "assignmentId" to "0", "restaurantId" to "1"))
        assertEquals(1, notifications.count { it.extras.getString("android.title") == "New delivery assignment" })
        // The notification's intent must bring the activity forward on the offer, with its
        // response countdown.
        device.open("New delivery assignment").waitFor("Order #OB-602").waitFor("Respond within")
    }
}
