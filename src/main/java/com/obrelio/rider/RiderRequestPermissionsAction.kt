/*
 * Callback that forwards to the platform's permission request when invoked.
 */
package com.obrelio.rider

internal class RiderRequestPermissionsAction(
    private val platform: RiderPlatform,
) : () -> Unit {
    override fun invoke() = platform.requestPermissions()
}
