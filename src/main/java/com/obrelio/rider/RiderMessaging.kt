/*
 * Builds the notification tap target that reopens MainActivity on an offer deep link.
 */
package com.obrelio.rider

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

// Opens the offer deep link for the given outlet and assignment in MainActivity.
fun assignmentIntent(context: Context, outlet: Long, assignment: Long): PendingIntent {
    val intent =
        Intent(context, MainActivity::class.java)
            .setData(Uri.parse("obrelio-rider://offer/$outlet/$assignment"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // The request code is always 1; the deep-link data differs per outlet/assignment pair, so each
    // pair gets its own PendingIntent, and repeats update it.
    return PendingIntent.getActivity(
        context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
