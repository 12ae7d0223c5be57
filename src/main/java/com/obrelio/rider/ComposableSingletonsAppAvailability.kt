/*
 * Holds fixed composable content reused as button labels and a title, each built once as a
 * top-level value instead of on every recomposition.
 */
package com.obrelio.rider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda1301026623: @Composable RowScope.() -> Unit = { Text("Check again") }

internal val lambda110261316: @Composable RowScope.() -> Unit = { Text("OK") }

internal val lambdaNeg1260965603: @Composable () -> Unit =
    { Text(text = "Feature temporarily unavailable") }
