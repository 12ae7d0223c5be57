/*
 * Keeps the title and decline label of the delivery offer as shared Compose lambdas held by one
 * singleton object, so each use passes the same instance.
 */
package com.obrelio.rider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Composable content lambdas shared by the rider delivery offer. */
internal object ComposableSingletonsRiderOfferKt {

    /**
     * This lambda has no receiver, so it fits a plain title slot; fillMaxWidth with
     * TextAlign.Center centres the text across the full width, inside 12 dp of padding on every
     * side.
     */
    val newDeliveryTitle: @Composable () -> Unit =
        {
            Text(
                riderText("New delivery", "नई डिलीवरी"),
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
        }

    val declineText: @Composable RowScope.() -> Unit =
        {
            Text(
                riderText(
                    "Decline",
                    "अस्वीकार करें",
                ),
            )
        }
}
