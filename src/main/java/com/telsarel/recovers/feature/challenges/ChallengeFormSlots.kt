package com.telsarel.recovers.feature.challenges

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R

/** Icon of the button removing the challenge cover. */
internal val coverRemoveIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.challenges_form_coverRemove),
        modifier = Modifier.size(16.dp),
    )
}
