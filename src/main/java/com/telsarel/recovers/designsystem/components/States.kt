/*
 * Supplies shared composables for the loading, error and empty views, plus tinted notices and
 * pills. Loadable switches on a UiState and hands off to LoadingBox, ErrorRetry or the caller's
 * content, so a screen fed by loadInto draws all three cases from one call.
 */
package com.telsarel.recovers.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType

/**
 * State pieces: loading, error with retry, empty, notes and pills.
 */

/** Renders a [UiState]: a spinner while loading, the message with retry on error, else [content]. */
@Composable
fun <T> Loadable(state: UiState<T>, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    when (state) {
        UiState.Loading -> LoadingBox()
        is UiState.Error -> ErrorRetry(state.message, onRetry)
        is UiState.Data -> content(state.value)
    }
}

/** A centred progress indicator. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    // The box fills the width with 32dp padding, so the spinner sits centred in a band rather than
    // over the whole screen.
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = RecoversTheme.colors.brand)
    }
}

/** An error message with a retry button under it. */
@Composable
fun ErrorRetry(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(message, style = RecoversType.body, color = RecoversTheme.colors.textSoft, textAlign = TextAlign.Center)
        // Retry is a SecondaryButton with the common_retry string; its width follows the label,
        // centred by the column.
        SecondaryButton(text = stringResource(R.string.common_retry), onClick = onRetry)
    }
}

/** A muted message for an empty list or section. */
@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) {
    Text(
        message,
        modifier = modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
        style = RecoversType.caption,
        color = RecoversTheme.colors.textMuted,
        textAlign = TextAlign.Center,
    )
}

/** A notice box tinted by its [tone]. */
@Composable
fun Note(text: String, modifier: Modifier = Modifier, tone: NoteTone = NoteTone.Muted) {
    val colors = RecoversTheme.colors
    // The Error tone uses the destructive colour at 10% alpha behind text in full destructive
    // colour; Brand and Muted pair a soft theme colour with a stronger one.
    val (bg, fg) = when (tone) {
        NoteTone.Brand -> colors.brandSoft to colors.brandStrong
        NoteTone.Muted -> colors.muted to colors.textSoft
        NoteTone.Error -> colors.destructive.copy(alpha = 0.10f) to colors.destructive
    }
    // clip comes before background, so the tint follows the 10dp rounded corners, and the padding
    // after it keeps the text inside the tinted area.
    Text(
        text,
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg).padding(12.dp),
        style = RecoversType.caption,
        color = fg,
    )
}

/** A small coloured label. */
@Composable
fun Pill(text: String, containerColor: Color, contentColor: Color, modifier: Modifier = Modifier) {
    // A 999dp corner radius is larger than any pill's height, so the ends are fully round whatever
    // the text size.
    Text(
        text,
        modifier = modifier.clip(RoundedCornerShape(999.dp)).background(containerColor)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        style = RecoversType.small,
        color = contentColor,
    )
}
