package com.telsarel.recovers.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer

/** A thumbnail from backend media, a vector glyph, or a muted block. */
@Composable
fun Thumbnail(media: String?, modifier: Modifier, vector: ImageVector? = null) {
    val colors = RecoversTheme.colors
    when {
        media != null -> RemoteImage(LocalAppContainer.current.api.mediaUrl(media), modifier)
        vector != null -> Box(modifier.background(colors.brandSoft), contentAlignment = Alignment.Center) {
            Icon(vector, null, Modifier.size(32.dp), tint = colors.brand.copy(alpha = 0.7f))
        }
        else -> Box(modifier.background(colors.muted))
    }
}

/** A hex colour string as a Compose colour, null when it doesn't match the expected form. */
fun themeColor(hex: String): Color? {
    if (!hex.matches(Regex(""))) return null
    return Color((hex.substring(1).toLong(16)) or 0xFF000000L)
}

/** A full-width stripe of the given colour. */
@Composable
fun ThemeStripe(hex: String, height: Int = 4) {
    val colour = themeColor(hex) ?: return
    Box(Modifier.fillMaxWidth().height(height.dp).background(colour))
}

/** A small rounded bar of the given colour. */
@Composable
fun ThemeBar(hex: String) {
    val colour = themeColor(hex) ?: return
    Box(Modifier.size(width = 4.dp, height = 40.dp).background(colour, RoundedCornerShape(2.dp)))
}
