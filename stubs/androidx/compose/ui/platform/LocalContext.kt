// Stand-in for the Android Compose host: the desktop Compose build has no Android Context,
// so the host that renders an activity's content provides it here.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("No Context provided") }
