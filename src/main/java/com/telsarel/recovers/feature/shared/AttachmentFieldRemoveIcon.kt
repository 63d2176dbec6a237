/*
 * Draws Material's Close vector in the theme's muted text color as the remove glyph for an
 * attachment field. No click handling or size is set here.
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
 * Remove (×) icon for a selected attachment, with its localized description.
 */
@Composable
internal fun AttachmentFieldRemoveIcon(colors: RecoversColors) {
    // The description comes from string resources, so screen readers announce it in the device
    // locale.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.me_file_remove),
        tint = colors.textMuted,
    )
}
