package com.telsarel.recovers.designsystem

import androidx.compose.ui.unit.dp

// Tokens espaciales adicionales sobre las dps más usadas (16, 12, 48).
object Dimens {
    val screenPadding = 16.dp
    val corner = 12.dp
    /**
     * Matches the Material minimum touch target size of 48dp.
     */
    val touchTarget = 48.dp
}
