/*
 * Creates the shared RiderModel at startup and serves as its RiderPlatform, passing model requests
 * on to whichever MainActivity and RiderService are currently held in the activity and service
 * fields. Session changes start the foreground service only when the rider is signed in, online
 * and has location permission, and only while an activity is present; in every other case they
 * stop it. The service's alerts are handed over through deliveryServiceChanged. Alert playback is
 * pushed in through updateAlertPlayback and read back as a flow. Language and voice settings share
 * one private SharedPreferences file.
 */
package com.obrelio.rider

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class RiderApplication : Application(), RiderPlatform {
    /**
     * Assigned in onCreate, so any access before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var model: RiderModel
    /**
     * Null while no activity is attached; every call made through it then does nothing.
     */
    var activity: MainActivity? = null
    var service: RiderService? = null
    /**
     * Written only by updateDashboardForeground and read only by handlesAssignmentInApp.
     */
    private var dashboardForeground = false
    /**
     * Starts at 0L; a StateFlow skips equal values, so setting the same id twice emits once.
     */
    private val playback = MutableStateFlow(0L)

    override fun onCreate() {
        super.onCreate()
        // The server address comes from the rider.server system property, with a built-in
        // fallback.
        model = RiderModel(RiderApi(System.getProperty("rider.server", "https://app.delivery.example/api/api.php"), AndroidSecureStore(this), OkHttp.create()), this)
    }

    fun updateDashboardForeground(foreground: Boolean) { dashboardForeground = foreground }
    /**
     * The offer shows in the app while its alert is ringing, or while the dashboard is in front
     * and the queue already holds it.
     */
    fun handlesAssignmentInApp(assignmentId: Long): Boolean =
        service?.alerts?.handlesPush(assignmentId) == true || dashboardForeground && model.state.value.orders.any { it.id == assignmentId }
    /**
     * The old service's alert session is cleared before the reference is replaced; passing null
     * only clears it.
     */
    fun deliveryServiceChanged(service: RiderService?) {
        this.service?.alerts?.clearSession()
        this.service = service
        service?.alerts?.setMonitoring(true)
    }
    fun updateAlertPlayback(assignmentId: Long) { playback.value = assignmentId }
    override fun alertPlayback(): Flow<Long> = playback
    override fun silenceAlert(assignmentId: Long) { service?.alerts?.silenceAlert(assignmentId) }
    /**
     * A new push token is picked up by the server at the next sync of a signed-in rider.
     */
    fun syncPush(tokenChanged: Boolean) { if (tokenChanged && model.state.value.signedIn) model.refreshNow() }
    override fun riderLanguage(): String = getSharedPreferences("rider_preferences", MODE_PRIVATE).getString("language", "").orEmpty()
    override fun saveRiderLanguage(language: String) {
        getSharedPreferences("rider_preferences", MODE_PRIVATE).edit().putString("language", language).apply()
    }

    override fun sessionChanged(signedIn: Boolean, online: Boolean, orders: List<Delivery>) {
        if (signedIn && online && locationAllowed()) {
            // Starts the service only if none is registered yet and an activity exists; an
            // exception from the start call becomes a user-facing error instead of a crash.
            if (service == null && activity != null) {
                val started = runCatching { ContextCompat.startForegroundService(this, Intent(this, RiderService::class.java)) }.isSuccess
                if (!started) model.error("Keep Rider open and enable location to start background delivery alerts.")
            }
        } else stopService(Intent(this, RiderService::class.java))
    }

    override fun requestPermissions() { activity?.permissions() }
    override fun openLocationSettings() { activity?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
    /**
     * Label and state-text pairs, one row per requirement, with the background-service row based
     * on whether a service is registered.
     */
    override fun permissionItems(): List<Pair<String, String>> {
        val manager = getSystemService(LocationManager::class.java)
        return listOf(
            "Location access" to if (locationAllowed()) "Allowed" else "Permission needed",
            "Device location" to if (LocationManagerCompat.isLocationEnabled(manager)) "On" else "Off",
            "Notifications" to if (NotificationManagerCompat.from(this).areNotificationsEnabled()) "Allowed" else "Open Settings to allow",
            "Background delivery service" to if (service != null) "Running while online" else "Starts after login when online and location is allowed",
        )
    }
    override fun openSettings() {
        activity?.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }
    override fun openUrl(url: String) {
        val uri = Uri.parse(url)
        // Only web and phone links are handed to other apps.
        if (uri.scheme !in setOf("https", "tel")) return
        // Without an activity nothing opens; a failed start, such as no matching app, is reported
        // through model.error.
        activity?.let { runCatching { it.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure { model.error("No app is available to open this link.") } }
    }
    override fun selectPhoto() { activity?.photo() }
    override fun google(clientId: String) { activity?.googleLogin(clientId) }
    /**
     * Voice is on until the rider turns it off.
     */
    override fun voiceEnabled(): Boolean = getSharedPreferences("rider_preferences", MODE_PRIVATE).getBoolean("voice", true)
    override fun setVoiceEnabled(value: Boolean) {
        getSharedPreferences("rider_preferences", MODE_PRIVATE).edit().putBoolean("voice", value).apply()
        // Turning voice off also stops any voice output that is already playing.
        if (!value) service?.stopVoice()
    }
    override fun stopAlerts() { service?.stopAlert() }
    /**
     * Checks run in order and the first failure wins; with location off and notifications blocked,
     * the device-location message is returned.
     */
    override fun status(): String = when {
        !LocationManagerCompat.isLocationEnabled(getSystemService(LocationManager::class.java)) -> "Turn on device location in Settings"
        !locationAllowed() -> "Enable location & order alerts"
        !NotificationManagerCompat.from(this).areNotificationsEnabled() -> "Enable notifications in Settings"
        else -> ""
    }
    /**
     * Only the coarse location permission is checked.
     */
    fun locationAllowed(): Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
