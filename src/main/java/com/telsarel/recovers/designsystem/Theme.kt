/*
 * Chooses the light or dark palette from the system setting, publishes it through a composition
 * local and maps the same palette onto a Material 3 color scheme and typography, so
 * RecoversTheme.colors and MaterialTheme read matching values. Content must be composed inside
 * RecoversTheme for the local to carry dark colors; without a provider, readers get LightColors.
 */
package com.telsarel.recovers.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LightColors = RecoversColors(
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFFFFFFF),
    muted = Color(0xFFF2F4F6),
    border = Color(0xFFE5E8EB),
    textPrimary = Color(0xFF191F28),
    textSoft = Color(0xFF4E5968),
    textMuted = Color(0xFF6B7684),
    brand = Color(0xFF267AB8),
    brandStrong = Color(0xFF1C5F91),
    brandSoft = Color(0xFFE5EFF6),
    onBrand = Color(0xFFFFFFFF),
    violet = Color(0xFF6407D5),
    hope = Color(0xFF2F8F4E),
    like = Color(0xFFE5484D),
    destructive = Color(0xFFDC2626),
)

val DarkColors = RecoversColors(
    background = Color(0xFF101216),
    surface = Color(0xFF17191E),
    muted = Color(0xFF23262D),
    border = Color(0xFF2A2D33),
    textPrimary = Color(0xFFF2F4F6),
    textSoft = Color(0xFFC1C8D0),
    textMuted = Color(0xFF8B95A1),
    brand = Color(0xFF5AA7E0),
    brandStrong = Color(0xFF8CC4EE),
    brandSoft = Color(0xFF16283A),
    onBrand = Color(0xFF0B0D10),
    violet = Color(0xFFA77BF3),
    hope = Color(0xFF5CC77F),
    like = Color(0xFFFF6B70),
    destructive = Color(0xFFF87171),
)

/**
 * Static local: a new value recomposes the whole provided subtree instead of tracking readers,
 * which suits a value that only changes when the system theme flips. LightColors is the fallback
 * when no provider is above.
 */
internal val LocalRecoversColors = staticCompositionLocalOf { LightColors }

@Composable
fun RecoversTheme(content: @Composable () -> Unit) {
    // Read on every composition, so a system theme change swaps both the palette and the scheme
    // together.
    val darkTheme = isSystemInDarkTheme()
    val colors = if (darkTheme) DarkColors else LightColors
    // Both branches pass identical role mappings; only the builder differs, and it fills every
    // unmapped role with its own light or dark default.
    val scheme = if (darkTheme) {
        // Material surface takes the page background, while the palette's surface goes to
        // surfaceContainer, so plain surfaces blend with the page and containers get the separate
        // tone.
        darkColorScheme(
            primary = colors.brand,
            onPrimary = colors.onBrand,
            secondaryContainer = colors.brandSoft,
            onSecondaryContainer = colors.brandStrong,
            background = colors.background,
            onBackground = colors.textPrimary,
            surface = colors.background,
            onSurface = colors.textPrimary,
            surfaceVariant = colors.muted,
            onSurfaceVariant = colors.textSoft,
            error = colors.destructive,
            outline = colors.border,
            surfaceContainer = colors.surface,
        )
    } else {
        lightColorScheme(
            primary = colors.brand,
            onPrimary = colors.onBrand,
            secondaryContainer = colors.brandSoft,
            onSecondaryContainer = colors.brandStrong,
            background = colors.background,
            onBackground = colors.textPrimary,
            surface = colors.background,
            onSurface = colors.textPrimary,
            surfaceVariant = colors.muted,
            onSurfaceVariant = colors.textSoft,
            error = colors.destructive,
            outline = colors.border,
            surfaceContainer = colors.surface,
        )
    }
    // The provider wraps MaterialTheme, so content can read both the palette and the Material
    // scheme.
    CompositionLocalProvider(LocalRecoversColors provides colors) {
        // Only six typography slots are overridden; all others keep the Material defaults.
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography(
                headlineSmall = RecoversType.title,
                titleLarge = RecoversType.heading,
                titleMedium = RecoversType.bodyBold,
                bodyLarge = RecoversType.body,
                bodyMedium = RecoversType.caption,
                bodySmall = RecoversType.small,
            ),
            content = content,
        )
    }
}
