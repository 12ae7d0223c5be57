/*
 * Builds the rider's payment-collection screens: a chooser dialog offering cash or UPI, a UPI
 * dialog that shows the restaurant's QR image and takes a receipt reference, and a selectable card
 * for confirming cash. canCollectCash and canCollectUpi decide which options appear, using fields
 * of Delivery and its raw data. paymentQrUrl gates both the UPI option and the QR image. The raw
 * payment_state drives each screen: "submitted" replaces the input and action buttons with a
 * waiting message. The rider's choices and the typed reference go back to the caller through
 * callbacks.
 */
package com.obrelio.rider

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrelio.rider.resources.Res
import com.obrelio.rider.resources.payment_cash
import org.jetbrains.compose.resources.painterResource

/**
 * matches() must cover the whole path, so a leading slash, a query string or another folder gives
 * no match. The path needs a numeric part, a dash, exactly 32 lowercase hex characters and ".png".
 */
private val QrUrlRegex = Regex("uploads/delivery-payment-qr/[0-9]+-[a-f0-9]{32}\\.png")

// Only server-generated QR upload paths are accepted; they are resolved against the host part of the API base.
internal fun paymentQrUrl(base: String, path: String): String? =
    path.takeIf { it.matches(QrUrlRegex) }?.let { path ->
        "${base.substringBefore("/api/").trimEnd('/')}/$path"
    }

/**
 * busy blocks outside dismissal, input, confirm and Cancel. stale disables only the input and
 * confirm, so the rider can still cancel. A non-blank error is shown in the error colour, and
 * submit receives the already filtered reference.
 */
@Composable
internal fun PaymentQrDialog(
    delivery: Delivery,
    base: String,
    busy: Boolean,
    stale: Boolean,
    error: String,
    dismiss: () -> Unit,
    submit: (String) -> Unit,
) {
    // A path that fails the regex gives null. Then no image is drawn, qrLoaded never becomes true,
    // and the confirm button stays disabled.
    val qrUrl = delivery.raw.text("payment_qr_url").let { paymentQrUrl(base, it) }
    val dueAmount = delivery.raw.number("due_paise")
    // Keyed on the delivery id, QR URL and amount, so a typed reference is cleared when the dialog
    // shows another delivery or its payment details change, rather than carrying over.
    var reference by remember(delivery.id, qrUrl, dueAmount) { mutableStateOf("") }
    // Reset whenever the URL changes, so a success from an earlier image cannot enable confirm for
    // a new one.
    var qrLoaded by remember(qrUrl) { mutableStateOf(false) }
    var qrFailed by remember(qrUrl) { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        title = {
            Text(
                "Collect UPI payment",
                modifier = Modifier.semantics { heading() },
            )
        },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Order #${delivery.number}")
                Text(
                    money(dueAmount),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                if (qrUrl != null) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White,
                    ) {
                        // Each callback sets both flags, so only the latest load outcome counts. A
                        // retry that succeeds after an error clears the error text.
                        AsyncImage(
                            model = qrUrl,
                            contentDescription = "Restaurant UPI payment QR",
                            modifier = Modifier.padding(12.dp).fillMaxWidth().height(220.dp),
                            contentScale = ContentScale.Fit,
                            onSuccess = {
                                qrLoaded = true
                                qrFailed = false
                            },
                            onError = {
                                qrLoaded = false
                                qrFailed = true
                            },
                        )
                    }
                }
                if (qrFailed) {
                    Text(
                        riderText("QR could not load. Close and try again.", "QR लोड नहीं हुआ। बंद करके फिर खोलें।"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The instructions and reference field appear only before submission. The waiting
                // message below covers the submitted state.
                if (delivery.raw.text("payment_state") != "submitted") {
                    Text(
                        "Ask the customer to pay the restaurant. Enter the receipt reference, then wait for restaurant verification.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = reference,
                        onValueChange = {
                            reference = it.filter { character -> character.isLetterOrDigit() }.take(40)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && !stale,
                        label = {
                            Text(
                                "UPI / payment reference",
                                modifier = Modifier.semantics { contentDescription = "UPI payment reference" },
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                    )
                }
                // Shown in both the input and the submitted states.
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                if (delivery.raw.text("payment_state") == "submitted") {
                    Text("Waiting for restaurant verification", fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            if (delivery.raw.text("payment_state") != "submitted") {
                // Confirm needs five things: not busy, not stale, a loaded QR, a reference of 6 to
                // 40 characters, and a payment_state of cod, not_received or awaiting. Any other
                // state, such as an unknown value, leaves the button visible but disabled.
                Button(
                    onClick = { submit(reference) },
                    enabled = !busy && !stale && qrLoaded &&
                        reference.length in 6..40 &&
                        delivery.raw.text("payment_state") in setOf("cod", "not_received", "awaiting"),
                ) {
                    Text(
                        "Confirm & send",
                        modifier = Modifier.semantics { contentDescription = "Confirm payment and send to restaurant" },
                    )
                }
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = dismiss,
                enabled = !busy,
                shape = RoundedCornerShape(20.dp),
            ) {
                Text(
                    "Cancel",
                    modifier = Modifier.semantics { contentDescription = "Cancel payment" },
                )
            }
        },
        shape = RoundedCornerShape(28.dp),
    )
}

/**
 * Cash is offered only after arrival, and only for an accepted COD order with a positive
 * codAmount. A zero-amount COD order gets no cash button.
 */
internal val Delivery.canCollectCash: Boolean
    get() = accepted && operational == "arrived" && cod && codAmount > 0.0

/**
 * UPI is allowed earlier than cash, from out_for_delivery onwards. It also requires a positive
 * due_paise and a QR path that passes paymentQrUrl. "submitted" counts as eligible here, although
 * the chooser below hides its buttons in that state.
 */
internal fun Delivery.canCollectUpi(base: String, enabled: Boolean): Boolean =
    enabled && accepted && operational in setOf("out_for_delivery", "arrived") &&
        raw.number("due_paise") > 0.0 &&
        raw.text("payment_state") in setOf("cod", "awaiting", "not_received", "submitted") &&
        paymentQrUrl(base, raw.text("payment_qr_url")) != null

@Composable
internal fun RiderPaymentMethods(
    delivery: Delivery,
    base: String,
    upiEnabled: Boolean,
    locked: Boolean,
    onDismiss: () -> Unit,
    onCash: () -> Unit,
    onUpi: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // The base URL and the upiEnabled switch pass straight through to the eligibility check. The
    // UPI button appears only when every condition holds.
    val showUpi = delivery.canCollectUpi(base, upiEnabled)
    val submitted = delivery.raw.text("payment_state") == "submitted"
    // COD orders show codAmount. Others show the raw due_paise value, which is the same amount the
    // UPI dialog displays.
    val amount = if (delivery.cod) delivery.codAmount else delivery.raw.number("due_paise")
    // The dismiss request and the Close button both call onDismiss, so this dialog can always be
    // closed, unlike the UPI dialog while busy.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(riderText("Close", "बंद करें"))
            }
        },
        title = {
            Text(riderText("Collect payment", "पेमेंट लें"))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("Order #${delivery.number}", style = MaterialTheme.typography.labelLarge)
                Text(money(amount), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                // After submission, both method buttons are replaced by the waiting text. This
                // stops a second collection from starting.
                if (submitted) {
                    Text(riderText("Waiting for restaurant verification", "रेस्टोरेंट की पुष्टि बाकी है"))
                } else {
                    // If neither cash nor UPI qualifies, this row is empty and only Close remains.
                    // Each visible button takes an equal weighted share of the width.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // locked disables both buttons without hiding them. The haptic tick fires
                        // before the callback.
                        if (delivery.canCollectCash) {
                            OutlinedButton(
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                                    onCash()
                                },
                                Modifier.weight(1f).heightIn(min = 56.dp),
                                enabled = !locked,
                            ) {
                                Text(riderText("Cash", "कैश"))
                            }
                        }
                        if (showUpi) {
                            OutlinedButton(
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                                    onUpi()
                                },
                                Modifier.weight(1f).heightIn(min = 56.dp).semantics { contentDescription = "UPI, Show QR" },
                                enabled = !locked,
                            ) { Text("UPI") }
                        }
                    }
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
    )
}

/**
 * The whole row is the click target. selected comes from the caller, and onSelected receives the
 * toggled value, so the caller must store it for the card to change.
 */
@Composable
internal fun CashCollectedCard(amount: Double, selected: Boolean, enabled: Boolean, onSelected: (Boolean) -> Unit) {
    val haptic = LocalHapticFeedback.current
    val colorScheme = MaterialTheme.colorScheme
    // Selection is shown by a container colour change and by a thicker, primary-coloured border of
    // 2dp instead of 1dp.
    Surface(
        shape = RoundedCornerShape(17.dp),
        color = if (selected) colorScheme.secondaryContainer else colorScheme.surface,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) colorScheme.primary else colorScheme.outlineVariant,
        ),
    ) {
        // toggleable with Role.Checkbox makes the row behave as one checkbox for accessibility.
        // When enabled is false, taps are ignored and no haptic fires.
        Row(
            Modifier.fillMaxWidth()
                .toggleable(
                    value = selected,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onSelected(it)
                    },
                )
                .semantics { contentDescription = "Select cash collected" }
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The image has no description because the row's semantics already describe the
            // control.
            Image(
                painter = painterResource(Res.drawable.payment_cash),
                contentDescription = null,
                modifier = Modifier.size(49.dp),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    riderText("Cash collected", "कैश मिला"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    money(amount),
                    color = colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // onCheckedChange is null, so the checkbox only displays the state and the row's
            // toggleable handles every tap. This avoids two competing click handlers.
            Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
        }
    }
}
