/*
 * Bundles the verify inputs into a callback; the code stays a MutableState, so riderAuthVerify
 * reads its current value.
 */
package com.obrelio.rider

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class RiderAuthVerifyAction(
    private val canVerify: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val model: RiderModel,
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() { riderAuthVerify(canVerify, keyboard, model, code) }
}
