// Stand-in for Android Compose's resource readers (stringResource, painterResource by id): they read
// the app's resources through LocalContext, and a drawable's PNG bytes are decoded by Skia.
package androidx.compose.ui.res

import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String =
    LocalContext.current.resources.getString(id, *formatArgs)

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(id) {
        // Only raster images decode here; the real painterResource also loads vector drawables
        // from their XML.
        val bytes = resources.openRawResource(id, TypedValue()).use { it.readBytes() }
        BitmapPainter(bytes.decodeToImageBitmap())
    }
}
