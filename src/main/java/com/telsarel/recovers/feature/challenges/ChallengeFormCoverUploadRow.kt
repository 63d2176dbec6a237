/*
 * Renders the cover-image upload control as one padded row: a leading glyph followed by a caption
 * label, spaced 8dp apart and centred vertically. The glyph depends on the shared uploading flag,
 * which this row only reads: a small brand-coloured progress spinner while it is true, and an add
 * icon otherwise.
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

internal class ChallengeFormCoverUploadRow(
	private val colors: RecoversColors,
	private val uploading: State<Boolean>,
) {
	@Composable
	operator fun invoke() {
		Row(
			modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(8.dp),
		) {
			// Reading the state's value during composition subscribes the row, so it recomposes
			// and swaps the glyph whenever the flag changes.
			if (uploading.value) {
				CircularProgressIndicator(
					modifier = Modifier.size(16.dp),
					color = colors.brand,
					strokeWidth = 2.dp,
				)
			} else {
				// A null content description marks the icon as decorative, leaving the caption
				// text as the only label.
				Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textPrimary)
			}
			Text(
				text = stringResource(R.string.challenges_form_coverUpload),
				color = colors.textPrimary,
				style = RecoversType.caption,
			)
		}
	}
}
