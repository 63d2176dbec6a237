/*
 * Composables that draw an expert's listing card and its reusable parts: a round avatar, a
 * wrapping row of labels and a quoted motto. ExpertTile lays out the avatar beside a column of
 * name, headline, tags and motto, all read from one ExpertCard. The photo path goes through the
 * app container's api before it reaches RemoteImage. ExpertTags and ExpertMotto draw nothing when
 * their data is absent, so the top padding the tile passes them then takes no space either.
 */
package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telsarel.recovers.core.model.ExpertCard
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.RemoteImage
import com.telsarel.recovers.di.LocalAppContainer

/** Round avatar — the expert's photo, or their initial on a brand-soft disc. */
@Composable
fun ExpertAvatar(name: String, photoUrl: String?, size: Dp) {
    // The container is read here only to turn photoUrl into the address RemoteImage loads, via
    // api.mediaUrl.
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(colors.brandSoft),
        contentAlignment = Alignment.Center,
    ) {
        // With no photo the disc keeps its brandSoft background and shows a letter instead of an
        // image.
        if (photoUrl != null) {
            RemoteImage(container.api.mediaUrl(photoUrl), modifier = Modifier.fillMaxSize())
        } else {
            // The first Unicode code point is taken rather than name[0], so a leading character
            // outside the basic plane stays whole instead of being cut to half a surrogate pair.
            // For "Ana" this gives "A". For an empty name nothing is found and only the bare disc
            // shows.
            val first = name.codePoints().findFirst()
            if (first.isPresent) {
                // The letter scales with the avatar at 40% of its size: the 56.dp tile avatar gets
                // 56 × 0.4 = 22.4 sp text.
                Text(
                    text = String(Character.toChars(first.asInt)),
                    color = colors.brandStrong,
                    fontSize = (size.value * 0.4f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** The expert's labels in one flowing row; the first label is highlighted. */
@Composable
fun ExpertTags(expert: ExpertCard, modifier: Modifier = Modifier) {
    val labels = expert.labels
    // With no labels the composable returns before FlowRow, so the caller's modifier, including
    // any padding, is never applied.
    if (labels.isEmpty()) return
    val colors = RecoversTheme.colors
    // Wraps onto further lines instead of clipping a long set of labels.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only index 0 gets the levelExpert colour on a 12% tint of it and SemiBold weight. Every
        // other label uses the muted background with textSoft colour.
        labels.forEachIndexed { index, label ->
            val lead = index == 0
            Text(
                text = label,
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .background(if (lead) colors.levelExpert.copy(alpha = 0.12f) else colors.muted)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = if (lead) colors.levelExpert else colors.textSoft,
                style = RecoversType.small.copy(fontWeight = if (lead) FontWeight.SemiBold else FontWeight.Medium),
            )
        }
    }
}

/**
 * The expert's own line, quoted and set in italics. Shows nothing at all when there is no motto.
 */
@Composable
fun ExpertMotto(
    motto: String?,
    modifier: Modifier = Modifier,
    fontSize: Int = 14,
    maxLines: Int = Int.MAX_VALUE,
) {
    // A null motto ends the call with nothing composed. An empty string still draws a pair of
    // quotes.
    val line = motto ?: return
    // Curly quotation marks are added here, so callers pass the bare text.
    Text(
        text = "“$line”",
        modifier = modifier,
        color = RecoversTheme.colors.textSoft,
        style = RecoversType.caption.copy(fontSize = fontSize.sp, fontStyle = FontStyle.Italic),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Clickable expert card: avatar, name, headline, tags and motto. */
@Composable
fun ExpertTile(expert: ExpertCard, onOpen: () -> Unit) {
    val colors = RecoversTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .background(colors.surface)
            .clickable(onClick = onOpen)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ExpertAvatar(expert.displayName, expert.photoUrl, size = 56.dp)
        // weight(1f) gives the text column all width left after the 56.dp avatar and 14.dp gap, so
        // the ellipsis limits below take effect at that width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = expert.displayName,
                color = colors.textPrimary,
                style = RecoversType.bodyBold.copy(fontWeight = FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = expert.headline,
                color = colors.textSoft,
                style = RecoversType.caption,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The 6.dp top padding adds to the column's 2.dp spacing, and it vanishes along with
            // the tags when the expert has no labels.
            ExpertTags(expert, Modifier.padding(top = 6.dp))
            ExpertMotto(expert.motto, Modifier.padding(top = 6.dp), maxLines = 2)
        }
    }
}
