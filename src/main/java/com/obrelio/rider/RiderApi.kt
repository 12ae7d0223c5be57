package com.obrelio.rider

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.parseServerSetCookieHeader

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RiderApi(val base: String, private val store: SecureStore, engine: HttpClientEngine) {
    internal val availability = AppAvailability { get("app_availability") }
    private val target = Url(base)
    internal val origin = "${target.protocol.name}://${target.host}${if (target.port != 443) ":${target.port}" else ""}"
    private val cookieLock = Mutex()
    private val bootLock = Mutex()
    private data class Session(
        val revision: Long = 0,
        val csrf: String = "",
        val cookies: Map<String, String> = emptyMap()
    )
    private val session = MutableStateFlow(Session())
    private val authenticationActions = setOf(
        "rider_login_otp", "rider_verify_otp", "rider_choose_workspace", "rider_google_login"
    )
    internal val client = HttpClient(engine) {
        followRedirects = false
        expectSuccess = false
        install(HttpTimeout) {
            requestTimeoutMillis = 18_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 18_000
        }
    }

    init {
        require(target.protocol == URLProtocol.HTTPS && target.host.isNotBlank() &&
            target.user.isNullOrBlank() && target.password.isNullOrBlank() &&
            target.parameters.isEmpty() && target.fragment.isBlank())
        runCatching {
            store.read()?.let {
                val values = Json.parseToJsonElement(it).jsonObject.mapValues { it.value.jsonPrimitive.content }
                require(values.size <= 32 && values.all { (name, value) -> validCookie(name, value) })
                session.value = Session(cookies = values)
            }
        }.onFailure { store.clear() }
    }

    private fun validCookie(name: String, value: String) =
        name.length in 1..128 && name.all { it.isLetterOrDigit() && it.code < 128 || it in "_-" } &&
            value.length <= 4096 && value.all { it.code in 33..126 && it != ';' && it != ',' }

    suspend fun get(action: String, query: Map<String, String> = emptyMap()) =
        request(action, null, null, query)

    private suspend fun ensureCsrf() {
        if (session.value.csrf.isNotBlank()) return
        bootLock.withLock {
            if (session.value.csrf.isBlank()) request("boot", null, null)
        }
    }

    suspend fun post(action: String, body: JsonObject = emptyObject): JsonObject {
        val revision = session.value.revision
        ensureCsrf()
        if (revision != session.value.revision) throw CancellationException("Rider session changed")
        return try {
            request(action, body, revision)
        } catch (error: RiderFailure) {
            if (!csrfRejected(error)) throw error
            renewCsrf(revision)
            request(action, body, revision)
        }
    }

    private fun csrfRejected(error: RiderFailure) =
        error.status == 403 && (
            error.code == "DELIVERY_CSRF_EXPIRED" ||
                error.message == "Session expired. Reload this page."
            )

    private suspend fun renewCsrf(revision: Long): JsonObject =
        bootLock.withLock {
            if (session.value.revision != revision) throw CancellationException("Rider session changed")
            request("boot", null, revision)
        }

    private suspend fun request(
        action: String,
        body: JsonObject?,
        expectedRevision: Long?,
        query: Map<String, String> = emptyMap()
    ): JsonObject {
        val snapshot = cookieLock.withLock { session.value }
        if (expectedRevision != null && snapshot.revision != expectedRevision) {
            throw CancellationException("Rider session changed")
        }
        val response = client.request(base) {
            parameter("action", "delivery_$action")
            query.forEach { (name, value) -> parameter(name, value) }
            method = if (body == null) HttpMethod.Get else HttpMethod.Post
            header(HttpHeaders.Origin, origin)
            header(HttpHeaders.Cookie, snapshot.cookies.entries.joinToString("; ") { (name, value) -> "$name=$value" })
            header("X-ObreLio-Client", "rider-native-v1")
            if (body != null) {
                header("X-Delivery-CSRF", snapshot.csrf)
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
        return read(response, action, snapshot.revision)
    }

    private suspend fun read(response: HttpResponse, action: String, revision: Long): JsonObject {
        val raw = response.bodyAsText()
        if (revision != session.value.revision) throw CancellationException("Rider session changed")
        if (response.status.value in 300..399)
            throw RiderFailure(502, "The delivery API redirected this request. Retry.", false)

        val json = runCatching { Json.parseToJsonElement(raw).jsonObject }
            .getOrElse {
                throw RiderFailure(
                    response.status.value,
                    "The delivery server returned an invalid response. Retry.",
                    action in authenticationActions
                )
            }
        availability.observe(action, json)

        if (response.status.value !in 200..299 || "error" in json)
            throw RiderFailure(
                response.status.value,
                json.text("error", "Request failed. Retry."),
                action in authenticationActions,
                json.text("code")
            )

        cookieLock.withLock {
            val current = session.value
            if (revision != current.revision) throw CancellationException("Rider session changed")
            val updated = current.cookies.toMutableMap()
            response.headers.getAll(HttpHeaders.SetCookie).orEmpty().take(32).forEach { header ->
                val cookie = runCatching { parseServerSetCookieHeader(header) }.getOrNull()
                    ?: return@forEach
                if (!validCookie(cookie.name, cookie.value)) {
                    return@forEach
                }
                if (
                    cookie.domain?.trimStart('.')?.equals(target.host, ignoreCase = true) == false ||
                    (cookie.path != null && target.encodedPath != cookie.path &&
                        !target.encodedPath.startsWith(cookie.path!!.trimEnd('/') + "/"))
                ) {
                    return@forEach
                }
                if ((cookie.maxAge == 0) || cookie.value.isEmpty()) {
                    updated.remove(cookie.name)
                } else if (updated.size < 32 || cookie.name in updated) {
                    updated[cookie.name] = cookie.value
                }
            }
            val updatedSession = current.copy(
                csrf = if (action == "boot") json.text("csrf") else current.csrf,
                cookies = updated.toMap()
            )
            if (!session.compareAndSet(current, updatedSession)) throw CancellationException("Rider session changed")
            if (updated != current.cookies)
                store.write(buildJsonObject { updated.forEach { (name, value) -> put(name, value) } }.toString())
        }
        return json
    }

    suspend fun photo(bytes: ByteArray): JsonObject {
        val revision = session.value.revision
        return try {
            sendPhoto(bytes)
        } catch (error: RiderFailure) {
            if (!csrfRejected(error)) throw error
            renewCsrf(revision)
            sendPhoto(bytes)
        }
    }

    private suspend fun sendPhoto(bytes: ByteArray): JsonObject {
        require(bytes.size <= 3 * 1024 * 1024) { "Profile image must be under 3 MB." }
        val revision = session.value.revision
        ensureCsrf()
        val snapshot = cookieLock.withLock { session.value }
        if (revision != snapshot.revision) throw CancellationException("Rider session changed")
        val response = client.submitFormWithBinaryData(formData {
            append("image", bytes, Headers.build {
                append(HttpHeaders.ContentType, "image/jpeg")
                append(HttpHeaders.ContentDisposition, "filename=profile.jpg")
            })
        }) {
            url(base)
            parameter("action", "delivery_rider_profile_image")
            header(HttpHeaders.Origin, origin)
            header("X-Delivery-CSRF", snapshot.csrf)
            header(HttpHeaders.Cookie, snapshot.cookies.entries.joinToString("; ") { (name, value) -> "$name=$value" })
        }
        return read(response, "rider_profile_image", snapshot.revision)
    }

    fun logoutRevocation(): suspend () -> Boolean {
        // Uses the session as it is when this is called, not when the returned function runs.
        val previous = session.value
        return {
            withTimeoutOrNull(4_000) {
                client.post {
                    method = HttpMethod.Post
                    url(base)
                    parameter("action", "delivery_rider_logout")
                    header(HttpHeaders.Origin, origin)
                    header("X-Delivery-CSRF", previous.csrf)
                    header(HttpHeaders.Cookie, previous.cookies.entries.joinToString("; ") { (name, value) -> "$name=$value" })
                    contentType(ContentType.Application.Json)
                    setBody("{}")
                }.status.value in 200..299
            } ?: false
        }
    }

    fun clear() {
        session.update { Session(it.revision + 1) }
        store.clear()
    }
}
