/*
 * Holds fixed composable content for a payment dialog: button labels, titles, a reference-field
 * label, and the Cash and UPI choice contents. Each is a top-level value built once, so dialog
 * code can pass the same instance as a slot on every recomposition. Some labels pass an English
 * and a Hindi string to riderText, while others use a plain English literal. The UPI choice reuses
 * the logo lambda declared just above it rather than repeating the image code.
 */
package com.obrelio.rider

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope

import com.obrelio.rider.resources.Res
import com.obrelio.rider.resources.payment_cash
import com.obrelio.rider.resources.upi_brand

import org.jetbrains.compose.resources.painterResource

internal val qrSubmitText: @Composable RowScope.() -> Unit = { Text("Submit reference") }

internal val qrCloseText: @Composable RowScope.() -> Unit = { Text("Close") }

/**
 * riderText gets an English string first and its Hindi counterpart second, as in each call in this
 * file.
 */
internal val qrTitle: @Composable () -> Unit = {
    Text(riderText("Show QR", "QR दिखाएँ"), fontWeight = FontWeight.Bold)
}

internal val qrReferenceLabel: @Composable () -> Unit = { Text("Payment reference / UTR") }

internal val methodsCloseText: @Composable RowScope.() -> Unit = { Text(riderText("Close", "बंद करें")) }

internal val methodsTitle: @Composable () -> Unit = {
    Text(riderText("Collect payment", "पेमेंट लें"), fontWeight = FontWeight.Bold)
}

/**
 * Runs in RowScope, so the 26 dp icon, the 6 dp spacer and the bold label sit side by side in one
 * row. The null content description leaves the icon out of accessibility output, so the label
 * carries the meaning.
 */
internal val cashChoice: @Composable RowScope.() -> Unit = {
    Image(
        painterResource(Res.drawable.payment_cash),
        null,
        Modifier.size(26.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(riderText("Cash", "कैश"), fontWeight = FontWeight.Bold)
}

/**
 * Sizes the logo to 58 by 26 dp, wider than tall, so its height matches the 26 dp cash icon.
 */
internal val upiLogo: @Composable () -> Unit = {
    Image(
        painterResource(Res.drawable.upi_brand),
        null,
        Modifier.size(58.dp, 26.dp),
    )
}

/**
 * Puts the logo above its label, centred horizontally, unlike the single-row cash content.
 */
internal val upiChoice: @Composable RowScope.() -> Unit = {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Gives the logo a white backdrop with 4 dp rounded corners, so it stays visible on darker
        // button colours.
        Surface(
            color = Color.White,
            shape = RoundedCornerShape(4.dp),
            content = upiLogo,
        )
        Text(
            riderText("Show QR", "QR दिखाएँ"),
            fontWeight = FontWeight.Bold,
        )
    }
}
