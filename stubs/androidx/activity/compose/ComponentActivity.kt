// Stand-in for the Android Compose host: setContent keeps the activity's content so that the
// desktop renderer (launcher and tests) can compose it with the activity as LocalContext.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap

object ComposeHost {
    val contents = WeakHashMap<ComponentActivity, @Composable () -> Unit>()
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    ComposeHost.contents[activity] = { CompositionLocalProvider(LocalContext provides activity, content) }
}
