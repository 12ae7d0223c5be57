/*
 * Holds fixed composable content reused as button labels and a title, each built once as a
 * top-level value instead of on every recomposition.
 */
package com.obrelio.rider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val checkAgainText: @Composable RowScope.() -> Unit = { Text("Check again") }

internal val okText: @Composable RowScope.() -> Unit = { Text("OK") }

internal val featureUnavailableTitle: @Composable () -> Unit =
    { Text(text = "Feature temporarily unavailable") }
