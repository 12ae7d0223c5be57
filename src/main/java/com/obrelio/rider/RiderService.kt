/*
 * Keeps the rider online through a foreground service. On creation it posts an ongoing
 * notification, promotes itself to a location-type foreground service and registers with the
 * application. A main-thread coroutine then reads the shared model state every 500 ms. It stops
 * the service once the rider is signed out or offline, and otherwise turns location updates on or
 * off. Each fix from the GPS and network providers must pass a RiderLocationSelection check before
 * it is sent to the model as JSON.
 */
package com.obrelio.rider

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RiderService : Service(), LocationListener {
  /**
   * The polling loop runs on the main thread and is cancelled in onDestroy.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Mirrors whether listeners are registered, so repeated loop calls do nothing and late fixes are
   * dropped once collection is off.
   */
  private var collectingLocation = false
  private var locationSelection = RiderLocationSelection()
  private val app get() = application as RiderApplication
  private val notificationManager get() = getSystemService(NotificationManager::class.java)
  private val locationManager get() = getSystemService(LocationManager::class.java)
  // Offer alerts ring while this service keeps the rider online.
  val alerts by lazy { RiderAlerts(app) }
  fun stopAlert() = alerts.stopAlert()
  fun stopVoice() = alerts.stopVoice()

  override fun onBind(intent: Intent?): Nothing? = null

  /**
   * The system will not recreate this service after killing it.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

  override fun onCreate() {
    super.onCreate()
    notificationManager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Online delivery service", NotificationManager.IMPORTANCE_LOW),
    )
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("Sample Courier is online")
      .setContentText("Checking assignments · Sharing location during deliveries")
      .setContentIntent(pendingIntent())
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
    // Without location permission, startForeground throws; the error is shown and the service
    // stops before registering with the application or starting the loop.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      } else {
        startForeground(100, notification)
      }
    } catch (_: SecurityException) {
      app.model.error("Allow location to keep Sample Courier online in the background.")
      stopSelf()
      return
    }
    app.deliveryServiceChanged(this)
    scope.launch {
      while (isActive) {
        val state = app.model.state.value
        if (!state.signedIn || !state.online) {
          stopSelf()
          break
        }
        // Location is only collected while live GPS is on, the state is fresh and an order has been accepted.
        updateLocationCollection(state.liveGpsEnabled && !state.stale && state.orders.any { it.accepted })
        delay(500)
      }
    }
  }

  @SuppressLint("MissingPermission")
  private fun updateLocationCollection(enabled: Boolean) {
    // Only transitions act, so the loop's calls every 500 ms do not re-register listeners.
    if (enabled == collectingLocation) return
    collectingLocation = enabled
    if (enabled) {
      // A fresh selector per session keeps earlier fixes from affecting the check.
      locationSelection = RiderLocationSelection()
      listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
        try {
          // Updates arrive at most every 5000 ms, with no minimum distance, and both providers
          // feed this listener.
          locationManager.requestLocationUpdates(provider, 5_000, 0f, this)
        } catch (_: SecurityException) {
          // Providers registered before the failure are removed and collection stays off, so the
          // next loop pass with collection enabled tries again.
          collectingLocation = false
          locationManager.removeUpdates(this)
          return
        } catch (_: IllegalArgumentException) {
          // Provider unsupported on this device — continue with the other.
        }
      }
    } else {
      runCatching { locationManager.removeUpdates(this) }
    }
  }

  override fun onLocationChanged(fix: Location) {
    // Fixes without accuracy are skipped because the check needs it.
    if (!collectingLocation || !fix.hasAccuracy()) return
    val approved = locationSelection.shouldSend(
      now = SystemClock.elapsedRealtime(),
      measuredAt = fix.elapsedRealtimeNanos / 1_000_000,
      accuracyMeters = fix.accuracy,
      satellite = fix.provider == LocationManager.GPS_PROVIDER,
    )
    if (approved) {
      app.model.location(buildJsonObject {
        put("lat", fix.latitude)
        put("lng", fix.longitude)
        put("accuracy", fix.accuracy)
        if (fix.hasBearing()) put("heading", fix.bearing)
        if (fix.hasSpeed()) put("speed", fix.speed)
        // Epoch milliseconds become whole seconds, e.g. 90_500 becomes 90.
        put("timestamp", fix.time / 1_000)
      })
    }
  }
  override fun onDestroy() {
    scope.cancel()
    runCatching { locationManager.removeUpdates(this) }
    // Clears the application's reference only if it still points here, so a newer instance stays
    // registered.
    if (app.service === this) app.deliveryServiceChanged(null)
    super.onDestroy()
  }
  /**
   * The activity already on top is reused, and an existing PendingIntent with request code 1 gets
   * this intent's extras.
   */
  private fun pendingIntent(): PendingIntent =
    PendingIntent.getActivity(
      this,
      1,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  companion object {
    private const val CHANNEL_ID = "rider_online_v1"
  }
}
