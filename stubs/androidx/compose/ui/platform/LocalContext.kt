// Stand-in for Android Compose's LocalContext (the JVM build of Compose has none): the activity
// provides it in setContent.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
