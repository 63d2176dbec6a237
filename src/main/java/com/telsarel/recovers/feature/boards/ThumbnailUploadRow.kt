/*
 * Draws the add-thumbnail row: a leading graphic followed by a fixed caption. The graphic is a
 * small spinner while an upload runs and an add icon otherwise. The caller owns the `uploading`
 * state.
 */
package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType

/** The "add thumbnail" row (upload spinner or add icon + caption). */
@Composable
private fun ThumbnailUploadRow(
    colors: RecoversColors,
    uploading: State<Boolean>,
) {
    // The `spacedBy(8.dp)` arrangement keeps the same gap between the graphic and the caption
    // whichever graphic is shown.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Reading `uploading.value` inside the composable subscribes it to the state, so the row
        // recomposes when an upload starts or ends.
        if (uploading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = colors.brand,
            )
        } else {
            // The icon has a null description because the caption beside it already names the
            // action. At 18dp it is slightly larger than the 16dp spinner it replaces.
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.textPrimary,
            )
        }
        // The caption text is the same in both states, so only the leading graphic shows upload
        // progress.
        Text(
            stringResource(R.string.community_form_thumbnailUpload),
            color = colors.textPrimary,
            style = RecoversType.caption,
        )
    }
}
