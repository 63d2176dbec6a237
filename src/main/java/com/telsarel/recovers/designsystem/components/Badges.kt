/*
 * Small Compose pieces for post metadata: a tinted level badge, a pill-shaped selectable chip, and
 * icon-plus-number count labels. Each reads its colors from RecoversTheme.colors and its text
 * style from RecoversType. PostCounts lays out up to three CountLabel rows, and each one passes
 * its number through formatCount before showing it.
 */
package com.telsarel.recovers.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

@Composable
fun LevelBadge(level: Level, label: String, modifier: Modifier = Modifier) {
    val colors = RecoversTheme.colors
    // Level.Normal returns early, so that level shows no badge at all. The when has no else, so
    // any new Level value needs a branch here.
    val levelColor = when (level) {
        Level.Experience -> colors.levelExperience
        Level.Expert -> colors.levelExpert
        Level.Normal -> return
    }
    // Text and fill share levelColor, with the fill at 0.12 alpha. Clip comes before background so
    // the fill follows the rounded corners.
    Text(
        text = label,
        style = RecoversType.small,
        color = levelColor,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(levelColor.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = RecoversTheme.colors
    // Corner radius is clamped to half the shorter side, so 999.dp gives fully rounded pill ends.
    val shape = RoundedCornerShape(999.dp)
    val bg = if (selected) colors.brandSoft else colors.background
    // Text sets no color, so it picks up fg through the Surface's contentColor.
    val fg = if (selected) colors.brandStrong else colors.textSoft
    val border = BorderStroke(1.dp, if (selected) colors.brand else colors.border)
    Surface(
        onClick = onClick,
        shape = shape,
        color = bg,
        contentColor = fg,
        border = border,
        modifier = modifier.heightIn(min = 36.dp),
    ) {
        Text(
            text = text,
            style = RecoversType.caption,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

@Composable
fun CountLabel(icon: ImageVector, count: Int, modifier: Modifier = Modifier) {
    val colors = RecoversTheme.colors
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = colors.textMuted,
            modifier = Modifier.size(14.dp),
        )
        Text(text = formatCount(count), style = RecoversType.small, color = colors.textMuted)
    }
}

@Composable
fun PostCounts(views: Int, likes: Int, comments: Int?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CountLabel(RecoversIcons.views, views)
        CountLabel(Icons.Filled.ThumbUp, likes)
        // A null count drops the comment label entirely, while 0 still shows a label.
        if (comments != null) CountLabel(RecoversIcons.comment, comments)
    }
}
