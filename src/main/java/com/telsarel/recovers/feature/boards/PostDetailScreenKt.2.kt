package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

// Outlined reaction button showing an icon and a formatted count; tinted when selected.
@Composable
private fun ReactionPill(
    icon: ImageVector,
    label: String,
    count: Int,
    selected: Boolean,
    tint: Color,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = RecoversTheme.colors
    // The 999.dp radius is larger than half of any pill height, and Compose clamps it, so the ends
    // are always fully round.
    val shape = RoundedCornerShape(999.dp)
    val border = BorderStroke(1.dp, if (selected) tint.copy(alpha = 0.4f) else colors.border)
    val buttonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = if (selected) tint.copy(alpha = 0.1f) else Color.Transparent,
        contentColor = if (selected) tint else colors.textSoft,
    )
    // The minimum size keeps a 44dp touch target and stops the width jumping as the formatted
    // count changes length.
    val modifier = Modifier
        .widthIn(min = 96.dp)
        .heightIn(min = 44.dp)
        .testTag(testTag)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.semantics { this.selected = selected },
        enabled = enabled,
        shape = shape,
        colors = buttonColors,
        border = border,
    ) {
        // The label becomes the content description because the visible text is only the count.
        Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp))
        Text(
            text = formatCount(count),
            modifier = Modifier.padding(start = 8.dp),
            style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * This read still registers a snapshot dependency when called during composition.
 */
private fun readPostDetailState(state: State<UiState<BoardDetail>>): UiState<BoardDetail> = state.value

private fun readPostDetailFlagA(state: State<Boolean>): Boolean = state.value

private fun readPostDetailFlagB(state: State<Boolean>): Boolean = state.value

private fun readHeaderIconsFlag(state: State<Boolean>): Boolean = state.value

private fun readPostActionsFlag(state: State<Boolean>): Boolean = state.value

private fun readPostEndReading(
    state: State<PostDetailViewModel.Reading>,
): PostDetailViewModel.Reading = state.value
