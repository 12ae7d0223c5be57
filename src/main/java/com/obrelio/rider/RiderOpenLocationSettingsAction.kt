/*
 * Callback that opens the platform's location settings when invoked.
 */
package com.obrelio.rider

internal class RiderOpenLocationSettingsAction(
    private val platform: RiderPlatform,
) : () -> Unit {
    override fun invoke() = platform.openLocationSettings()
}
