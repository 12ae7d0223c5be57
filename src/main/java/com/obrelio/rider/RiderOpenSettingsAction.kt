/*
 * Callback that opens the platform's settings screen when invoked.
 */
package com.obrelio.rider

internal class RiderOpenSettingsAction(
    private val platform: RiderPlatform,
) : () -> Unit {
    override fun invoke() = platform.openSettings()
}
