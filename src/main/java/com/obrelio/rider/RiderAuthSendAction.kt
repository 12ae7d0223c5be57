/*
 * Captures one send attempt's inputs, so invoking it later passes this snapshot of canSend and
 * email to riderAuthSend.
 */
package com.obrelio.rider

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class RiderAuthSendAction(
    private val canSend: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: RiderModel,
    private val email: String,
) : () -> Unit {
    override fun invoke() { riderAuthSend(canSend, focus, keyboard, model, email) }
}
