/*
 * Polls d.h() for a canned message for f, making at most d.l(e) attempts, with a delay of d.h_2
 * after each miss. On a hit, d.i receives the message and g, and the completer h gets the result
 * built by access$7200. When no message arrives within the attempts, the timeout is logged and d.i
 * receives null. The completer then gets a result with a null message and a DEADLINE_EXCEEDED
 * status. Each path sets h exactly once and then ends.
 */
package com.google.android.libraries.navigation.internal.cf

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.android.libraries.navigation.internal.mf.c
import com.google.android.libraries.navigation.internal.xs.d
import java.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class q(
    private val d: s,
    private val e: Duration,
    private val f: d,
    private val g: c,
    private val h: CallbackToFutureAdapter.Completer<com.google.android.libraries.navigation.internal.cc.a?>) : suspend (CoroutineScope) -> Unit
{

    override suspend fun invoke(scope: CoroutineScope) {
        // When maxAttempts is zero or negative, the loop is skipped and the timeout result is
        // returned at once, with no lookup and no delay.
        val maxAttempts = (d.l(e))
        if (maxAttempts > 0) {
            var attempts = 1
            while (true) {
                val cannedMessage = d.h().a(f)
                if (cannedMessage != null) {
                    val result: com.google.android.libraries.navigation.internal.cc.a =
                        s.`access$7200`(
                            d, cannedMessage, f,
                            "NAVO: Canned message generation failed", false, false, 24)
                    // d.i receives the message before h.set completes the future.
                    d.i(cannedMessage, g)
                    h.set(result)
                    return
                }
                // The Java Duration is split into whole seconds and nanoseconds, then summed as a
                // Kotlin Duration; 1.5 s becomes 1 s + 500,000,000 ns.
                val pollInterval = d.h_2
                // Wait one poll interval before asking again.
                delay(
                    pollInterval.seconds.toDuration(DurationUnit.SECONDS) +
                        pollInterval.nano.toDuration(DurationUnit.NANOSECONDS))
                // The check comes after the delay. With maxAttempts 3 there are three lookups and
                // three delays, and the last delay runs before the timeout is reported.
                if (attempts == maxAttempts) {
                    break
                }
                attempts = attempts + 1
            }
        }
        s.i.c().b("NAVO: Canned message generation timed out after polling.")
        d.i(null, g)
        // The timeout result carries a null message, the same f, and this status, so callers can
        // tell it apart from a generated result.
        val status: com.google.android.libraries.navigation.internal.ako.b =
            com.google.android.libraries.navigation.internal.cj.a.a(
                com.google.android.libraries.navigation.internal.akn.a.DEADLINE_EXCEEDED,
                "NAVO: Canned message generation timed out")
        val result: com.google.android.libraries.navigation.internal.cc.a =
            com.google.android.libraries.navigation.internal.cc.a(null, f, status)
        h.set(result)
    }
}
