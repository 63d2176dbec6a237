package com.telsarel.recovers.designsystem

import androidx.compose.ui.graphics.Color

// Paleta de Recovers: base neutra, color de marca y capas narrativas
// (nivel, esperanza, like).
data class RecoversColors(
    val background: Color,
    val surface: Color,
    val muted: Color,
    val border: Color,
    val textPrimary: Color,
    val textSoft: Color,
    val textMuted: Color,
    val brand: Color,
    val brandStrong: Color,
    val brandSoft: Color,
    val onBrand: Color,
    val violet: Color,
    val hope: Color,
    val like: Color,
    val destructive: Color,
) {
    // Alias nombrados para las capas narrativas.
    val levelExpert: Color get() = violet
    /**
     * Like levelExpert, this is a getter rather than a stored field, so the alias always follows
     * hope in both palettes.
     */
    val levelExperience: Color get() = hope
}
