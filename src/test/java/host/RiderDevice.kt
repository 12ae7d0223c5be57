/*
 * Stands in for the phone around the app, for the launcher and the tests: Robolectric makes
 * RiderApplication and MainActivity from the manifest, the Compose content that MainActivity hands
 * to setContent is laid out in a phone-sized offscreen scene, and the rider's fingers and the
 * device's events come in as plain calls (tap, type, scroll, swipe, back, link, push, permission,
 * location, time).
 */
package host

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.google.firebase.messaging.RemoteMessage
import com.obrelio.rider.MainActivity
import com.obrelio.rider.RiderApplication
import com.obrelio.rider.RiderMessagingService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

class RiderDevice(intent: Intent? = null) {
    init {
        // No framework credential service here: Credential Manager takes the Google sign-in
        // provider that the manifest names, as on phones before Android 14.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Each launch is a new process: WorkManager starts afresh for this application, as its
        // App Startup initializer does on a device.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        // Bound services are created and answer with what their onBind returns, as on a phone.
        System.setProperty("robolectric.bindRealServices", "true")
        // The phone plays any sound it is given, for a second; what plays is watched.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }
    val controller: ActivityController<MainActivity> =
        (intent?.let { Robolectric.buildActivity(MainActivity::class.java, it) } ?: Robolectric.buildActivity(MainActivity::class.java))
            .setup()
    val activity: MainActivity get() = controller.get()
    val app get() = activity.application as RiderApplication
    private val scene = ImageComposeScene(720, 1560, Density(2f), Dispatchers.Main, ComposeHost.contents.getValue(activity)).also { scenes += it }
    private var clock = 0L

    /** Lets time pass on the device (its clock and the real one), drawing frames meanwhile. */
    fun pass(millis: Long = 400) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            runServices()
            clock += 20_000_000; scene.render(clock).close()
            watch()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Starts and stops the services that the app asks for, as the system does. */
    private fun runServices() {
        val system = shadowOf(app)
        generateSequence { system.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++starts)
        }
        generateSequence { system.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.entries.removeIf { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        // The phone is online: each new network listener hears of the connected network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.filter { heard.add(it) }.forEach { listener ->
            val capabilities = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            listener.onAvailable(connectivity.activeNetwork!!)
            listener.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities)
        }
    }
    private val heard = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var starts = 0

    /** Waits up to twenty seconds for a condition, such as a server's answer showing on the screen. */
    fun until(what: String = "", condition: () -> Boolean): RiderDevice {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "Waited for $what; the screen shows ${texts()}" }; pass(50) }
        return this
    }
    fun waitFor(text: String) = until(text) { node(text) != null }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
    private fun allNodes() = scene.semanticsOwners.flatMap { nodes(it.rootSemanticsNode) }
    private fun words(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts on the screen, top to bottom, one entry per control. */
    fun texts() = allNodes()
        .filter { !it.boundsInRoot.isEmpty && words(it).isNotEmpty() }.map { words(it).joinToString(" ") }.distinct()
    fun node(text: String) = allNodes().filter { !it.boundsInRoot.isEmpty }.let { all ->
        all.lastOrNull { words(it).joinToString(" ") == text } ?: all.lastOrNull { text in words(it) } ?: all.lastOrNull { words(it).any { word -> word.contains(text, ignoreCase = true) } }
    }
    private fun find(text: String) = requireNotNull(node(text)) { "No \"$text\" on the screen: ${texts()}" }

    private fun touch(type: PointerEventType, at: Offset) {
        scene.sendPointerEvent(type, at, type = PointerType.Touch, timeMillis = clock / 1_000_000)
        clock += 16_000_000; scene.render(clock).close()
    }
    /** Taps a control by its text: a clickable one is pressed as an accessibility service presses it, anything else at its centre. */
    fun tap(text: String) = apply {
        pass(250)
        val node = find(text)
        val click = node.config.getOrNull(SemanticsActions.OnClick)?.action
        if (click != null) click() else node.boundsInRoot.center.let { touch(PointerEventType.Press, it); touch(PointerEventType.Release, it) }
        pass()
    }
    /** Drags from the left end of the control to its right end, as a finger swipes. */
    fun swipe(text: String) = apply {
        val bounds = find(text).let { node -> generateSequence(node) { it.parent }.first { it.boundsInRoot.width > 400 } }.boundsInRoot
        touch(PointerEventType.Press, Offset(bounds.left + 30, bounds.center.y))
        for (step in 1..20) touch(PointerEventType.Move, Offset(bounds.left + 30 + (bounds.width - 40) * step / 20, bounds.center.y))
        touch(PointerEventType.Release, Offset(bounds.right - 10, bounds.center.y)); pass()
    }
    fun type(label: String, text: String) = apply {
        val field = allNodes()
            .lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && words(it).any { word -> word.contains(label, ignoreCase = true) } }
        requireNotNull(field) { "No field \"$label\" on the screen: ${texts()}" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pass()
    }
    fun scroll(down: Boolean = true) = apply {
        allNodes().last { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .config[SemanticsActions.ScrollBy].action!!.invoke(0f, if (down) 900f else -900f)
        pass()
    }
    fun back() = apply { activity.onBackPressedDispatcher.onBackPressed(); pass() }
    fun link(uri: String) = apply { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri))); pass() }
    fun push(data: Map<String, String>) = apply {
        Robolectric.buildService(RiderMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data)); pass()
    }
    /** Answers the permission prompt that the app has open, or sets the grants ahead of one. */
    fun permissions(grant: Boolean) = apply {
        val all = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        if (grant) shadowOf(app).grantPermissions(*all) else shadowOf(app).denyPermissions(*all)
        shadowOf(activity).lastRequestedPermission?.let { asked ->
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        }
        pass()
    }
    fun location(lat: Double, lng: Double) = apply {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        pass()
    }
    /** Gives the photo picker's answer: the image file that the rider picked. */
    fun pick(image: File) = apply {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        pass()
    }
    fun screenshot(file: File) {
        file.parentFile.mkdirs()
        scene.render(clock).use { file.writeBytes(it.encodeToData(EncodedImageFormat.PNG)!!.bytes) }
    }

    /** The Home button: the app goes to the background. */
    fun home() = apply { controller.pause().stop(); pass() }
    /** A finger on the notification that shows the text: its content intent brings the app's activity to the front. */
    fun open(text: String) = apply {
        val shown = notifications.activeNotifications.lastOrNull { text in notificationText(it.notification) }
        requireNotNull(shown) { "No notification shows \"$text\"" }
        if (shown.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(shown.tag, shown.id)
        val intent = shadowOf(shown.notification.contentIntent).savedIntent
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.newIntent(intent)
        else controller.restart().newIntent(intent).resume()
        pass()
    }

    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private fun notificationText(notification: Notification) =
        listOfNotNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE), notification.extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(" · ")
    private val players = mutableListOf<MediaPlayer>()
    private val startedAt = mutableMapOf<Any, Long>()
    private val lastHeard = mutableMapOf<String, Long>()
    private val events = mutableListOf<String>()
    private var shownNotifications = mapOf<String, String>()
    private var asked: Any? = null

    /**
     * Watches what sounds and vibrates between frames. An alert that repeats with short pauses goes
     * on; it has stopped when it is cut off before its end, or after 3.5 s without it.
     */
    private fun watch() {
        val now = SystemClock.uptimeMillis()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val sources = players.associateWith {
            if (shadowOf(it).audioAttributes?.contentType == AudioAttributes.CONTENT_TYPE_SPEECH) "sound: spoken alert" else "sound: ring tone"
        } + (vibrator to "vibration")
        val cut = mutableSetOf<String>()
        sources.forEach { (source, what) ->
            val on = if (source is MediaPlayer) shadowOf(source).state == ShadowMediaPlayer.State.STARTED else vibrator.isVibrating
            val length = if (source is MediaPlayer) 960 else vibrator.milliseconds - 40
            if (on) { startedAt.putIfAbsent(source, now); if (lastHeard.put(what, now) == null) events += "$what started" }
            else startedAt.remove(source)?.let { if (now - it < length) cut += what }
        }
        lastHeard.entries.removeIf { (what, at) -> (at < now && (what in cut || now - at > 3_500)).also { if (it) events += "$what stopped" } }
        players.removeIf { shadowOf(it).state == ShadowMediaPlayer.State.END }
    }

    /** What the phone did beside the app's screen since the last call: notifications, sounds, vibration, activities started. */
    fun changes(): List<String> {
        val now = notifications.activeNotifications.associate { "${it.tag}:${it.id}" to notificationText(it.notification) }
        now.filter { (key, text) -> shownNotifications[key] != text }.values.forEach { events += "notification posted: $it" }
        (shownNotifications.keys - now.keys).forEach { events += "notification removed: ${shownNotifications[it]}" }
        shownNotifications = now
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { events += "activity started: ${it.action ?: it.component?.className} ${it.dataString.orEmpty()}".trim() }
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }?.let { asked = it; events += "permission prompt: ${it.requestedPermissions.joinToString()}" }
        return events.distinct().also { events.clear() }
    }

    companion object {
        private val scenes = mutableListOf<ImageComposeScene>()
        /** Closes the screens of this launch, so that nothing of it runs in the next. */
        fun close() { while (scenes.isNotEmpty()) scenes.removeAt(scenes.lastIndex).close() }

        /** One delivery server stand-in for this JVM; the app is pointed at it before it starts. */
        val server by lazy { DeliveryServer().start().also { System.setProperty("rider.server", it.base) } }
    }
}
