/*
 * Stand-in for the delivery server that RiderApi talks to: HTTPS on this machine with a
 * self-signed certificate made at start (and trusted by this JVM), sessions by cookie, a CSRF token
 * checked on every POST, and the rider actions working on data loaded from delivery-seed.json.
 * One-time codes are written to the console, standing for the e-mail. The restaurant's side is a
 * plain admin request: /admin/offer?email=..., /admin/verify?order_id=..., /admin/pause?message=...
 */
package host

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

typealias Row = MutableMap<String, Any?>

class DeliveryServer(private val seed: File = File("stubs/host/delivery-seed.json"), private val dir: File = File("target/delivery-server")) {
    private class Session(val csrf: String, var rider: Row? = null, var restaurant: Row? = null, var choosing: Row? = null)
    private class Challenge(val email: String, val code: String, val at: Long, var attempts: Int = 0)
    private class Reply(val status: Int, val body: Any?, val cookie: String? = null)

    private lateinit var data: Row
    val riders get() = list(data["riders"]); private val restaurants get() = list(data["restaurants"])
    val orders get() = list(data["orders"])
    private val sessions = mutableMapOf<String, Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val files = mutableMapOf<String, ByteArray>()
    private val random = SecureRandom()
    private lateinit var server: HttpsServer
    lateinit var base: String
    /** The messages sent to riders, standing for their e-mail. */
    val outbox = mutableListOf<String>()

    init { reset() }

    /** Loads the seed again and ends every session. Seed times count from now: days back for past orders. */
    fun reset(): Unit = synchronized(this) {
        data = plain(Json.parseToJsonElement(seed.readText())) as Row
        sessions.clear(); challenges.clear()
        orders.forEach { order ->
            (order.remove("days_ago") as? Number)?.let { order["updated_at"] = stamp(now() - it.toLong() * 86_400) }
            order.getOrPut("created_at") { order["updated_at"] ?: stamp(now()) }
            map(order["assignment"]).let { it.getOrPut("assigned_epoch") { now() } }
        }
    }

    fun start(): DeliveryServer {
        dir.mkdirs()
        val store = File(dir, "server.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "stand-in").redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stand-in".toCharArray()) } }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "stand-in".toCharArray()) }.keyManagers, null, null)
        }
        // The app's JVM trusts this certificate, as a device would trust the real server's.
        System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
        // These replace the JVM's default trust store with this one certificate, so other HTTPS
        // hosts no longer verify, unlike a device's CA store; they take effect only if no default
        // SSLContext was built earlier in the process.
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server = HttpsServer.create(InetSocketAddress("localhost", 0), 50).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> try { respond(exchange) } finally { exchange.close() } }
            start()
        }
        base = "https://localhost:${server.address.port}/api/api.php"
        println("[delivery server] listening at $base")
        return this
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val file = synchronized(this) { files[path.removePrefix("/")] }
        if (file != null) {
            exchange.responseHeaders.add("Content-Type", if (path.endsWith(".wav")) "audio/wav" else if (path.endsWith(".png")) "image/png" else "image/jpeg")
            exchange.sendResponseHeaders(200, file.size.toLong()); exchange.responseBody.write(file); return
        }
        val body = exchange.requestBody.readBytes()
        val reply = try {
            synchronized(this) {
                when {
                    path.startsWith("/admin/") -> admin(path.removePrefix("/admin/"), query)
                    path == "/api/api.php" -> action(exchange, query["action"].orEmpty().removePrefix("delivery_"), query, body)
                    else -> fail(404, "Not found.")
                }
            }
        } catch (error: IllegalArgumentException) { fail(400, error.message ?: "Bad request.") }
        catch (error: Exception) { error.printStackTrace(); fail(500, "The delivery server failed: $error") }
        val text = json(reply.body).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", "rider_session=$it; Path=/; Secure; HttpOnly") }
        exchange.sendResponseHeaders(reply.status, text.size.toLong())
        exchange.responseBody.write(text)
    }

    private fun action(exchange: HttpExchange, action: String, query: Map<String, String>, raw: ByteArray): Reply {
        val sid = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("rider_session=") }?.substringAfter('=')
        var session = sessions[sid]
        if (action == "boot") {
            val fresh = if (session == null) token(16) else null
            if (fresh != null) session = Session(token(16)).also { sessions[fresh] = it }
            return Reply(200, mapOf("csrf" to session!!.csrf, "google_client_id" to data["google_client_id"]), fresh)
        }
        if (action == "app_availability") return Reply(200, data["app_availability"])
        val post = exchange.requestMethod == "POST"
        if (post && (session == null || exchange.requestHeaders.getFirst("X-Delivery-CSRF") != session.csrf))
            return Reply(403, mapOf("error" to "Session expired. Reload this page.", "code" to "DELIVERY_CSRF_EXPIRED"))
        val body = if (post && action != "rider_profile_image") plain(Json.parseToJsonElement(raw.decodeToString().ifBlank { "{}" })) as Row else mutableMapOf()
        when (action) {
            "rider_login_otp" -> return loginCode(body["email"].toString().trim().lowercase())
            "rider_verify_otp" -> {
                val challenge = challenges[body["challengeId"]] ?: return fail(400, "This code has expired. Ask for a new one.")
                if (now() - challenge.at > 600 || challenge.attempts >= 5) return fail(400, "This code has expired. Ask for a new one.")
                if (challenge.code != body["otp"]) { challenge.attempts++; return fail(400, "The code is not correct.") }
                challenges.remove(body["challengeId"])
                return signIn(session!!, riders.first { it["email"] == challenge.email })
            }
            "rider_google_login" -> {
                val claims = runCatching {
                    plain(Json.parseToJsonElement(Base64.getUrlDecoder().decode(body["credential"].toString().split('.')[1]).decodeToString())) as Row
                }.getOrNull() ?: return fail(401, "Google sign-in failed.")
                val rider = riders.firstOrNull { it["email"] == claims["email"] }
                if (claims["aud"] != data["google_client_id"] || long(claims["exp"]) < now() || rider == null)
                    return fail(401, "This Google account is not a rider here.")
                return signIn(session!!, rider)
            }
            "rider_choose_workspace" -> {
                val rider = session!!.choosing ?: return fail(401, "Sign in to ObreLio Riders.")
                val restaurant = restaurants.firstOrNull { long(it["id"]) == long(body["restaurant_id"]) && it["id"] in ids(rider) }
                    ?: return fail(400, "Choose one of your workspaces.")
                session.rider = rider; session.restaurant = restaurant; session.choosing = null
                return Reply(200, mapOf("ok" to true))
            }
        }
        val rider = session?.rider ?: return fail(401, "Sign in to ObreLio Riders.")
        val restaurant = session.restaurant!!
        val mine = orders.filter { long(it["rider_id"]) == long(rider["id"]) && it["restaurant_id"] == restaurant["id"] }
        val assigned = mine.firstOrNull { long(map(it["assignment"])["id"]) == long(body["assignment_id"]) }
        return when (action) {
            "staff_me" -> Reply(200, mapOf(
                "profile" to rider.filterKeys { it in setOf("id", "name", "email", "phone", "photo_url") },
                "restaurant" to restaurant.filterKeys { it != "features" },
                "staff" to mapOf("status" to rider["status"]),
                "featureControls" to (restaurant["features"] ?: emptyMap<String, Any>()),
                "live_gps_enabled" to true,
                "app_availability" to data["app_availability"],
                "orders" to mine.filter { map(it["assignment"])["state"] in setOf("pending", "accepted") && it["state"] !in closed }
                    .map { order -> order + mapOf("canonical_state" to order["state"], "server_epoch" to now()) +
                        (if (restaurant["upi_id"] != null && long(order["due_paise"]) > 0) mapOf("payment_qr_url" to qr(order, restaurant)) else emptyMap()) },
            ))
            "staff_availability" -> { rider["status"] = if (body["online"] == true) "available" else "offline"; Reply(200, mapOf("ok" to true)) }
            "staff_action" -> operate(assigned ?: return fail(404, "This delivery is no longer assigned to you."), body)
            "rider_payment_submit" -> {
                val order = assigned ?: return fail(404, "This delivery is no longer assigned to you.")
                if (long(body["expected_version"]) != long(order["version"]) || long(body["expected_due_paise"]) != long(order["due_paise"]))
                    return fail(409, "The order changed. Refresh and check the amount.")
                require(body["utr"].toString().matches(Regex("[A-Za-z0-9]{6,40}"))) { "Enter the payment reference." }
                require(order["payment_state"] in setOf("cod", "awaiting", "not_received")) { "This order does not take a payment now." }
                order["payment_state"] = "submitted"; order["utr"] = body["utr"]; touch(order)
                Reply(200, mapOf("ok" to true))
            }
            "rider_history" -> {
                val past = mine.mapNotNull { order ->
                    val declined = map(order["assignment"])["state"] == "declined"
                    if (!declined && order["state"] !in closed) null
                    else order + mapOf("id" to order["order_id"], "state" to if (declined) "declined" else order["state"], "history_status" to if (declined) "rejected" else order["state"])
                }.sortedByDescending { it["updated_at"].toString() }
                val id = query["order_id"]
                if (id == null) Reply(200, mapOf("rows" to past))
                else Reply(200, mapOf("order" to (past.firstOrNull { long(it["order_id"]) == id.toLongOrNull() } ?: return fail(404, "Order not found."))))
            }
            "rider_profile" -> {
                val name = body["name"].toString().trim()
                require(name.length in 1..80) { "Enter your name." }
                rider["name"] = name; Reply(200, mapOf("ok" to true))
            }
            "rider_profile_image" -> {
                val image = part(exchange.requestHeaders.getFirst("Content-Type").orEmpty(), raw) ?: return fail(400, "Choose an image.")
                val name = "uploads/rider-photo/${rider["id"]}-${token(8)}.jpg"
                files[name] = image
                rider["photo_url"] = "${base.substringBefore("/api/")}/$name"
                Reply(200, mapOf("photo_url" to rider["photo_url"]))
            }
            "location" -> {
                val order = assigned?.takeIf { map(it["assignment"])["state"] == "accepted" && it["state"] !in closed }
                    ?: return Reply(200, mapOf("ignored" to "not_active"))
                val at = long(body["timestamp"]).takeIf { it > 0 } ?: now()
                if (at - long(order["location_epoch"]) < 5) return Reply(200, mapOf("throttled" to true))
                val position = body.filterKeys { it in setOf("lat", "lng", "accuracy", "heading", "speed") }
                order["location"] = position; order["location_epoch"] = at
                val dropoff = order["state"] in setOf("picked_up", "out_for_delivery", "arrived")
                val target = if (dropoff) map(order["destination"]) else restaurant
                Reply(200, mapOf("ok" to true, "route_state" to order["state"], "route" to mapOf(
                    "polyline" to polyline(listOf(position["lat"], position["lng"], target["lat"], target["lng"]).map { (it as Number).toDouble() }),
                    "calculated_epoch" to now())))
            }
            "rider_voice_tts" -> {
                val order = mine.firstOrNull { long(it["order_id"]) == long(body["orderId"]) } ?: return fail(404, "Order not found.")
                val name = "uploads/voice/${order["order_id"]}-${token(8)}.wav"
                files[name] = tone(long(order["order_id"]))
                Reply(200, mapOf("audioUrl" to "/$name"))
            }
            "rider_logout" -> { sessions.remove(sid); Reply(200, mapOf("ok" to true), "") }
            else -> fail(404, "Unknown action.")
        }
    }

    private fun loginCode(email: String): Reply {
        if (riders.none { it["email"] == email }) return fail(400, "No rider account uses this email.")
        if (challenges.values.any { it.email == email && now() - it.at < 30 }) return fail(429, "Wait a moment before asking for another code.")
        challenges.values.removeIf { it.email == email }
        val id = token(12); val code = (random.nextInt(900_000) + 100_000).toString()
        challenges[id] = Challenge(email, code, now())
        outbox += "[delivery server] one-time code for $email: $code"
        println(outbox.last())
        return Reply(200, mapOf("challengeId" to id, "resendIn" to 30, "expiresIn" to 600))
    }

    private fun signIn(session: Session, rider: Row): Reply {
        val places = restaurants.filter { it["id"] in ids(rider) }
        if (places.size > 1) {
            session.choosing = rider
            return Reply(200, mapOf("workspace_selection" to true, "workspaces" to places.map { mapOf("restaurant_id" to it["id"], "restaurant_name" to it["name"]) }))
        }
        session.rider = rider; session.restaurant = places.single()
        return Reply(200, mapOf("ok" to true))
    }

    /** Moves an order one step, by the same rules as the rider app's next action. */
    private fun operate(order: Row, body: Row): Reply {
        val assignment = map(order["assignment"])
        val op = body["operation"].toString(); val state = order["state"]
        val reason = body["reason"]?.toString().orEmpty()
        if (state in closed) return fail(409, "This delivery is closed.")
        if (assignment["state"] == "pending") {
            if (now() >= long(assignment["assigned_epoch"]) + 300) return fail(409, "This offer has expired.")
            when (op) {
                "accept_assignment" -> assignment["state"] = "accepted"
                "decline_assignment" -> { require(reason.isNotBlank()) { "Choose a reason." }; assignment["state"] = "declined"; order["reason"] = reason }
                else -> return fail(409, "Accept the delivery first.")
            }
            touch(order); return Reply(200, mapOf("ok" to true))
        }
        if (assignment["state"] != "accepted") return fail(409, "This delivery is no longer assigned to you.")
        val self = order["self_delivery"] == true
        val steps = mapOf("reached_restaurant" to "ready", "picked_up" to "reached_restaurant", "start" to "picked_up", "arrived" to "out_for_delivery", "delivered" to "arrived")
        val next = when {
            op == "cant_deliver" && state in setOf("picked_up", "out_for_delivery", "arrived") -> { require(reason.isNotBlank()) { "Choose a reason." }; order["reason"] = reason; "cancelled" }
            op == "pickup_and_start" && self && state in setOf("ready", "reached_restaurant", "picked_up") -> "out_for_delivery"
            !self && steps[op] == state || self && op in setOf("arrived", "delivered") && steps[op] == state -> if (op == "start") "out_for_delivery" else op
            else -> return fail(409, "This step does not fit the delivery's state.")
        }
        if (op == "delivered") {
            val proof = map(order.getOrPut("proof") { mutableMapOf<String, Any?>() })
            if (order["payment_state"] !in setOf("cod", "verified", "paid")) return fail(409, "The payment is not confirmed yet.")
            if (order["payment_state"] == "cod" && body["cash_collected"] != true) return fail(409, "Confirm that you collected the cash.")
            if (proof["pin_required"] == true && body["pin"] != proof["pin"]) return fail(409, "The delivery PIN is not correct.")
            if (order["payment_state"] == "cod") order["payment_state"] = "paid"
            proof["pin_verified"] = proof["pin_required"] == true
        }
        order["state"] = next; touch(order)
        return Reply(200, mapOf("ok" to true))
    }

    private fun admin(command: String, query: Map<String, String>): Reply = when (command) {
        "offer" -> {
            val rider = riders.firstOrNull { it["email"] == query["email"] } ?: return fail(404, "No such rider.")
            val restaurant = query["restaurant_id"]?.toLongOrNull() ?: long(ids(rider).first())
            val id = (orders.maxOf { long(it["order_id"]) }) + 1
            val offer: Row = mutableMapOf("order_id" to id, "order_number" to "OB-$id", "restaurant_id" to restaurant, "rider_id" to rider["id"],
                "state" to "ready", "customer_name" to (query["customer"] ?: "Walk-in customer"), "customer_phone" to "9845000000",
                "destination" to mutableMapOf<String, Any?>("address" to (query["address"] ?: "1 Brigade Road"), "city" to "Bengaluru", "lat" to 12.9719, "lng" to 77.6070),
                "payment_state" to "cod", "total_paise" to 25_000L, "due_paise" to 25_000L, "version" to 1L, "created_at" to stamp(now()),
                "assignment" to mutableMapOf<String, Any?>("id" to 9000 + id, "state" to "pending", "assigned_epoch" to now()))
            orders.add(offer); touch(offer)
            println("[delivery server] offer ${offer["order_number"]} for ${rider["email"]}: assignment ${9000 + id}")
            Reply(200, offer)
        }
        "verify" -> {
            val order = orders.firstOrNull { long(it["order_id"]) == query["order_id"]?.toLongOrNull() } ?: return fail(404, "Order not found.")
            order["payment_state"] = "verified"; touch(order); Reply(200, order)
        }
        "pause" -> { data["app_availability"] = mutableMapOf("paused" to (query["message"] != null), "message" to query["message"], "blocked" to emptyList<String>()); Reply(200, data["app_availability"]) }
        else -> fail(404, "Unknown admin command.")
    }

    private fun touch(order: Row) { order["version"] = long(order["version"]) + 1; order["updated_at"] = stamp(now()) }
    private fun fail(status: Int, message: String) = Reply(status, mapOf("error" to message))
    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** The image part of a multipart/form-data body. */
    private fun part(type: String, body: ByteArray): ByteArray? {
        val boundary = ("--" + type.substringAfter("boundary=", "").trim('"')).toByteArray()
        if (boundary.size <= 2) return null
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n", text.indexOf("name=\"image\"").takeIf { it >= 0 } ?: return null) + 4
        val end = text.indexOf("\r\n" + String(boundary, Charsets.ISO_8859_1), start)
        return if (end > start) body.copyOfRange(start, end) else null
    }

    /** Google's encoded polyline format, 1e-5 degrees, for the points given as lat, lng pairs. */
    private fun polyline(points: List<Double>): String = buildString {
        points.forEachIndexed { index, value ->
            val scaled = (value * 1e5).roundToLong()
            var delta = scaled - (if (index >= 2) (points[index - 2] * 1e5).roundToLong() else 0L)
            delta = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (delta >= 0x20) { append(((0x20 or (delta and 0x1f).toInt()) + 63).toChar()); delta = delta shr 5 }
            append((delta + 63).toInt().toChar())
        }
    }

    /** A short two-note alert as 16-bit mono WAV, standing for the spoken announcement. */
    private fun tone(seed: Long): ByteArray {
        val rate = 16_000; val samples = rate * 6 / 10
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val hz = if (i < samples / 2) 660.0 + seed % 5 * 20 else 880.0
            val v = (sin(2 * PI * hz * i / rate) * 9000).toInt()
            pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
        }
        val out = java.nio.ByteBuffer.allocate(44 + pcm.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm)
        return out.array()
    }

    /** The UPI QR code that the customer scans, as a PNG under uploads/delivery-payment-qr/. */
    private fun qr(order: Row, restaurant: Row): String {
        val link = "upi://pay?pa=${restaurant["upi_id"]}&pn=${restaurant["name"]}&am=${long(order["due_paise"]) / 100.0}&tn=${order["order_number"]}"
        val name = "uploads/delivery-payment-qr/${order["order_id"]}-" +
            MessageDigest.getInstance("MD5").digest(link.toByteArray()).joinToString("") { "%02x".format(it) } + ".png"
        files.getOrPut(name) {
            val bits = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240)
            val image = BufferedImage(bits.width, bits.height, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until bits.width) for (y in 0 until bits.height) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
        return name
    }

    private companion object {
        val closed = setOf("delivered", "cancelled")
        fun now() = System.currentTimeMillis() / 1000
        fun stamp(epoch: Long) = java.time.Instant.ofEpochSecond(epoch).toString()
        fun long(value: Any?) = (value as? Number)?.toLong() ?: value?.toString()?.toLongOrNull() ?: 0L
        @Suppress("UNCHECKED_CAST") fun map(value: Any?) = value as Row
        fun ids(rider: Row) = rider["restaurants"] as List<*>
        @Suppress("UNCHECKED_CAST") fun list(value: Any?) = value as MutableList<Row>
        fun plain(element: JsonElement): Any? = when (element) {
            is JsonObject -> element.mapValuesTo(LinkedHashMap()) { plain(it.value) }
            is JsonArray -> element.mapTo(ArrayList()) { plain(it) }
            JsonNull -> null
            is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
        }
        fun json(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
            is List<*> -> JsonArray(value.map(::json))
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }
}
