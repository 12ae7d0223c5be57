/*
 * Draws the rider sign-in screen and its pop-ups from a RiderState snapshot, sends each user
 * action to RiderModel and sees results only through the next s. The main screen shows either a
 * language picker, when chooseLanguage is set, or the email form with the OTP and model.google()
 * buttons. A non-empty s.challenge opens the OTP dialog over it, and a non-empty s.workspaces list
 * opens the restaurant sheet, so the model moves the flow on by filling those fields in turn:
 * request, verify, choose. Countdowns compare the caller's now against s.codeExpiresAt and
 * s.resendAt, so the caller must recompose with a fresh now for the timers to tick.
 */
package com.obrelio.rider

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.obrelio.rider.resources.Res
import com.obrelio.rider.resources.obrelio_app_icon
import org.jetbrains.compose.resources.painterResource

/**
 * The caller owns the typed address and gets each edit through onEmail, while the OTP digits and
 * the unconfirmed language choice stay local to this composable.
 */
@Composable
fun RiderAuth(
    email: String,
    onEmail: (String) -> Unit,
    s: RiderState,
    model: RiderModel,
    now: Long,
    chooseLanguage: Boolean,
    onLanguage: (String) -> Unit,
) {
    val color = MaterialTheme.colorScheme
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // A non-empty challenge is the only signal here that an OTP was sent; it locks the email
    // field, passes false to the scene and opens the dialog below.
    val pendingOtp = s.challenge.isNotEmpty()
    // The picked language stays local until Continue hands it to onLanguage, and it starts as "en"
    // whenever this composable enters composition.
    var language by remember { mutableStateOf("en") }
    // Keyed on challenge and resendAt, so a new challenge or a resend drops any digits typed for
    // the old code.
    var otp by remember(s.challenge, s.resendAt) { mutableStateOf("") }
    // Sending needs an idle model, no pending challenge and an address that passes
    // validRiderEmail.
    val canRequest = !s.busy && s.challenge.isEmpty() && validRiderEmail(email)
    // Rounds the remaining milliseconds up to whole seconds, the same way the dialog's countdown
    // does, so Sign in turns off exactly when the clock shows expired: 1500 ms left gives 2499 /
    // 1000 = 2, 1 ms gives 1, 0 gives 0, and a past deadline goes negative and is clamped to 0.
    val canVerify = !s.busy && otp.length == 6 && ((s.codeExpiresAt - now + 999) / 1000).coerceAtLeast(0) > 0

    // BoxWithConstraints exposes maxHeight, which both picks the compact layout and stretches the
    // column to the visible height.
    BoxWithConstraints(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Short screens or large font scales get the tighter layout.
        val compact = maxHeight < 584.dp || LocalDensity.current.fontScale > 1.25f
        // heightIn(min = maxHeight) after verticalScroll makes the column at least one screen
        // tall, so SpaceBetween spreads header, scene and form over the screen when they fit and
        // the column scrolls when they don't; compact mode packs them 14 dp apart around the
        // centre instead.
        Column(
            Modifier.widthIn(max = 492.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()).heightIn(min = maxHeight)
                .padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = if (compact) Arrangement.spacedBy(14.dp, Alignment.CenterVertically) else Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon shrinks from 80 dp to 56 dp in compact mode.
                Image(
                    painter = painterResource(Res.drawable.obrelio_app_icon),
                    contentDescription = "Acme Eats icon",
                    modifier = Modifier.size(if (compact) 56.dp else 80.dp).clip(RoundedCornerShape(20.dp)),
                )
                Text(riderText("Welcome to", "स्वागत है"), color = color.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Text("Acme Eats", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text(riderText("Rider", "राइडर"), style = MaterialTheme.typography.titleLarge, color = color.primary, fontWeight = FontWeight.SemiBold)
            }
            // The scene gets true while the screen is still at the email step and false once a
            // challenge exists.
            RiderLoginScene(
                Modifier.fillMaxWidth().height(if (compact) 108.dp else 168.dp),
                !pendingOtp,
            )
            // Inside this block LocalRiderLanguage carries the unconfirmed choice, so composables
            // here that read it see the picker's current selection before Continue reports it.
            if (chooseLanguage) CompositionLocalProvider(LocalRiderLanguage provides language) {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        riderText("Select language", "भाषा चुनें"),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    RiderLanguageOptions(language) { language = it }
                    // Only this button reports the choice; tapping a row just updates the local
                    // state.
                    Primary(riderText("Continue", "आगे बढ़ें")) { onLanguage(language) }
                }
            } else Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = color.surface,
                    shadowElevation = 2.dp,
                ) {
                    // Disabled while busy or once a challenge exists, so the address an OTP went
                    // to can't change under the dialog.
                    TextField(
                        value = email,
                        onValueChange = onEmail,
                        enabled = !s.busy && !pendingOtp,
                        label = { Text("Work email", fontWeight = FontWeight.Medium) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (canRequest) {
                                // The keyboard's Done key runs the same guarded steps as the Send
                                // OTP button: drop focus, hide the keyboard, then request.
                                focus.clearFocus()
                                keyboard?.hide()
                                model.requestOtp(email)
                            }
                        }),
                        shape = RoundedCornerShape(16.dp),
                        modifier = Modifier.fillMaxWidth().testTag("rider-work-email"),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = color.surface,
                            unfocusedContainerColor = color.surface,
                            disabledContainerColor = color.surface,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                        ),
                    )
                }
                Primary(
                    text = riderText("Send OTP", "OTP भेजें"),
                    busy = s.busy,
                    enabled = canRequest,
                ) {
                    // enabled already follows canRequest, but the click checks it again against
                    // this composition's values before requesting.
                    if (canRequest) {
                        focus.clearFocus()
                        keyboard?.hide()
                        model.requestOtp(email)
                    }
                }
                // Disabled only while busy; unlike Send OTP it needs no valid email before calling
                // model.google().
                RiderGoogleButton(s.busy) { model.google() }
                // The error shows here only at the email step; the OTP dialog and the restaurant
                // sheet each show s.error themselves, so it isn't repeated behind them.
                if (!pendingOtp && s.workspaces.isEmpty() && s.error.isNotBlank()) Text(
                    s.error,
                    color = color.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Opens a fixed privacy page through the platform's openUrl.
                TextButton(
                    onClick = { model.platform.openUrl("https://app.acme-eats.example/native-app-privacy.html") },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(riderText("Don't worry. We hate spam too.", "चिंता न करें। हम भी स्पैम पसंद नहीं करते।"), color = color.onSurfaceVariant, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall, softWrap = true)
                }
            }
        }
    }

    // The dialog exists exactly while a challenge is pending, so the model closes it by clearing
    // s.challenge.
    if (pendingOtp) {
        // Remembered inside this branch, so each opening of the dialog gets a fresh requester.
        val otpInput = remember { FocusRequester() }
        // Back or a tap outside cancels the challenge, except while a request is in flight.
        Dialog(onDismissRequest = { if (!s.busy) model.cancelOtp() }) {
            Surface(shape = RoundedCornerShape(24.dp), color = color.surface) {
                Column(
                    Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(17.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(11.dp),
                ) {
                    Text(riderText("Enter OTP", "OTP डालें"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    val maskedEmail = s.challenge.text("maskedEmail", email)
                    Text(riderText("Code sent to $maskedEmail", "कोड $maskedEmail पर भेजा गया"), color = color.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    // Same round-up as canVerify: 61000 ms left gives 61 s and shows 1:01, and
                    // anything at or past the deadline shows 0.
                    val seconds = ((s.codeExpiresAt - now + 999) / 1000).coerceAtLeast(0)
                    // Seconds until a resend is allowed, rounded up the same way; only 0 enables
                    // the Resend button.
                    val resendWait = ((s.resendAt - now + 999) / 1000).coerceAtLeast(0)
                    // Non-digits are stripped and the rest cut to six, so pasting "12-34 5678"
                    // leaves "123456"; input is disabled while busy or once the code has expired.
                    BasicTextField(
                        value = otp,
                        onValueChange = { input -> otp = input.filter { it in '0'..'9' }.take(6) },
                        enabled = !s.busy && seconds > 0,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (canVerify) {
                                keyboard?.hide()
                                model.verifyOtp(otp)
                            }
                        }),
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(otpInput).testTag("rider-otp"),
                        decorationBox = {
                            Box(Modifier.fillMaxWidth()) {
                                // The real input is kept tiny; the six boxes below show the digits.
                                Box(Modifier.align(Alignment.Center).size(1.dp)) { it() }
                                // Six fixed slots mirror otp: filled slots show a dot, empty ones
                                // a dash, and the slot at index otp.length, the next to type, gets
                                // the primary border, so with all six filled no slot is
                                // highlighted.
                                Row(
                                    Modifier.fillMaxWidth().heightIn(min = 45.dp),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    repeat(6) { index ->
                                        Surface(
                                            modifier = Modifier.weight(1f).heightIn(min = 45.dp),
                                            shape = RoundedCornerShape(8.dp),
                                            color = color.surfaceContainerLow,
                                            border = BorderStroke(1.dp, if (index == otp.length) color.primary else color.outlineVariant),
                                        ) {
                                            Box(contentAlignment = Alignment.Center) {
                                                Text(
                                                    text = if (index < otp.length) "•" else "–",
                                                    style = MaterialTheme.typography.titleMedium,
                                                    color = color.onSurface,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        },
                    )
                    // Switches to the error-coloured expired text when seconds reaches 0; before
                    // that riderOtpClock shows the remaining minutes and seconds.
                    Text(
                        if (seconds == 0L) riderText("Code expired", "कोड की समय-सीमा खत्म हुई") else riderText("Expires in ${riderOtpClock(seconds)}", "${riderOtpClock(seconds)} में खत्म होगा"),
                        color = if (seconds == 0L) color.error else color.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Errors from verify or resend show inside the dialog, since the screen's own
                    // error line is hidden at this step.
                    if (s.error.isNotBlank()) Text(s.error, color = color.error, style = MaterialTheme.typography.bodySmall)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Clears the typed digits at once and asks for a new code; the button
                        // stays off until resendWait reaches 0.
                        TextButton(
                            modifier = Modifier.weight(1f),
                            onClick = {
                                otp = ""
                                model.resendOtp()
                            },
                            enabled = !s.busy && resendWait == 0L,
                        ) {
                            Text(
                                if (resendWait > 0) riderText("Resend in ${riderOtpClock(resendWait)}", "${riderOtpClock(resendWait)} बाद फिर भेजें")
                                else riderText("Resend OTP", "OTP फिर भेजें"),
                                textAlign = TextAlign.Center,
                            )
                        }
                        // Enabled by canVerify, which needs all six digits, an idle model and an
                        // unexpired code; the click checks it again before verifying.
                        Button(
                            onClick = {
                                if (canVerify) {
                                    keyboard?.hide()
                                    model.verifyOtp(otp)
                                }
                            },
                            enabled = canVerify,
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text(riderText(if (s.busy) "Please wait" else "Sign in", if (s.busy) "कृपया रुकें" else "साइन इन"), textAlign = TextAlign.Center) }
                    }
                    // Like dismissing the dialog, model.cancelOtp() is the way back to the email
                    // form, and it is blocked while busy.
                    TextButton(
                        enabled = !s.busy,
                        onClick = { model.cancelOtp() },
                        content = { Text(riderText("Use another email", "दूसरा ईमेल उपयोग करें")) },
                    )
                }
            }
            // Runs once when the dialog is first composed and moves focus to the hidden input, so
            // typing goes straight into the digit slots.
            LaunchedEffect(Unit) { otpInput.requestFocus() }
        }
    }

    // The empty dismiss handler does nothing with the request; the sheet is composed as long as
    // s.workspaces is non-empty, opens fully expanded and refuses to hide, so a swipe, a tap
    // outside or back leave it open until a restaurant is chosen.
    if (s.workspaces.isNotEmpty()) ModalBottomSheet(
        onDismissRequest = {},
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden }),
    ) {
        Column(
            Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
            Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(riderText("Choose restaurant", "रेस्टोरेंट चुनें"), style = MaterialTheme.typography.headlineSmall)
            Text(riderText("Select where you’re delivering today.", "आज किस रेस्टोरेंट के लिए डिलीवरी करेंगे?"))
            // One button per workspace: its restaurant_id is converted with toLong() for
            // chooseWorkspace, and its restaurant_name is the label.
            s.workspaces.forEach { workspace ->
                OutlinedButton(
                    { model.chooseWorkspace(workspace.number("restaurant_id").toLong()) },
                    enabled = !s.busy,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text(workspace.text("restaurant_name")) }
            }
            if (s.error.isNotBlank()) Text(s.error, color = color.error)
            // The spacer keeps the last item clear of the sheet's lower edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

fun validRiderEmail(email: String) =
    email.trim().matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))

/**
 * A full-width outlined button with a small drawn mark and a label; it is disabled while busy, and
 * the mark is drawn from arcs and a bar sized relative to its 24 dp canvas.
 */
@Composable
fun RiderGoogleButton(busy: Boolean, onClick: () -> Unit) {
    val color = MaterialTheme.colorScheme
    OutlinedButton(
        enabled = !busy,
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = color.surface,
            contentColor = color.onSurface,
        ),
        border = BorderStroke(1.dp, color.outline.copy(alpha = 0.45f)),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 18.dp),
        content = {
            Canvas(Modifier.size(24.dp)) {
                // The stroke is 16% of the smaller side, 3.84 dp on the 24 dp canvas, and every
                // shape is inset by 0.55 of it (about 2.11 dp), more than the half stroke of 1.92
                // dp, so the ring's outer edge stays inside the canvas.
                val stroke = size.minDimension * 0.16f
                val inset = stroke * 0.55f
                val left = inset
                val top = inset
                val right = size.width - inset
                val bottom = size.height - inset
                val ringColor = Color(0xfff15442)
                val arcSize = Size(right - left, bottom - top)
                // Angles run clockwise from three o'clock, so this arc covers 35° to 325° and
                // leaves a gap on the right.
                drawArc(
                    ringColor, 35f, 290f, false,
                    topLeft = Offset(left, top), size = arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Butt),
                )
                // Drawn later, this arc paints over the 140° to 235° part of the first arc in the
                // second colour.
                drawArc(
                    Color(0xff5c8df6), 140f, 95f, false,
                    topLeft = Offset(left, top), size = arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Butt),
                )
                // Runs from 305° through 0° to 23° with round caps, overlapping the first arc's
                // lower end and leaving the 23° to 35° segment open.
                drawArc(
                    ringColor, 305f, 78f, false,
                    topLeft = Offset(left, top), size = arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
                // A horizontal bar one stroke thick, running from 52% to 90% of the width, with
                // its top at 42% of the height.
                drawRoundRect(
                    color = Color(0xff5c8df6),
                    topLeft = Offset(size.width * 0.52f, size.height * 0.42f),
                    size = Size(size.width * 0.38f, stroke),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(stroke / 2f),
                )
            }
            Spacer(Modifier.width(14.dp))
            Text(
                text = riderText("Continue with Google", "Google से जारी रखें"),
                style = MaterialTheme.typography.titleMedium,
                color = color.onSurface,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
        },
    )
}

/**
 * Shows two fixed choices, en and hi, plus a More button that opens a dialog listing each entry in
 * riderLanguages. It only reports codes through onLanguage, and the caller holds the selection. A
 * code from the list that is neither en nor hi gets its own selected row.
 */
@Composable
fun RiderLanguageOptions(language: String, onLanguage: (String) -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // rememberSaveable keeps the dialog's open state across configuration changes.
    var showSearch by rememberSaveable { mutableStateOf(false) }
    val moreText = riderText("More", "और भाषाएँ")
    Column(
        Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The row takes weight(1f) so it shares the line with More instead of filling it.
            RiderLanguageRow("English", language == "en", { onLanguage("en") }, Modifier.weight(1f))
            OutlinedButton(
                onClick = { showSearch = true },
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(moreText)
                Spacer(Modifier.width(4.dp))
                RiderIcon("Forward", Modifier.size(16.dp))
            }
        }
        RiderLanguageRow("हिन्दी", language == "hi", onClick = { onLanguage("hi") })
        // A third, selected row appears for any other code, labelled from riderLanguages or empty
        // if the code is missing; tapping it reopens the list instead of reporting the same code
        // again.
        if (language !in setOf("en", "hi")) RiderLanguageRow(riderLanguages[language].orEmpty(), true, onClick = { showSearch = true })
    }
    if (showSearch) Dialog(onDismissRequest = { showSearch = false }) {
        Surface(shape = RoundedCornerShape(23.dp), color = colorScheme.surface) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 560.dp).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    riderText("Select language", "भाषा चुनें"),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // weight(1f, fill = false) under the 560 dp cap lets a long list scroll while the
                // title and Done stay visible, and a short list keeps its natural height.
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    riderLanguages.forEach { (code, label) ->
                        RiderLanguageRow(label, language == code, {
                            // The dialog closes before the code is reported.
                            showSearch = false
                            onLanguage(code)
                        })
                    }
                }
                // Done only closes the dialog, because a choice is already reported on tap.
                TextButton(
                    onClick = { showSearch = false },
                    modifier = Modifier.align(Alignment.End),
                    content = { Text("Done") },
                )
            }
        }
    }
}

/**
 * The whole row is one radio-role selectable, and the RadioButton gets onClick = null so it only
 * shows state while the row takes the touch; the default modifier fills the width, and a modifier
 * passed by the caller replaces it.
 */
@Composable
private fun RiderLanguageRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    val colorScheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = if (selected) colorScheme.secondaryContainer else colorScheme.surface,
        border = BorderStroke(1.dp, if (selected) colorScheme.primary else colorScheme.outlineVariant),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(label, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            RadioButton(selected = selected, onClick = null)
        }
    }
}

/**
 * Minutes are unpadded and seconds padded to two digits: 65 gives "1:05", 5 gives "0:05" and 600
 * gives "10:00".
 */
internal fun riderOtpClock(seconds: Long) =
    "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

// The same guarded steps as the Send OTP button: drop focus, hide the keyboard, then request.
internal fun riderAuthSend(canSend: Boolean, focus: FocusManager, keyboard: SoftwareKeyboardController?, model: RiderModel, email: String) {
    if (!canSend) return
    focus.clearFocus()
    keyboard?.hide()
    model.requestOtp(email)
}

internal fun riderAuthVerify(canVerify: Boolean, keyboard: SoftwareKeyboardController?, model: RiderModel, code: MutableState<String>) {
    if (!canVerify) return
    keyboard?.hide()
    model.verifyOtp(code.value)
}
