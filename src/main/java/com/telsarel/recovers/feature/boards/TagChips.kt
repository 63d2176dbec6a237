/*
 * Renders one pill-shaped `#tag` label per tag. As a `FlowRowScope` extension, it can be called
 * only inside a `FlowRow`, which wraps the chips onto new lines.
 */
package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType

/** The `#tag` chips under the tags field. */
@Composable
private fun FlowRowScope.TagChips(tags: List<String>, colors: RecoversColors) {
    // The `#` is prepended here, so a tag that already starts with it shows as `##tag`. An empty
    // list draws nothing. The 999dp corner radius is larger than half the chip's height, so the
    // ends come out fully rounded.
    tags.forEach { tag ->
        Text(
            "#$tag",
            color = colors.brandStrong,
            style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(colors.brandSoft)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
