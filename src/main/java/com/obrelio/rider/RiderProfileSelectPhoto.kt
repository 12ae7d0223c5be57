/*
 * A function object that passes each invocation straight to the platform's selectPhoto hook.
 */
package com.obrelio.rider

internal class RiderProfileSelectPhoto(private val platform: RiderPlatform) : () -> Unit {
    override fun invoke() {
        platform.selectPhoto()
    }
}
