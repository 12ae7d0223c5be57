/*
 * Stand-in for Firebase Cloud Messaging's service, which no reachable registry serves. The host
 * (the launcher or a test) delivers a message by calling onMessageReceived on a created service.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
