/*
 * WorkManager worker that decides whether to ring a delivery assignment alert. It waits for the
 * app's shared model to finish initializing, refreshes it, and reads the resulting state. It posts
 * a notification only when the rider is signed in, the state is fresh, alerts are on, the
 * restaurant matches, the order is still a pending offer and the app is not already showing it.
 * Each of those misses ends in success, so it is not retried. Only timeouts and other exceptions
 * lead to retry or failure.
 */
package com.obrelio.rider

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

class RiderPushWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * Supplies the low-importance ongoing notification WorkManager shows if this work runs in the
     * foreground, using its own quiet channel separate from the alert channel.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        applicationContext.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("rider_push_check_v1", "Delivery update check", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, "rider_push_check_v1")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Checking delivery assignment")
            .setOngoing(true)
            .build()
        return ForegroundInfo(103, notification)
    }

    override suspend fun doWork(): Result =
        try {
            val app = applicationContext as RiderApplication
            val model = app.model
            // The 15-second limit covers both the wait for initialization and the refresh on the
            // main thread; exceeding it lands in the timeout branch below.
            withTimeout(15_000) {
                model.state.first { !it.initializing }
                withContext(Dispatchers.Main) { model.refresh() }
            }
            // Read after the refresh so the checks below see updated orders and flags.
            val state = model.state.value
            // Missing input keys default to 0, which then must match the state for anything to be
            // posted.
            val orderId = inputData.getLong("assignment", 0)
            val restaurantId = inputData.getLong("restaurant", 0)
            if (!state.signedIn || state.stale || !state.assignmentAlertsEnabled || state.restaurant.number("id").toLong() != restaurantId) {
                Result.success()
            } else {
                // Offer expiry is judged on server time: the local clock plus state.serverOffset.
                val order = state.orders.firstOrNull { it.id == orderId && it.isPendingOffer(nowMillis() + state.serverOffset) }
                if (order == null) {
                    Result.success()
                } else if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) {
                    Result.success()
                } else {
                    val manager = applicationContext.getSystemService(NotificationManager::class.java)
                    // Channel sound and vibration are fixed by Android on first creation; later
                    // calls with the same id do not change them.
                    manager.createNotificationChannel(NotificationChannel("rider_push_v1", "Delivery assignment alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                        enableVibration(true)
                        setSound(Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.rider_ring}"), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
                    })
                    // Skip the notification when the app already shows the offer itself.
                    if (withContext(Dispatchers.Main) { app.handlesAssignmentInApp(order.id) }) {
                        Result.success()
                    } else {
                    val pending = assignmentIntent(applicationContext, restaurantId, orderId)
                    // The timeout comes from the seconds left on the offer, 60 if unknown, capped
                    // at 300. For example, 45 s gives 45000 ms and 900 s gives 300000 ms.
                    val notification = NotificationCompat.Builder(applicationContext, "rider_push_v1")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("New delivery assignment")
                        .setContentText("Open ObreLio Rider to accept or decline.")
                        .setContentIntent(pending)
                        .addAction(R.drawable.ic_notification, "Open Rider", pending)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setTimeoutAfter((order.secondsLeft(nowMillis() + state.serverOffset) ?: 60L).coerceAtMost(300L) * 1_000)
                        .build()
                    // The tag plus order id means a repeat run for the same order replaces its
                    // notification, and setOnlyAlertOnce keeps it from ringing again.
                    manager.notify("rider-push", order.id.toInt(), notification)
                        Result.success()
                    }
                }
            }
        } catch (error: TimeoutCancellationException) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third attempt fails.
            if (runAttemptCount >= 2) Result.failure() else Result.retry()
        } catch (error: CancellationException) {
            // Other cancellations are rethrown so WorkManager sees the stop instead of a result.
            throw error
        } catch (error: Exception) {
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
}
