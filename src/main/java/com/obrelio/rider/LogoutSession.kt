/*
 * Runs the revoke call, discarding its Boolean result and swallowing any exception except
 * cancellation, which still propagates.
 */
package com.obrelio.rider

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class LogoutSession(private val revoke: suspend () -> Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            revoke()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
        }
    }
}
