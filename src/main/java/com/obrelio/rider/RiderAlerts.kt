/*
 * Polls the app model state every 500 ms while monitoring is on. When a pending offer appears, it
 * raises an ongoing high-priority notification and loops vibration, a ring tone and an optional
 * spoken announcement until the offer disappears, is silenced or monitoring stops. setMonitoring
 * starts the poll, refreshOffer chooses startAlert or stopAlert, and startAlert's loop calls
 * playSegment. alertId names the offer being alerted; loops and listeners recheck it, so zeroing
 * it in stopAlert ends stale playback. All jobs run on the main dispatcher.
 */
package com.obrelio.rider

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RiderAlerts(private val app: RiderApplication) {
    /**
     * With a SupervisorJob, a failing child does not cancel the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * 0 means no alert is running; every check compares against the current offer id.
     */
    private var alertId = 0L
    private var player: MediaPlayer? = null
    private var voice: MediaPlayer? = null
    private var finishVoice: (() -> Unit)? = null
    private val wavCache by lazy { OperationalWavCache(app, app.model.api.base) }
    private val vib get() = app.getSystemService(Vibrator::class.java)
    private var voiceJob: Job? = null
    private var monitor: Job? = null
    /**
     * An id stored here is skipped by refreshOffer and reported as handled by handlesPush until
     * clearSession resets it.
     */
    private var silencedAssignment = 0L

    fun setMonitoring(enabled: Boolean) {
        // Disabling when no monitor exists returns before stopAlert runs.
        if (!enabled) { if (monitor == null) return; monitor?.cancel(); monitor = null; stopAlert(); return }
        if (monitor?.isActive == true) return
        // The channel is silent and does not vibrate; all sound and vibration come from the loop
        // in startAlert.
        nm.createNotificationChannel(NotificationChannel("rider_assignment_v1", "New delivery assignments", NotificationManager.IMPORTANCE_HIGH).apply { description = "Incoming deliveries while you are online"; setSound(null, null); enableVibration(false) })
        monitor = scope.launch { while (isActive) { refreshOffer(); delay(500) } }
    }

    private fun refreshOffer() {
        val s = app.model.state.value
        // Any failed gate yields no offer; otherwise the first unsilenced order that is pending at
        // device time plus the server offset wins.
        val offer = if (!s.signedIn || !s.online || s.stale || !s.assignmentAlertsEnabled) null
        else s.orders.firstOrNull { it.id != silencedAssignment && it.isPendingOffer(nowMillis() + s.serverOffset) }
        when {
            // The same id matches neither branch, so the running loop carries on undisturbed.
            offer == null && alertId != 0L -> stopAlert()
            offer != null && alertId != offer.id -> startAlert(offer)
        }
    }

    /**
     * True when this class already covers the push, either because the id is silenced or because a
     * fresh refresh is now alerting that id.
     */
    fun handlesPush(assignmentId: Long): Boolean {
        if (silencedAssignment == assignmentId) return true
        if (monitor?.isActive != true) return false
        refreshOffer()
        return alertId == assignmentId
    }

    fun clearSession() { silencedAssignment = 0L; setMonitoring(false) }

    private fun startAlert(d: Delivery) {
        // stopAlert cancels the previous loop first; any push notification for this id is removed,
        // since notification 101 replaces it.
        stopAlert(); alertId = d.id; nm.cancel("rider-push", d.id.toInt())
        nm.notify(101, NotificationCompat.Builder(app, "rider_assignment_v1")
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("New delivery · #${d.number}")
            .setContentText("${d.raw.text("customer_name", "Customer")} · Tap to accept")
            .setContentIntent(assignmentIntent(app, app.model.state.value.restaurant.number("id").toLong(), d.id))
            .setAutoCancel(false).setOngoing(true).setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build())
        // Each cycle vibrates, rings for up to 2.8 s, pauses 450 ms, may announce, then stops
        // vibration and waits 1.5 s.
        voiceJob = scope.launch {
            var spoken: File? = null; var lastSpoke = 0L
            while (isActive && alertId == d.id) {
                vibrateOnce(); playSegment(d.id, null); delay(450)
                if (app.model.canSpeakDeliveryAlerts() && app.voiceEnabled() && alertId == d.id && audible()) {
                    // Fetch a new announcement at most once a minute; replay the cached one in between
                    if (lastSpoke == 0L || SystemClock.elapsedRealtime() - lastSpoke >= 60_000) {
                        lastSpoke = SystemClock.elapsedRealtime()
                        try {
                            val reply = app.model.api.post("rider_voice_tts", buildJsonObject { put("eventType", "generic_delivery"); put("orderId", d.orderId) })
                            // alertId and the voice setting are checked again because the post
                            // suspends and the alert may have changed meanwhile.
                            if (alertId == d.id && app.voiceEnabled() && reply.text("audioUrl").isNotBlank()) spoken = wavCache.resolve(reply.text("audioUrl"))
                        } catch (e: Exception) { if (e is CancellationException) throw e; spoken = null }
                    }
                    // Between fetches the last resolved file is replayed; a failed fetch leaves
                    // spoken null until the next minute.
                    if (alertId == d.id && app.voiceEnabled() && spoken != null) playSegment(d.id, spoken)
                }
                vib.cancel(); delay(1500)
            }
        }
    }

    private fun audible(): Boolean {
        val audio = app.getSystemService(AudioManager::class.java)
        // Sound plays only with notifications allowed, the ringer in normal mode and no call or
        // communication audio active.
        return notificationsAllowed() && audio.ringerMode == AudioManager.RINGER_MODE_NORMAL && audio.mode !in setOf(AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION)
    }

    private fun notificationsAllowed(): Boolean {
        if (!nm.areNotificationsEnabled()) return false
        val channel = nm.getNotificationChannel("rider_assignment_v1")
        // A missing channel counts as allowed; any do-not-disturb filter other than ALL blocks
        // sound.
        return (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE) &&
            nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
    }

    private fun vibrateOnce() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Vibrate mode still vibrates; only silent mode or blocked notifications skip it.
        if (!notificationsAllowed() || audio.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        // The pattern is 0 ms wait, 400 on, 250 off, 400 on; -1 plays it once.
        runCatching { vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0,400,250,400), -1)) }
    }

    // Plays the ring tone (file == null) or a spoken announcement, bounded by a timeout
    private suspend fun playSegment(id: Long, file: File?) {
        if (alertId != id || !audible()) return
        var active: MediaPlayer? = null
        try {
            // On timeout the continuation is cancelled, which stops the player via
            // invokeOnCancellation, and the call returns null.
            withTimeoutOrNull(if (file == null) 2_800L else 20_000L) { suspendCancellableCoroutine<Unit> { cont ->
                fun finish() { if (cont.isActive) cont.resume(Unit) }
                // Storing the player in player or voice lets stopAlert and stopVoice reach it;
                // finishVoice lets stopVoice end the wait.
                val p = MediaPlayer().also { active = it; if (file == null) player = it else voice = it; if (file != null) finishVoice = { finish() } }
                p.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(if (file == null) AudioAttributes.CONTENT_TYPE_SONIFICATION else AudioAttributes.CONTENT_TYPE_SPEECH).build())
                p.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK); p.setOnCompletionListener { finish() }
                p.setOnErrorListener { _, _, _ -> finish(); true }
                // Preparation is asynchronous, so the alert, audibility and voice setting are
                // checked again before starting.
                p.setOnPreparedListener { if (cont.isActive && alertId == id && audible() && (file == null || app.voiceEnabled())) {
                    runCatching { it.start() }.onSuccess { app.updateAlertPlayback(id) }.onFailure { finish() }
                } else finish() }
                cont.invokeOnCancellation { runCatching { p.stop() } }
                try {
                    if (file != null) p.setDataSource(file.absolutePath)
                    else app.resources.openRawResourceFd(R.raw.rider_ring).use { p.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                    p.prepareAsync()
                } catch (e: Exception) { finish() }
            } }
        } finally {
            // Playback state is reset only if this player is still the current one for the same
            // alert.
            if (active != null && alertId == id && (player === active || voice === active)) app.updateAlertPlayback(0L)
            runCatching { active?.release() }
            // Fields are cleared only when they still point at this player, since a later segment
            // may have replaced them.
            if (player === active) player = null
            if (voice === active) { voice = null; finishVoice = null }
        }
    }

    /**
     * Silencing also drops the push notification, and it stops the alert only when that id is the
     * one ringing.
     */
    fun silenceAlert(assignmentId: Long) { silencedAssignment = assignmentId; nm.cancel("rider-push", assignmentId.toInt()); if (alertId == assignmentId) stopAlert() }
    /**
     * Only the announcement ends; the loop continues ringing.
     */
    fun stopVoice() { voice?.let { runCatching { it.stop() } }; finishVoice?.invoke() }
    fun stopAlert() {
        app.updateAlertPlayback(0L)
        // Zeroing alertId first makes the loop and any pending prepare listener see the alert as
        // over.
        alertId = 0L; voiceJob?.cancel(); voiceJob = null
        voice?.let { runCatching { it.stop() } }; player?.let { runCatching { it.stop() } }
        vib.cancel(); nm.cancel(101)
    }
}
