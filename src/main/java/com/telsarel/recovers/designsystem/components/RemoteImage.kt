/*
 * Shows a network image by asking the ImageLoader from the app container for its bytes and
 * decoding them into an ImageBitmap. Until a bitmap exists, it draws a box in the muted colour
 * with the same modifier.
 */
package com.telsarel.recovers.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer

/**
 * An image loaded from [url] through the app's [com.telsarel.recovers.core.network.ImageLoader]; a
 * muted block stands in while it loads or when it can't be read.
 */
@Composable
fun RemoteImage(url: String, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val loader = LocalAppContainer.current.imageLoader
    // Keyed on url: a new url starts a fresh state at null and loads again, and decode failures
    // are caught and leave the placeholder.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = loader.load(url)?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
    }
    val image = bitmap
    if (image == null) Box(modifier.background(RecoversTheme.colors.muted))
    else Image(image, contentDescription = null, modifier = modifier, contentScale = contentScale)
}
