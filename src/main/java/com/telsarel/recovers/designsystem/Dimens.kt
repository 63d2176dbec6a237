package com.telsarel.recovers.designsystem

import androidx.compose.ui.unit.dp

// Tokens espaciales adicionales sobre las dps más usadas (16, 12, 48).
object Dimens {
    val ScreenPadding = 16.dp
    val Corner = 12.dp
    /**
     * Matches the Material minimum touch target size of 48dp.
     */
    val TouchTarget = 48.dp
}
