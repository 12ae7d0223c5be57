/*
 * Fetches alert WAV audio from URLs under a fixed base and caches it in the app cache directory,
 * named by a hash of the resolved URL. resolve validates the URL, reuses a cached file whose size
 * and RIFF/WAVE header pass, or else downloads over HTTPS on the IO dispatcher, checks the body,
 * and saves it through a staging file.
 */
package com.obrelio.rider

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class OperationalWavCache(
    private val context: Context,
    private val base: String,
) {
    suspend fun resolve(raw: String): File = withContext(Dispatchers.IO) {
        val root = URI(base)
        val url = root.resolve(raw)
        require(
            url.scheme == "https" &&
                url.host == root.host &&
                url.port == root.port &&
                url.rawUserInfo == null &&
                url.fragment == null,
        ) { "Invalid alert audio URL" }

        val dir = File(context.cacheDir, "operational-wav-v1").apply { mkdirs() }
        // The SHA-256 hex of the resolved URL gives a stable 64-character name for each URL.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        val target = File(dir, "$digest.wav")
        if (target.isFile && target.length() in 44..2_000_000) {
            if (target.readValidWavHeader()) return@withContext target
            target.delete()
        }

        val connection = (URL(url.toString()).openConnection() as HttpsURLConnection).apply {
            // Because redirects are not followed, a 3xx reply fails the 200 check below.
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 8_000
        }
        try {
            require(connection.responseCode == 200) { "Alert audio unavailable" }
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                // Reading stops once more than 2,000,000 bytes are buffered, and such a body then
                // fails the size check.
                while (output.size() <= 2_000_000) {
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            require(bytes.size in 44..2_000_000) { "Invalid WAV response" }
            require(bytes.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF") { "Invalid WAV response" }
            require(bytes.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WAVE") { "Invalid WAV response" }
            ensureActive()
            // Staging in the same directory lets one rename publish the file; after the rename
            // succeeds, the final delete finds nothing.
            val staging = File.createTempFile("wav-", ".tmp", dir)
            try {
                staging.writeBytes(bytes)
                check(staging.renameTo(target))
                // Keep only the 31 most recently modified other cached files.
                dir.listFiles()
                    ?.filter { it.extension == "wav" && it != target }
                    ?.sortedByDescending { it.lastModified() }
                    ?.drop(31)
                    ?.forEach(File::delete)
            } finally {
                staging.delete()
            }
            target
        } finally {
            connection.disconnect()
        }
    }

    private fun File.readValidWavHeader(): Boolean {
        val header = ByteArray(12)
        // A short read counts as an invalid header.
        if (FileInputStream(this).use { it.read(header) } != 12) return false
        return header.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" &&
            header.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WAVE"
    }

}
