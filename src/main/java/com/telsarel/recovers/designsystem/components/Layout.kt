/*
 * Builds the shared page scaffolding from Compose rows, columns and surfaces coloured by
 * RecoversTheme. SubScreen stacks a TopBar over a weighted column that takes the remaining height.
 * ScrollingSubScreen nests a padded, vertically scrolling column inside that body, and cards,
 * headings and menu rows are placed within those bodies.
 */
package com.telsarel.recovers.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

/**
 * Page layout pieces: cards, headings, top bars and the sub-screen frames.
 */

/**
 * A bordered surface card whose children stack in a column. [padded] = false (or a 0.dp
 * [contentPadding]) makes an edge-to-edge list card; [title] adds a heading above the content.
 */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    padded: Boolean = true,
    contentPadding: Dp = 16.dp,
    spacing: Dp = 10.dp,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = RecoversTheme.colors
    // The card always fills the width, with Dimens.corner rounding and a 1dp border in the theme
    // border colour.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimens.corner),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        // With padded false both the padding and the gap between children drop to 0, so rows and
        // RowDivider lines sit flush; contentPadding and spacing are then ignored.
        Column(
            modifier = Modifier.padding(if (padded) contentPadding else 0.dp),
            verticalArrangement = Arrangement.spacedBy(if (padded) spacing else 0.dp),
        ) {
            // An unpadded card gives the title its own 16dp padding, matching the 16dp horizontal
            // inset of MenuRow.
            if (title != null) {
                Text(
                    title,
                    style = RecoversType.bodyBold,
                    color = colors.textPrimary,
                    modifier = if (padded) Modifier else Modifier.padding(16.dp),
                )
            }
            content()
        }
    }
}

/** A section title with an optional description under it. */
@Composable
fun SectionHeading(title: String, description: String? = null, modifier: Modifier = Modifier) {
    val colors = RecoversTheme.colors
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = RecoversType.heading, color = colors.textPrimary)
        if (description != null) Text(description, style = RecoversType.caption, color = colors.textMuted)
    }
}

/** The header of a tab's root page: title, description and optional actions at the end. */
@Composable
fun PageHeader(
    title: String,
    description: String? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = RecoversTheme.colors
    // The text column takes weight 1, so actions are pushed to the end and a long title wraps
    // instead of running under them.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = RecoversType.title, color = colors.textPrimary)
            if (description != null) Text(description, style = RecoversType.caption, color = colors.textSoft)
        }
        actions()
    }
}

/** A top app bar with a back arrow (when [onBack] is given), an optional title and actions. */
@Composable
fun TopBar(
    title: String?,
    onBack: (() -> Unit)?,
    backDescription: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = RecoversTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).background(colors.background).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                // backDescription overrides the default common_back string as the arrow's content
                // description.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = backDescription ?: stringResource(R.string.common_back),
                    tint = colors.textPrimary,
                )
            }
        }
        // A null title becomes empty text that still takes weight 1, so actions stay at the end;
        // with no back arrow the title gets 12dp side padding instead, and a long title is cut to
        // one line with an ellipsis.
        Text(
            title.orEmpty(),
            style = RecoversType.heading,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(horizontal = if (onBack == null) 12.dp else 0.dp),
        )
        actions()
    }
}

/** A sub-page: [TopBar] with back, then [content] filling the rest (callers scroll it themselves). */
@Composable
fun SubScreen(title: String?, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // weight(1f) gives the content column all the height left under the TopBar, so the bar stays
    // in place when the content scrolls.
    Column(Modifier.fillMaxSize().background(RecoversTheme.colors.background)) {
        TopBar(title = title, onBack = onBack)
        Column(Modifier.fillMaxWidth().weight(1f), content = content)
    }
}

/** A sub-page whose padded body scrolls under the [TopBar]. */
@Composable
fun ScrollingSubScreen(title: String?, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    SubScreen(title, onBack) {
        // Scrolling is applied before the padding, so the padding scrolls along with the content;
        // children are spaced 16dp apart.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/** The lead paragraph under a page title. */
@Composable
fun ScreenLead(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier.fillMaxWidth(), style = RecoversType.caption, color = RecoversTheme.colors.textSoft)
}

/** A hair-line divider between card rows. */
@Composable
fun RowDivider() {
    // A 1dp box in the border colour, the same width as the card border.
    Box(Modifier.fillMaxWidth().height(1.dp).background(RecoversTheme.colors.border))
}

/** A tappable menu row with a trailing chevron; [color] tints the label. */
@Composable
fun MenuRow(label: String, onClick: () -> Unit, color: Color = Color.Unspecified) {
    val colors = RecoversTheme.colors
    // clickable comes before padding, so the whole row, padding included, is the tap target, at
    // least touchTarget tall.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.touchTarget).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Color.Unspecified falls back to textPrimary; weight 1 on the label keeps the chevron at
        // the end.
        Text(
            label,
            style = RecoversType.body,
            color = if (color == Color.Unspecified) colors.textPrimary else color,
            modifier = Modifier.weight(1f),
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.textMuted)
    }
}
