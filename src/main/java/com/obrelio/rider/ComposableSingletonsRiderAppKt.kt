/*
 * Holds fixed composable lambdas that capture no state, each drawing one small piece of rider UI:
 * a progress bar, button labels, section headings, empty-state blocks, a search hint and icon,
 * field labels and log-out dialog texts. Each is a val, so every reference reads the same lambda
 * instance rather than building a new one.
 */
package com.obrelio.rider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, capture-free composable lambdas used by the rider app screens. */
internal object ComposableSingletonsRiderAppKt {
    /**
     * The LazyItemScope receiver makes this usable as a lazy-list item, and fillMaxWidth stretches
     * the bar across that item's full width.
     */
    internal val progressBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The RowScope receiver fits row-based content slots; the label is a fixed string with no
     * riderText variant.
     */
    internal val retryText: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val yourDeliveriesHeading: @Composable LazyItemScope.() -> Unit = {
        RiderSectionHeading("Your deliveries")
    }

    internal val onYourShiftHeading: @Composable LazyItemScope.() -> Unit = {
        RiderSectionHeading("On your shift")
    }

    /**
     * Only the middle line goes through riderText with two variants; the title and hint stay fixed
     * strings.
     */
    internal val noDeliveriesState: @Composable LazyItemScope.() -> Unit = {
        RiderEmptyState(
            "Deliveries",
            riderText("No active deliveries", "\u0915\u094B\u0908 \u090F\u0915\u094D\u091F\u093F\u0935 \u0921\u093F\u0932\u0940\u0935\u0930\u0940 \u0928\u0939\u0940\u0902"),
            "Assignments in this filter will appear here."
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search order or customer")
    }

    /**
     * Modifier.size gives the icon a fixed 18 by 18 dp box.
     */
    internal val searchIcon: @Composable () -> Unit = {
        RiderIcon("Search", Modifier.size(18.dp))
    }

    internal val noHistoryState: @Composable LazyItemScope.() -> Unit = {
        RiderEmptyState("History", "No deliveries found", "Try a different date range or search.")
    }

    // Intentionally renders nothing.
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * riderText receives both variants of the label and Text shows whatever it returns.
     */
    internal val appLanguageText: @Composable () -> Unit = {
        Text(riderText("App language", "\u0910\u092A \u0915\u0940 \u092D\u093E\u0937\u093E"))
    }

    internal val reasonLabel: @Composable () -> Unit = {
        Text("Reason")
    }

    internal val pinLabel: @Composable () -> Unit = {
        Text("Customer delivery PIN")
    }

    internal val logOutText: @Composable RowScope.() -> Unit = {
        Text("Log out")
    }

    /**
     * Unlike the log-out label above, this cancel label is passed through riderText.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(riderText("Cancel", "\u0930\u0926\u094D\u0926 \u0915\u0930\u0947\u0902"))
    }

    internal val logOutTitle: @Composable () -> Unit = {
        Text("Log out?")
    }

    internal val logOutMessage: @Composable () -> Unit = {
        Text("Order alerts and location sharing will stop on this phone.")
    }
}
