/*
 * Draws Material's Close vector for the file viewer in the theme's primary text color, labeled
 * with the shared common_close string. No click handling or size is set here.
 */
package com.telsarel.recovers.feature.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors

/**
 * Close (×) icon, with its localized description.
 */
@Composable
internal fun FileViewerCloseIcon(colors: RecoversColors) {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.common_close),
        tint = colors.textPrimary,
    )
}
