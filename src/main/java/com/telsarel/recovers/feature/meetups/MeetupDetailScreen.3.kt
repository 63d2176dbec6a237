package com.telsarel.recovers.feature.meetups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Presenter
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.feature.experts.ExpertAvatar

@Composable
private fun Presenters(presenters: List<Presenter>, onPresenterClick: (String) -> Unit) {
    val c = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.meetups_detail_presenters), style = RecoversType.heading.copy(fontWeight = FontWeight.Bold), color = c.textPrimary)
        // An empty list still shows the heading, with no cards below it.
        presenters.forEach { presenter ->
            SectionCard(modifier = Modifier.clickable { onPresenterClick(presenter.userId) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    ExpertAvatar(name = presenter.displayName, photoUrl = presenter.photoUrl, size = 52.dp)
                    // weight(1f) gives the text column all width left after the avatar, so the
                    // arrow stays pinned to the end edge however long the name is.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(presenter.displayName, style = RecoversType.bodyBold, color = c.textPrimary)
                        // The headline is capped at two lines with an ellipsis, so every presenter
                        // card keeps a bounded height.
                        Text(presenter.headline, style = RecoversType.caption, color = c.textSoft, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    // The null content description marks the arrow as decorative, since the whole
                    // card is the click target. AutoMirrored flips it in right-to-left layouts.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.textMuted)
                }
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = RecoversType.heading.copy(fontWeight = FontWeight.Bold), color = RecoversTheme.colors.textPrimary)
        content()
    }
}
