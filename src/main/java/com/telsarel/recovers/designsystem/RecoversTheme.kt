package com.telsarel.recovers.designsystem

import androidx.compose.runtime.Composable

// Compuesto de marca para consumo explícito: RecoversTheme.colors.brand.
object RecoversTheme {
    /**
     * Composable getter, so it can only be read during composition. Outside RecoversTheme it
     * yields LightColors.
     */
    val colors: RecoversColors
        @Composable get() = LocalRecoversColors.current
}
