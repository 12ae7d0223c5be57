/*
 * Handles the start and end of audio playback for the owning s instance a, logging each event and
 * handing it to a. On start, a.m receives 2, and the session a.k is given c. On end, the future
 * held by d is completed, and the end state's ordinal is mapped to codes 3 through 8 for a.m. The
 * end state is passed to the session, and g_2 receives h() or i() depending on that ordinal.
 */
package com.google.android.libraries.navigation.internal.cf

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.android.libraries.navigation.internal.mf.c
import com.google.android.libraries.navigation.internal.mh.ar
import com.google.android.libraries.navigation.internal.xo.b
import com.google.android.libraries.navigation.internal.xo.g
import com.google.android.libraries.navigation.internal.xs.d

/** Listener for audio event. */
internal class p(
    private val a: s,
    private val b: c,
    private val c: d,
    private val d: CallbackToFutureAdapter.Completer<com.google.android.libraries.navigation.internal.cc.a?>) : g
{
    /** Implementation of [g]. */
    override fun a(uptimeMillis: Long, audioSource: b) {
        a.m(2)

        a.k(
            b,
            ar.ao,
        )
        b.a()
        s.i.a().b("NAVO: Playback started")
        val session = a.k
        session.d(c)
        s.`access$6300`(a, c, h.a, uptimeMillis, audioSource, null, 16)
    }

    override fun b(endState: com.google.android.libraries.navigation.internal.xo.f, audioSource: b) {
        // The future is completed with null before every other end-of-playback step, so a waiter
        // is released even if a later call throws.
        d.set(null)

        // The code is the ordinal plus 3: an ordinal of 4 passes 7 to a.m. The start path uses 2,
        // so start and end codes never coincide. An ordinal above 5 throws
        // NoWhenBranchMatchedException.
        val resultCode =
            when (endState.ordinal) {
                0 -> 3
                1 -> 4
                2 -> 5
                3 -> 6
                4 -> 7
                5 -> 8
                else -> throw NoWhenBranchMatchedException()
            }
        a.m(resultCode)
        a.k(
            b,
            ar.ap,
        )
        s.i.a().a("NAVO: Playback done with end state: %s", endState)
        a.k.e(endState)
        // Ordinals 2 and 3 (codes 5 and 6) go to h(); all others go to i(). A null g_2 skips both.
        if (endState.ordinal == 2 || endState.ordinal == 3) {
            a.g_2?.h()
        } else {
            a.g_2?.i()
        }
        s.`access$6300`(a, c, f.a, null, audioSource, endState, 4)
    }
}
