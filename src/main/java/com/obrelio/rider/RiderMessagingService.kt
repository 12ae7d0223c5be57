/*
 * Handles Firebase messages for the rider app: a token refresh calls the application's syncPush,
 * and a rider_assignment data message is turned into unique RiderPushWorker work that needs
 * network.
 */
package com.obrelio.rider

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RiderMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        (application as RiderApplication).syncPush(true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "rider_assignment") return

        // A missing, non-numeric or non-positive id such as "0" or "abc" drops the message
        // silently.
        val assignmentId = message.data["assignmentId"]?.toLongOrNull()?.takeIf { it > 0 } ?: return
        val restaurantId = message.data["restaurantId"]?.toLongOrNull()?.takeIf { it > 0 } ?: return

        // The name is keyed by restaurant and assignment, so with REPLACE a repeated push for the
        // same pair replaces the pending request. If expedited quota runs out, the request runs as
        // normal work.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "rider-push-$restaurantId-$assignmentId",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<RiderPushWorker>()
                .setInputData(workDataOf("assignment" to assignmentId, "restaurant" to restaurantId))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        )
    }
}
