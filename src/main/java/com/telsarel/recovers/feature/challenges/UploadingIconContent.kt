/*
 * Draws the photo-entry control as a padded row with a 16dp leading glyph and a caption. The glyph
 * switches between a spinner and an add icon as the shared uploading state changes. Colours come
 * from the passed RecoversColors.
 */
package com.telsarel.recovers.feature.challenges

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

internal class UploadingIconContent(
    private val colors: RecoversColors,
    private val uploading: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Reading uploading.value here lets Compose recompose the row whenever the state
            // flips.
            if (uploading.value) {
                // The spinner uses the brand colour to mark an upload in progress.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.brand,
                    strokeWidth = 2.dp,
                )
            } else {
                // The add icon has no description because the caption beside it already names the
                // action.
                Icon(
                    Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.textPrimary,
                )
            }
            // The caption stays visible in both states, so the row keeps its width while
            // uploading.
            Text(
                stringResource(R.string.challenges_entry_photo),
                color = colors.textPrimary,
                style = RecoversType.caption,
            )
        }
    }
}
