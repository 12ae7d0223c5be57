/*
 * Hosts the Compose UI for the rider model held by the application, and connects it to the photo
 * picker, runtime permission prompts, Google sign-in and offer deep links. Offer ids from a link
 * go into a Compose state that the UI reads and clears through a callback. Photo and sign-in work
 * record the model's auth generation before they start and compare it again before reporting, so
 * results from a session that changed meanwhile are dropped. onResume and onPause register the
 * activity with the application and report whether the dashboard is in the foreground.
 */
package com.obrelio.rider

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.LocationManager
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import androidx.core.location.LocationManagerCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val app get() = application as RiderApplication
    /**
     * Outlet id and assignment id from the latest accepted offer link; null means no offer is
     * pending.
     */
    private val requestedOffer = mutableStateOf<Pair<Long, Long>?>(null)
    /**
     * Runs after any answer, granted or denied: it re-reports the foreground state and current
     * session to the application and asks for an immediate refresh, so work that depends on the
     * new grants can start.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        app.updateDashboardForeground(true)
        val state = app.model.state.value
        app.sessionChanged(state.signedIn, state.online, state.orders)
        app.model.refreshNow()
    }
    private val picker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val generation = photoGeneration
        photoGeneration = null
        // photoGeneration is taken and cleared first, so each result is used at most once; a
        // cancelled pick gives a null uri and is ignored.
        if (uri != null && generation != null && generation == app.model.authGeneration && app.model.state.value.signedIn) {
            lifecycleScope.launch {
                try {
                    val bytes = withContext(Dispatchers.IO) {
                        val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("Photo could not be opened.")
                        val source = input.use { stream ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8192)
                            while (true) {
                                val count = stream.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                // Checked after each chunk against 12 * 1,048,576 = 12,582,912
                                // bytes, so reading stops at most one 8 KB chunk past the limit.
                                if (output.size() > 12 * 1_048_576) throw IllegalArgumentException("Choose an image under 12 MB.")
                            }
                            output.toByteArray()
                        }
                        // Decoding with inJustDecodeBounds reads only the dimensions, without
                        // allocating pixels; zero or negative sizes mean the bytes are not a
                        // decodable image.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
                        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Choose a valid image." }
                        // Downsample until the longest side is at most 1024 px.
                        var sample = 1
                        // Example: for a 4000x3000 image, 4000/1 and 4000/2 exceed 1024 but 4000/4
                        // = 1000 does not, so sample is 4 and the decode is about 1000x750.
                        while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
                        val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: throw IllegalStateException("Photo unavailable")
                        val orientation = ExifInterface(source.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                        // Only the three plain rotations are handled; mirrored or transposed
                        // orientations fall through to 0 degrees.
                        val degrees = when (orientation) { ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f; ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f }
                        val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
                        ByteArrayOutputStream().also { oriented.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray().also {
                            // The identity check avoids recycling the same bitmap twice when
                            // createBitmap hands back its source; both are recycled because only
                            // the JPEG bytes are needed afterwards.
                            if (oriented !== bitmap) oriented.recycle()
                            bitmap.recycle()
                        }
                    }
                    // Checked again after the IO work, because a sign-out or new sign-in can
                    // happen while the image is decoded.
                    if (generation != null && generation == app.model.authGeneration && app.model.state.value.signedIn) app.model.uploadPhoto(bytes, generation)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the lifecycle scope is not reported as a failed
                    // upload.
                    throw e
                } catch (e: Exception) {
                    if (generation != null && generation == app.model.authGeneration) app.model.error(e.message ?: "Photo could not be uploaded.")
                }
            }
        }
    }
    private var photoGeneration: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readOffer(intent)
        enableEdgeToEdge()
        // Back presses go to the model's back() instead of the default handling.
        onBackPressedDispatcher.addCallback(this, onBackPressed = { app.model.back() })
        setContent { RiderApp(app.model, requestedOffer.value, { requestedOffer.value = null }) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readOffer(intent)
        // A link that arrives while the activity is running also triggers a refresh for a
        // signed-in rider.
        if (app.model.state.value.signedIn) app.model.refreshNow()
    }

    // Accepts obrelio-rider://offer/{id}/{id} links with two positive ids.
    private fun readOffer(intent: Intent?) {
        val data = intent?.data ?: return
        // Any other scheme, host or number of path segments is ignored, leaving requestedOffer
        // unchanged.
        if (data.scheme != "obrelio-rider" || data.host != "offer" || data.pathSegments.size != 2) return
        val outlet = data.pathSegments[0].toLongOrNull()?.takeIf { it > 0 } ?: return
        val assignment = data.pathSegments[1].toLongOrNull()?.takeIf { it > 0 } ?: return
        requestedOffer.value = outlet to assignment
        // Cleared only after a valid link is accepted, so later reads of this intent object find
        // no link.
        intent.data = null
    }

    override fun onResume() {
        super.onResume()
        // onPause clears this reference only if it still points here, since another instance may
        // already have resumed and replaced it.
        app.activity = this
        app.updateDashboardForeground(true)
        val state = app.model.state.value
        app.sessionChanged(state.signedIn, state.online, state.orders)
        if (state.signedIn) app.model.refreshNow()
    }

    override fun onPause() {
        app.updateDashboardForeground(false)
        if (app.activity === this) app.activity = null
        super.onPause()
    }

    fun photo() {
        if (!app.model.state.value.signedIn) return
        // Recording the generation lets the picker callback reject a result that returns after the
        // session has changed.
        photoGeneration = app.model.authGeneration
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    fun permissions() {
        val wantsLiveGps = app.model.state.value.liveGpsEnabled
        val missing = buildList {
            // Fine and coarse location are requested together, and only while live GPS is enabled.
            if (wantsLiveGps && !app.locationAllowed()) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            // Notification permission is requested only on Android 13 and later, where it is a
            // runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationManagerCompat.from(this@MainActivity).areNotificationsEnabled()) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray())
        else if (wantsLiveGps && !LocationManagerCompat.isLocationEnabled(getSystemService(LocationManager::class.java))) app.openLocationSettings()
    }

    private var googleJob: Job? = null
    private var googleReauth = false
    fun googleLogin(clientId: String) {
        // While a sign-in is still running, further taps are ignored.
        if (googleJob?.isActive == true) return
        val generation = app.model.authGeneration
        googleJob = lifecycleScope.launch {
            try {
                val credentialManager = CredentialManager.create(this@MainActivity)
                // Set after a failure whose message mentions reauth; stored credential state is
                // cleared before the next attempt, and a failed clear is ignored.
                if (googleReauth) {
                    try { credentialManager.clearCredentialState(ClearCredentialStateRequest()) } catch (_: ClearCredentialException) {}
                    googleReauth = false
                }
                // Clearing suspends, so the generation is checked again before the account chooser
                // opens.
                if (generation != app.model.authGeneration) return@launch
                val option = GetSignInWithGoogleOption.Builder(clientId).build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val credential = credentialManager.getCredential(this@MainActivity, request).credential
                // Any other credential type throws here and ends in the generic sign-in error
                // below.
                require(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                app.model.googleCredential(GoogleIdTokenCredential.createFrom(credential.data).idToken, generation)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (generation != app.model.authGeneration) return@launch
                val message = error.message.orEmpty()
                // Recomputed on each failure, so an error without "reauth" resets the flag; a user
                // cancellation shows no message.
                googleReauth = message.contains("reauth", ignoreCase = true)
                if (googleReauth) app.model.error("Google needs to verify this account again. Tap Continue with Google to retry.")
                else if (error !is GetCredentialCancellationException) app.model.error("Google sign-in could not open. Check your Google account or use email.")
            }
        }
    }
}
