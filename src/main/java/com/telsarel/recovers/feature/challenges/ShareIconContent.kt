/*
 * Draws the Share icon in the theme's soft text colour.
 */
package com.telsarel.recovers.feature.challenges

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.telsarel.recovers.designsystem.RecoversTheme

internal class ShareIconContent(
    private val shareTitle: String,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Share,
            contentDescription = shareTitle,
            tint = RecoversTheme.colors.textSoft,
        )
    }
}
