// Stand-in for Android Compose's AndroidView: the view is created once from the factory and updated
// on recomposition, but no Android view system draws here, so a plain box holds its place. The views
// in composition are listed in [androidViews], as a window's view tree would hold them, so that a host
// (a test, the start) can reach them.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CopyOnWriteArrayList

/** The views that AndroidView calls hold in composition now, oldest first. */
val androidViews: MutableList<View> = CopyOnWriteArrayList()

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        androidViews += view
        onDispose { androidViews -= view }
    }
    SideEffect { update(view) }
    Box(modifier)
}
