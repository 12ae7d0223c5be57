/*
 * Keeps three fixed English button labels as shared RowScope content lambdas; unlike the other
 * rider labels, these skip riderText and show one language.
 */
package com.obrelio.rider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button labels shared by the rider history screen. */
internal object ComposableSingletonsRiderHistoryKt {

    val closeText: @Composable RowScope.() -> Unit = { Text("Close") }

    val previousText: @Composable RowScope.() -> Unit = { Text("Previous") }

    val nextText: @Composable RowScope.() -> Unit = { Text("Next") }
}
