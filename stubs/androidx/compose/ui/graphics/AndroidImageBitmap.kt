// Stand-in for Android Compose's android.graphics.Bitmap.asImageBitmap(): the JVM build of Compose
// draws with Skia, so the Android bitmap's pixels are copied into a Skia bitmap.
package androidx.compose.ui.graphics

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    // Pixels are copied once, unlike the real asImageBitmap, which wraps the same Android bitmap.
    getPixels(pixels, 0, width, 0, 0, width, height)
    // ARGB ints written little-endian are the BGRA bytes of Skia's N32 layout.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val skia = Bitmap()
    skia.allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes.array())
    return skia.asComposeImageBitmap()
}
