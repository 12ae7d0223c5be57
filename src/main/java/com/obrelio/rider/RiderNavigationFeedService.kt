/*
 * A bound service receives navigation bundles through a Messenger on the main looper. It decodes
 * them with TurnByTurnManager and publishes the resulting NavInfo to a companion StateFlow that
 * starts as null.
 */
package com.obrelio.rider

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger

import com.google.android.libraries.mapsplatform.turnbyturn.TurnByTurnManager
import com.google.android.libraries.mapsplatform.turnbyturn.model.NavInfo

import kotlinx.coroutines.flow.MutableStateFlow

class RiderNavigationFeedService : Service() {
    private val manager = TurnByTurnManager.createInstance()
    private val messenger = Messenger(
        Handler(Looper.getMainLooper(), Handler.Callback { message ->
            if (message.what != 7200) return@Callback false
            // Only messages whose what is 7200 get here. Each one replaces the previous NavInfo,
            // and other messages return false.
            updates.value = manager.readNavInfoFromBundle(message.data)
            true
        }),
    )

    override fun onBind(intent: Intent): IBinder = messenger.binder

    companion object {
        /**
         * Because this lives in the companion object, every instance writes to one shared flow.
         */
        val updates = MutableStateFlow<NavInfo?>(null)
    }
}
