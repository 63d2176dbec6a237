// Stand-in for Android Compose's AndroidView: the view is created once from the factory and updated
// on recomposition, but no Android view system draws here, so a plain box holds its place. The views
// in composition are listed in [androidViews], as a window's view tree would hold them, so that a host
// (a test, the start) can reach them.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
        // Attached to the activity's window (on its main thread), as a composition's views are, so
        // that what a view posts (view.post) runs.
        val main = Handler(Looper.getMainLooper())
        (context as? Activity)?.let { host -> main.post { if (view.parent == null) host.addContentView(view, ViewGroup.LayoutParams(0, 0)) } }
        onDispose {
            androidViews -= view
            main.post { (view.parent as? ViewGroup)?.removeView(view) }
        }
    }
    SideEffect { update(view) }
    Box(modifier)
}
