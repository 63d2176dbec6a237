package com.telsarel.recovers.feature.stories

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversType

/** Content of the "write" button: an edit icon followed by the caption label. */
internal val lambda1: @Composable (RowScope.() -> Unit) = {
    Icon(imageVector = Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(stringResource(R.string.community_columns_write), style = RecoversType.caption, modifier = Modifier.padding(start = 6.dp))
}
