/*
 * Draws the 16dp close icon shown on the thumbnail's remove handle, tinted with the primary text
 * colour.
 */
package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors

/** Close glyph on the thumbnail's remove handle. */
@Composable
private fun RemoveThumbnailIcon(colors: RecoversColors) {
    // The string resource gives the icon-only handle a spoken label, since it has no visible text.
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.community_form_thumbnailRemove),
        modifier = Modifier.size(16.dp),
        tint = colors.textPrimary,
    )
}
