/*
 * Keeps Compose content lambdas for dashboard button labels and a back icon in one singleton
 * object, so every caller reuses the same lambda instances.
 */
package com.obrelio.rider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Composable content lambdas shared by the rider dashboard. */
internal object ComposableSingletonsRiderDashboardKt {

    /**
     * The RowScope receiver lets this fill a Row-based content slot, and maxLines = 1 keeps the
     * label from wrapping.
     */
    val openMapsText: @Composable RowScope.() -> Unit =
        {
            Text(
                riderText("Open Maps", "मैप्स खोलें"),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }

    val backIcon: @Composable () -> Unit =
        {
            RiderIcon("Back")
        }

    val startNavigationText: @Composable RowScope.() -> Unit =
        {
            Text(
                riderText(
                    "Start navigation",
                    "नेविगेशन शुरू करें",
                ),
            )
        }
}
