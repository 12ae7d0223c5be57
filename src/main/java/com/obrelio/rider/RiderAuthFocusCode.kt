/*
 * Asks the given focus requester to take input focus.
 */
package com.obrelio.rider

import androidx.compose.ui.focus.FocusRequester

internal fun riderAuthFocusCode(codeFocus: FocusRequester) {
    codeFocus.requestFocus()
}
