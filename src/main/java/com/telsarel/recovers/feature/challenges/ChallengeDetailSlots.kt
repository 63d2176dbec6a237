package com.telsarel.recovers.feature.challenges

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

/** Label of the leave button on the challenge detail screen. */
internal val challengeLeaveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.challenges_leave),
        style = RecoversType.caption,
        color = RecoversTheme.colors.textMuted,
    )
}

/** Icon of the button removing an entry photo. */
internal val entryPhotoRemoveIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.challenges_entry_photoRemove),
        modifier = Modifier.size(14.dp),
    )
}
