/*
 * Rider platform hooks in which every member has a default. An implementation overrides only what
 * it supports, and the rest become no-ops or fixed values such as "en" or voice on.
 */
package com.obrelio.rider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

interface RiderPlatform {
    fun google(clientId: String) = Unit
    fun requestPermissions() = Unit
    fun dashboardLocation(): Flow<RoutePoint?> = flowOf(null)
    fun permissionItems(): List<Pair<String, String>> = emptyList()
    fun openSettings() = Unit
    /**
     * Unless overridden, this delegates to openSettings.
     */
    fun openLocationSettings() = openSettings()
    fun openUrl(url: String) = Unit
    fun selectPhoto() = Unit
    fun sessionChanged(signedIn: Boolean, online: Boolean, orders: List<Delivery>) = Unit
    fun voiceEnabled(): Boolean = true
    fun setVoiceEnabled(value: Boolean) = Unit
    fun riderLanguage(): String = "en"
    fun saveRiderLanguage(language: String) = Unit
    fun stopAlerts() = Unit
    /**
     * By default assignmentId is ignored and stopAlerts is called.
     */
    fun silenceAlert(assignmentId: Long) = stopAlerts()
    fun alertPlayback(): Flow<Long> = flowOf(0L)
    fun status(): String = ""
}
