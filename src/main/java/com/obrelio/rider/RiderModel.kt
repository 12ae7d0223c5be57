/*
 * Drives a rider app session: it holds one observable RiderState, starts a boot fetch and a
 * background refresh loop, and runs user commands as serialized coroutines that call RiderApi and
 * then patch or refresh the state. A generation counter, bumped only by clearSession, tags every
 * coroutine so that results from an ended session are dropped. mutationRevision makes a refresh
 * that was in flight while a write committed throw its payload away. After a successful write the
 * snapshot is patched at once, then refreshed from the server. Platform hooks receive session,
 * alert and permission changes.
 */
package com.obrelio.rider

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RiderModel(
    val api: RiderApi,
    val platform: RiderPlatform,
) {
    /**
     * Writable source of truth; outside readers observe it through the read-only state view below.
     */
    internal val mutable = MutableStateFlow(RiderState())
    val state: StateFlow<RiderState> = mutable.asStateFlow()
    /**
     * SupervisorJob keeps one failed child, such as a single operation, from cancelling its
     * siblings, including the polling loop. Launched coroutines run on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Serializes every operation block, so only one user command touches the API and state at a
     * time.
     */
    private val writeLock = Mutex()
    /**
     * Serializes refresh calls, including the polling loop's calls that run outside any operation.
     */
    private val syncLock = Mutex()
    /**
     * Incremented only by clearSession. Coroutines compare the value they captured at start
     * against it to detect a session that ended.
     */
    internal var generation = 0
    private var locationJob: Job? = null
    internal var pendingLocation: JsonObject? = null
    val authGeneration: Int get() = generation

    internal val availability: AppAvailability get() = api.availability

    private var loginEmail = ""
    /**
     * Ids of offers the rider already answered here. While the server still reports them as
     * pending, refresh keeps the accepted local row instead.
     */
    private val locallyAnswered = mutableSetOf<Long>()
    /**
     * Keys of the form id:op for actions in flight, so a double tap on the same action is ignored.
     */
    private val pendingActions = mutableSetOf<String>()

    var backAction: (() -> Unit)? = null

    init {
        scope.launch {
            try {
                val boot = api.get("boot")
                // Caches the Google client id so google() does not have to fetch boot again.
                mutable.update { it.copy(googleClientId = boot.text("google_client_id")) }
                refresh()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutable.update {
                    it.copy(
                        initializing = false,
                        error = if (error.message?.contains("Sign in", ignoreCase = true) == true) "" else connectionMessage(error),
                    )
                }
            }
        }
        // Polling loop. The first pass never refreshes because wait starts false. Later passes
        // refresh only while signed in, and a failure sets stale and raises the backoff exponent,
        // capped at 3.
        scope.launch {
            var failures = 0
            var wait = false
            while (true) {
                if (wait && state.value.signedIn) {
                    try {
                        refresh()
                        failures = 0
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        failures = minOf(3, failures + 1)
                        mutable.update { it.copy(stale = true) }
                    }
                } else {
                    failures = 0
                }
                wait = true
                if (!isActive) break
                // Backoff delay = 2^failures times 5 s online or 20 s offline, capped at 60 s.
                // Online this gives 5, 10, 20 and 40 s. Offline it gives 20, 40, then 60 s,
                // because 80 s is capped.
                delay(minOf(60_000L, (1L shl failures) * if (state.value.online) 5_000L else 20_000L))
            }
        }
    }

    fun canSpeakDeliveryAlerts() = !availability.blocked("voice")

    fun back() = backAction?.invoke() ?: Unit

    fun error(text: String) { mutable.update { it.copy(error = text) } }

    suspend fun historicalOrder(orderId: Long): JsonObject =
        api.get("rider_history", mapOf("order_id" to orderId.toString())).obj("order")

    /**
     * Closes the completed-delivery view and clears the feedback only if it is the completion
     * message.
     */
    fun dismissCompletion() = mutable.update {
        it.copy(
            completed = null,
            feedback = it.feedback.takeIf { message -> message != "Delivery completed" }.orEmpty(),
        )
    }

    /**
     * Clears the feedback only if it still equals the shown message, so a newer message is not
     * wiped.
     */
    fun dismissFeedback(message: String) = mutable.update {
        if (it.feedback == message) it.copy(feedback = "") else it
    }

    fun refreshNow() = operation { refresh() }

    internal fun clearSession() {
        // Every ownership decision is made in this synchronous section.
        generation += 1
        locationJob?.cancel()
        locationJob = null
        pendingLocation = null
        api.clear()
        locallyAnswered.clear()
        pendingActions.clear()
        loginEmail = ""
        // Keeps googleClientId, so a new Google sign-in does not need another boot fetch.
        mutable.value = RiderState(initializing = false, googleClientId = state.value.googleClientId)
        platform.sessionChanged(false, false, emptyList())
        platform.stopAlerts()
    }

    /**
     * The generation is captured before launch. A command queued behind writeLock when the session
     * ended is skipped, and errors or busy flags from an old session are ignored.
     */
    private fun operation(block: suspend () -> Unit) {
        val started = generation
        scope.launch {
            writeLock.withLock {
                if (started != generation) return@withLock
                mutable.update { it.copy(busy = true, error = "") }
                try {
                    block()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // A 401 while signed in that is not itself an authentication failure means the
                    // session expired, so the session is cleared instead of showing an error.
                    if (started == generation && error is RiderFailure && error.status == 401 && !error.authenticationFailure && state.value.signedIn) {
                        clearSession()
                    } else if (started == generation) {
                        mutable.update { it.copy(error = connectionMessage(error)) }
                    }
                } finally {
                    if (started == generation) mutable.update { it.copy(busy = false, initializing = false) }
                }
            }
        }
    }

    internal var mutationRevision = 0L

    /**
     * Fetches staff_me and merges it with local knowledge. The result is discarded if the session
     * changed or a write committed during the fetch. A 401 or sign-in message clears the session.
     * Other failures mark the state stale and rethrow to the caller.
     */
    suspend fun refresh() = syncLock.withLock {
            val started = generation
            val revision = mutationRevision
            try {
            val payload = api.get("staff_me")
            // A snapshot fetched before a mutation committed could undo that mutation's optimistic
            // patch, so it is dropped.
            if (started != generation || revision != mutationRevision) return@withLock
            val incoming = payload.rows("orders")
            // server_epoch is in seconds on the first order. With no orders or a zero epoch, the
            // previous offset is kept.
            val epoch = incoming.firstOrNull()?.number("server_epoch")?.toLong() ?: 0L
            // Example: if the server epoch times 1000 is 2000 ms ahead of the local clock, the
            // offset is 2000. act adds it to local time when it checks deadlines.
            val offset = if (epoch > 0) epoch * 1000 - nowMillis() else state.value.serverOffset
            val previous = state.value.orders.associateBy { it.id }
            val orderList = incoming.mapNotNull { candidate ->
                val delivery = Delivery(candidate)
                val prior = previous[delivery.id]
                when {
                    // A locally answered offer still pending on the server keeps the prior row
                    // only if that row was accepted. Otherwise the order is left out of the list.
                    delivery.pending && delivery.id in locallyAnswered ->
                        prior?.takeIf { it.accepted }?.raw
                    // With tracking on, live GPS not explicitly disabled, and an open accepted
                    // delivery, a newer local location (higher location_epoch) is kept over the
                    // server's older one.
                    riderFeature(payload, "tracking") &&
                        (payload["live_gps_enabled"] == null || payload.flag("live_gps_enabled")) &&
                        delivery.accepted && !delivery.closed && prior != null &&
                        prior.raw.number("location_epoch") > candidate.number("location_epoch") ->
                        JsonObject(candidate + mapOf(
                            "location" to prior.raw.obj("location"),
                            "location_epoch" to JsonPrimitive(prior.raw.number("location_epoch").toLong()),
                        ))
                    else -> candidate
                }
            }
            val reconciled = JsonObject(payload + ("orders" to JsonArray(orderList)))
            // Forgets local answers once the server no longer reports those orders as pending.
            locallyAnswered.retainAll(incoming.map(::Delivery).filter { it.pending }.map { it.id }.toSet())
            val liveIds = orderList.map(::Delivery).filterNot { it.closed }.map { it.id }.toSet()
            // Any previously known order that is now closed or gone means the cached history is
            // outdated.
            val closedOrder = previous.keys.any { it !in liveIds }
            mutable.update { current ->
                var next = current.copy(
                    initializing = false, stale = false, signedIn = true,
                    snapshot = reconciled, serverOffset = offset,
                    syncedAt = nowMillis(), syncing = false,
                    historyLoaded = current.historyLoaded && !closedOrder,
                )
                // GPS display fields are reset unless live GPS is on and at least one accepted
                // delivery is still open.
                if (!(next.liveGpsEnabled && next.orders.any { it.accepted && !it.closed })) {
                    next = next.copy(gpsError = "", gpsSyncedAt = 0, latestGpsFix = emptyObject, latestGpsAt = 0)
                }
                next
            }
            // With live GPS off, queued points are dropped and the upload job is stopped.
            if (!state.value.liveGpsEnabled) {
                pendingLocation = null; locationJob?.cancel(); locationJob = null
            }
            // Assignment alerts get the order list only when they are enabled. Otherwise they get
            // an empty list.
            platform.sessionChanged(true, state.value.online, if (state.value.assignmentAlertsEnabled) state.value.orders else emptyList())
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (started != generation) return@withLock
                if (error.message?.contains("Sign in to ObreLio Riders", ignoreCase = true) == true ||
                    error is RiderFailure && error.status == 401) {
                    clearSession()
                } else {
                    mutable.update { it.copy(initializing = false, stale = true) }
                    throw error
                }
            }
    }

    fun requestOtp(email: String) {
        if (!email.trim().matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))) { error("Enter your rider email."); return }
        operation {
            loginEmail = email.trim()
            val challenge = api.post("rider_login_otp", buildJsonObject { put("email", email.trim()) })
            mutable.update {
                it.copy(
                    challenge = challenge,
                    resendAt = nowMillis() + challenge.number("resendIn").toLong() * 1000,
                    codeExpiresAt = nowMillis() + challenge.number("expiresIn").toLong() * 1000,
                )
            }
        }
    }

    /**
     * Resends to the stored email. Before any request that email is empty, fails the email check,
     * and shows the error.
     */
    fun resendOtp() { if (nowMillis() >= state.value.resendAt) requestOtp(loginEmail) }

    fun cancelOtp() = mutable.update { it.copy(challenge = emptyObject, error = "") }

    private suspend fun signedIn(payload: JsonObject) {
        // A multi-workspace account must pick one through chooseWorkspace first. Otherwise the
        // session loads now, and permissions are requested only if that refresh did not throw.
        if (payload.flag("workspace_selection")) {
            mutable.update { it.copy(challenge = emptyObject, workspaces = payload.rows("workspaces")) }
        } else {
            mutable.update { it.copy(challenge = emptyObject, workspaces = emptyList()) }
            refresh(); platform.requestPermissions()
        }
    }

    fun verifyOtp(code: String) {
        // Exactly six ASCII digits. Anything else shows an error without calling the server.
        if (!code.matches(Regex("[0-9]{6}"))) { error("Enter the 6-digit OTP."); return }
        operation {
            signedIn(api.post("rider_verify_otp", buildJsonObject {
                put("challengeId", state.value.challenge.text("challengeId"))
                put("otp", code)
            }))
        }
    }

    fun chooseWorkspace(id: Long) = operation {
        signedIn(api.post("rider_choose_workspace", buildJsonObject { put("restaurant_id", id) }))
    }

    fun google() = operation {
        // Falls back to a fresh boot fetch when no client id is cached, then stores the result.
        val clientId = state.value.googleClientId.ifBlank {
            api.get("boot").text("google_client_id").trim().also { value -> mutable.update { it.copy(googleClientId = value) } }
        }
        // A failed require throws IllegalArgumentException, which operation catches and turns into
        // the error text.
        require(clientId.matches(Regex("[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com"))) {
            "Google sign-in is not configured by the delivery server. Please contact Plateline support."
        }
        platform.google(clientId)
    }

    /**
     * Callers that captured authGeneration before the Google flow pass it here, so a token
     * arriving after logout is ignored.
     */
    fun googleCredential(token: String, expectedGeneration: Int = authGeneration) {
        if (expectedGeneration != authGeneration) return
        operation {
            signedIn(api.post("rider_google_login", buildJsonObject { put("credential", token) }))
        }
    }

    fun availability(online: Boolean) = operation {
        api.post("staff_availability", buildJsonObject { put("online", online) })
        // Bumped right after the server accepted the change, so a poll refresh already in flight
        // cannot restore the old availability.
        mutationRevision++
        platform.stopAlerts()
        platform.sessionChanged(true, online, state.value.orders)
        try {
            refresh()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // The save succeeded, so a failed follow-up refresh is reported as stale feedback, not
            // as an error.
            mutable.update { it.copy(stale = true, feedback = "Saved. Refresh to sync the latest state.") }
        }
    }

    /**
     * Shared follow-up after a committed write. Refresh failures become stale feedback, but
     * cancellation still propagates.
     */
    internal suspend fun refreshAfterCommit() {
        try {
            refresh()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            mutable.update { it.copy(stale = true, feedback = "Saved. Refresh to sync the latest state.") }
        }
    }

    fun act(delivery: Delivery,op:String,reason:String="",cash:Boolean=false,pin:String="") {
        val key = "${delivery.id}:$op"
        // add returns false when the same id and op is already pending, so the duplicate is
        // ignored.
        if (!pendingActions.add(key)) return
        operation {
            try {
                if (state.value.stale) throw IllegalArgumentException("Refresh your deliveries before responding while the connection is interrupted.")
                val current = state.value.orders.firstOrNull { it.id == delivery.id }
                    ?: throw IllegalStateException("Assignment changed. Refresh your deliveries.")
                val now = nowMillis() + state.value.serverOffset
                // A null pickup deadline counts as 1 and passes. Only a known deadline at or below
                // zero, or a pending offer that is no longer offered, counts as expired.
                val left = current.pickupSecondsLeft(now)
                if ((left ?: 1L) <= 0 || current.pending && !current.isPendingOffer(now)) throw IllegalArgumentException("Assignment expired. Refresh for current deliveries.")
                if (!current.actionAllowed(op,cash,pin)) throw IllegalArgumentException("Delivery changed or confirmation is missing. Refresh before trying again.")
                if (op in setOf("decline_assignment","cant_deliver") && reason.isBlank()) throw IllegalArgumentException("Choose a reason.")
                api.post("staff_action", buildJsonObject { put("assignment_id", current.id); put("operation", op)
                    if (reason.isNotBlank()) put("reason", reason)
                    if (op=="delivered") { put("confirmed",true); put("cash_collected",cash); if (pin.isNotBlank()) put("pin",pin) }
                })
                mutationRevision++
                locallyAnswered.add(current.id)
                platform.stopAlerts()
                // Maps the op to the delivery state shown locally until the next refresh. Ops not
                // listed keep the row's current state.
                val next = when(op){"start","pickup_and_start"->"out_for_delivery";"reached_restaurant"->"reached_restaurant";"picked_up"->"picked_up";"arrived"->"arrived";else->null}
                val delivered = op=="delivered"
                // "Delivery completed" must match the text dismissCompletion looks for.
                val feedback = when(op){"accept_assignment"->"Delivery accepted";"decline_assignment"->"Assignment declined";"cant_deliver"->"Issue reported";"delivered"->"Delivery completed";else->"Delivery updated"}
                mutable.update { latest ->
                    latest.copy(
                        snapshot = JsonObject(latest.snapshot + ("orders" to JsonArray(latest.snapshot.rows("orders").mapNotNull { row ->
                            val item = Delivery(row)
                            // Optimistic patch: delivered and declined rows are removed. Other ops
                            // mark the assignment accepted, record any cant_deliver reason and
                            // next state, and clear the route after a pickup unless the order is a
                            // dropoff.
                            if (item.id != current.id) row else when(op){"delivered","decline_assignment"->null;else->JsonObject(row + buildMap<String, JsonElement> { put("assignment", JsonObject(item.assignment + ("state" to JsonPrimitive("accepted")))); if(op=="cant_deliver") put("reason",JsonPrimitive(reason)); if(next!=null){put("state",JsonPrimitive(next));put("canonical_state",JsonPrimitive(next))}; if((op=="picked_up"||op=="pickup_and_start")&&!item.dropoff){put("route",JsonNull);put("route_epoch",JsonNull)} })}
                        }))), feedback = feedback, historyLoaded = false,
                        completed = if (delivered) current else null,
                    )
                }
                platform.sessionChanged(state.value.signedIn, state.value.online, state.value.orders)
                refreshAfterCommit()
            } finally {
                // Runs even when a check throws, so the same action can be retried.
                pendingActions.remove(key)
            }
        }
    }

    fun submitPayment(delivery: Delivery, reference: String) = operation {
        // If the UPI feature is off, the call returns without an error.
        if (!riderFeature(state.value.snapshot, "rider_upi")) return@operation
        if (state.value.stale) throw IllegalArgumentException("Refresh before collecting payment.")
        val current = state.value.orders.firstOrNull { it.id == delivery.id }
            ?: throw IllegalStateException("Assignment changed. Refresh deliveries.")
        if (!current.canCollectUpi(api.base,true) || current.raw.text("payment_state")=="submitted") {
            throw IllegalArgumentException("Payment changed. Reopen the order before collecting.")
        }
        // The reference must be 6 to 40 ASCII letters or digits. Otherwise the message becomes the
        // error.
        require(reference.matches(Regex("[A-Za-z0-9]{6,40}"))) { "Enter the payment reference." }
        // The expected version and due amount are sent with the request so the server can compare
        // them with its current order.
        api.post("rider_payment_submit", buildJsonObject { put("assignment_id", current.id); put("expected_version", current.raw.number("version").toLong()); put("expected_due_paise", current.raw.number("due_paise").toLong()); put("utr", reference) })
        mutationRevision++
        mutable.update { latest ->
            latest.copy(
                snapshot = JsonObject(latest.snapshot + ("orders" to JsonArray(latest.snapshot.rows("orders").map { row ->
                    if (Delivery(row).id == current.id) JsonObject(row + ("payment_state" to JsonPrimitive("submitted"))) else row
                }))),
                feedback = "Reference sent · awaiting restaurant verification",
            )
        }
        refreshAfterCommit()
    }

    fun loadHistory() = operation {
        // If the history feature is off, nothing is loaded.
        if (!riderFeature(state.value.snapshot, "rider_history")) return@operation
        val payload = api.get("rider_history")
        // historyLoaded goes false again after any action, or when refresh sees an order close.
        mutable.update { it.copy(historyLoaded = true, history = payload.rows("rows")) }
    }

    fun saveName(name: String) = operation {
        api.post("rider_profile", buildJsonObject { put("name", name.trim()) })
        mutationRevision++
        mutable.update { current -> current.copy(snapshot = JsonObject(current.snapshot + ("profile" to JsonObject(current.profile + ("name" to JsonPrimitive(name.trim()))))), feedback = "Profile updated") }
        try { refresh() } catch (error: Exception) {
            if (error is CancellationException) throw error
            mutable.update { it.copy(stale = true, feedback = "Saved. Refresh to sync the latest state.") }
        }
    }

    /**
     * Generation and sign-in are checked before queuing, so a photo picked during an older session
     * is not uploaded.
     */
    fun uploadPhoto(bytes: ByteArray, expectedGeneration: Int = generation) {
        if (expectedGeneration != generation || !state.value.signedIn) return
        operation {
            val payload = api.photo(bytes)
            // Only the returned photo URL is patched in. No refresh follows.
            mutationRevision++
            mutable.update { current -> current.copy(snapshot = JsonObject(current.snapshot + ("profile" to JsonObject(current.profile + ("photo_url" to JsonPrimitive(payload.text("photo_url")))))), feedback = "Profile photo updated") }
        }
    }

    /**
     * Accepts a GPS point only while location is not blocked, live GPS is on, and an accepted
     * delivery is open.
     */
    fun location(point: JsonObject) {
        if (availability.blocked("location") || !state.value.liveGpsEnabled) return
        if (!state.value.signedIn || state.value.orders.none { it.accepted && !it.closed }) return
        if (routePoint(point, "Rider") != null) {
            mutable.update { current ->
                val timestamp = point.number("timestamp").toLong().takeIf { it > 0 }?.times(1_000) ?: nowMillis()
                if (timestamp >= current.latestGpsAt) current.copy(latestGpsFix = point, latestGpsAt = timestamp) else current
            }
        }
        // Always overwritten, so the loop picks up the latest point even when the display update
        // above was skipped.
        pendingLocation = point
        // At most one loop job runs. A running job reads later points from pendingLocation.
        if (locationJob?.isActive == true) return
        val started = generation
        // The location job receives the current generation and this model.
        locationJob = scope.launch { SyncLiveLocation(started, this@RiderModel)(this) }
    }

    fun logout() {
        // Revocation needs the current token. It is captured now, then all
        // old-session state and generations die before any await below.
        val revocation = api.logoutRevocation()
        clearSession()
        scope.launch { LogoutSession(revocation)(this) }
    }

    /**
     * Cancels every coroutine of this model, including polling, location and revocation. Later
     * launches in this scope do not run.
     */
    fun dispose() { scope.cancel() }
}

/*
 * A feature counts as enabled unless its own flag or the workspace flag reads "false".
 */
fun JsonObject.riderFeature(feature: String) =
    obj("featureControls").text("workspace") != "false" && obj("featureControls").text(feature) != "false"
@JvmName("riderFeatureOf") fun riderFeature(json: JsonObject, key: String) = json.riderFeature(key)
